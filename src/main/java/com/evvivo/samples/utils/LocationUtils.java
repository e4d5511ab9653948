package com.evvivo.samples.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.eovision.oneearth.R;

public class LocationUtils {

	/**
	 * Checks if GPS / Wifi 'positioning' is activated on the currently running device
	 * 
	 * @param currentActivity instance of running activity
	 * @return true if gps/network positioning is active
	 */
	public static boolean isGPSEnabled(Activity currentActivity) {
	        
		// Both GPS and network providers must be enabled. Either one alone yields false.
		LocationManager myLocationManager = (LocationManager) currentActivity.getSystemService(Context.LOCATION_SERVICE);
		return myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && myLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	/**
	 * Checks if the device has only WiFi and no cellular capabilities
	 * @param context to access telephony service
	 * @return true if the device has only WiFi
	 */
	public static boolean isWifiOnlyDevice(Context context) {
		TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any device reporting no phone radio type counts as WiFi-only.
		if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Creation of GPS Dialog.
	 * 
	 * @param currentActivity instance of running activity
	 * @param negativeButtonOnClicklistener not used
	 * @param finishActivity not used
	 * @return Dialog
	 */
    public static Dialog createGPSEnablerDialog(final Activity currentActivity, final DialogInterface.OnClickListener negativeButtonOnClicklistener, final boolean finishActivity) {
    	
    	final AlertDialog.Builder builder =  new AlertDialog.Builder(currentActivity);
        
        // The dialog is not cancelable and has only the settings button, so it stays until that
        // button is pressed. The activity is left running behind the settings screen.
        builder.setMessage(R.string.ERROR_POSITIONING_NOT_ENABED)
        	.setCancelable(false)
        	.setPositiveButton(R.string.SETTINGS_MENU_LABEL, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,	int id) {
        			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        			currentActivity.startActivity(intent);
        		}
        	}).setTitle(R.string.MYWORLD_BACK_CLICK_WARNING_TITLE);
        
        return builder.create();
    }
    
    
    /***
     * Checks if any network is available.
     * 
     * @param currentActivity instance of running activity
     * @return true if a network connection is available
     */
	public static boolean isNetworkAvailable(Activity currentActivity) {
	    
		ConnectivityManager connectivityManager =
				(ConnectivityManager) currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    // A non-null active network is taken as available; its connected state is not checked.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    if(activeNetworkInfo != null) { 
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Creation of network available enabler dialog.
	 * 
	 * @param currentActivity instance of running activity
	 * @param negativeButtonOnClicklistener listener to be applied on cancel button 
	 * @return Dialog
	 */
	public static Dialog createNetworkEnablerDialog(final Activity currentActivity, final DialogInterface.OnClickListener negativeButtonOnClicklistener) {

        final AlertDialog.Builder builder =  new AlertDialog.Builder(currentActivity);
        
        builder.setMessage(R.string.ERROR_NO_NETWORK_MSGBOX)
        	.setCancelable(false)
        	.setPositiveButton(R.string.BUTTON_OK_LABEL, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,	int id) {
        			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        			// NO_HISTORY keeps the settings screen off the back stack once the user leaves
        			// it.
        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        			currentActivity.startActivity(intent);
        		}
        	});
        
        // With no listener given, cancel both closes the dialog and finishes the activity. A
        // supplied listener replaces that behaviour entirely.
        if(negativeButtonOnClicklistener == null){
        	
        	builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,	int id) {
        			dialog.cancel();
        			currentActivity.finish();
        		}
        	});
        	
        } else {
        	
        	builder.setNegativeButton(R.string.CANCEL, negativeButtonOnClicklistener);
        	
        }
        
        return builder.create();
	}
	
	/**
	 * Creation of network available info  dialog.
	 * 
	 * @param currentActivity instance of running activity
	 * @return Dialog
	 */
	public static Dialog createNoNetworkAvailableDialog(final Activity currentActivity) {

        final AlertDialog.Builder builder =  new AlertDialog.Builder(currentActivity);
        // Not cancelable, and OK finishes the activity, so there is no way to continue without a
        // network.
        builder.setMessage(R.string.ERROR_NO_NETWORK_MSGBOX)
        	.setCancelable(false)
        	.setPositiveButton(R.string.BUTTON_OK_LABEL, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,	int id) {
        			currentActivity.finish();
        		}
        	});
        return builder.create();
	}

}
