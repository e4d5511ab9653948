/*
 * Hosts an augmented-reality ArchitectView that loads a bundled HTML world, feeds it device
 * locations and turns URLs invoked from the world's JavaScript into native actions such as
 * sharing, dialing, browsing, opening a map, spoofing altitude or closing. Activity lifecycle
 * callbacks are forwarded to the view in step with the activity. Location updates start in
 * onResume only when both network and GPS are available; otherwise a dialog asks the user to
 * enable them. The fields callWhenPressingBack, spoofedAltitude and lastKnownLocaton are written
 * by URL callbacks and location updates and read by the back key and by later location updates.
 */
package com.evvivo.samples;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.eovision.oneearth.R;
import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.ArchitectView.ArchitectConfig;
import com.evvivo.architect.ArchitectView.ArchitectUrlListener;
import com.evvivo.architect.ArchitectView.SensorAccuracyChangeListener;
import com.evvivo.samples.location.ILocationProvider;
import com.evvivo.samples.location.LocationProvider;
import com.evvivo.samples.utils.ControlApplication;
import com.evvivo.samples.utils.LocationUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EovisionLauncherActivity extends Activity {
    /**
     * Dialog ids passed to showDialog in onResume and matched again in onCreateDialog, so the two
     * must stay in sync.
     */
    private static final int DIALOG_ID_LOCATION = 1;
    private static final int DIALOG_ID_NETWORK = 2;

    public static final String EXTRAS_KEY_ACTIVITY_ARCHITECT_WORLD_URL = "activityArchitectWorldUrl";
    /**
     * Intent extra read by getActivityTitle.
     */
    public static final String EXTRAS_KEY_ACTIVITY_TITLE_STRING = "activityTitle";

    protected ArchitectView architectView;
    protected ILocationProvider locationProvider;
    protected LocationListener locationListener;
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    protected ArchitectView.SensorAccuracyChangeListener sensorAccuracyListener;
    /**
     * Null means no altitude is known yet. It is set by spoofLocation only while null, or replaced
     * by the altitude of any fix with accuracy of 5 m or better, and once set it is written into
     * every later location.
     */
    private Float spoofedAltitude = null;
    /**
     * Last location passed to the view, reused by spoofLocation to apply a new altitude at once.
     */
    protected Location lastKnownLocaton;

    private static final String DEFAULT_LOCALE_STR = "en-US";
    /**
     * Name of a JavaScript function set by the "forwardback" URL action; while null the back key
     * keeps its default behaviour.
     */
    private String callWhenPressingBack = null;

    /**
     * Sent to the world as a JSON array under "supportedFeatures" in getDeviceInformation.
     */
    private final String[] SUPPORTED_FEATURES = new String[] {"share", "forwardback", "call", "url", "map", "spoof", "closeexperience", "alert", "evvivoMap"};


    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the hardware volume keys adjust the media stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.setContentView(R.layout.sample_cam);
        this.setTitle(this.getActivityTitle());

        this.architectView = (ArchitectView) this.findViewById(R.id.architectView);
        // The view's onCreate must receive this config here, before onPostCreate loads the world.
        final ArchitectConfig config = new ArchitectConfig(
                "YOUR_EVVIVO_LICENSE_KEY");
        this.architectView.onCreate(config);
        
        // Dispatches on the case-insensitive "type" query parameter; for example a URL whose query
        // is type=call&value=123 ends in call("123").
        this.architectView.registerUrlListener(new ArchitectUrlListener() {
			@Override
			public boolean urlWasInvoked(String uriString) {
				try {
					Uri uri = Uri.parse(uriString);

					// A missing or unknown type matches no branch and is silently ignored, yet the
					// listener still returns true.
					String action = uri.getQueryParameter("type");
					if("share".equalsIgnoreCase(action)) {
						// provide data to share
						share(uri.getQueryParameter("title"), uri.getQueryParameter("description"));

					} else if("forwardback".equalsIgnoreCase(action)) {
						// Only stored here; onKeyDown later calls it when back is pressed.
						callWhenPressingBack = uri.getQueryParameter("method");
						
					} else if("alert".equalsIgnoreCase(action)) {
						onJSAlert(uri.getQueryParameter("method"), uri.getQueryParameter("description"));
						
					} else if("call".equalsIgnoreCase(action)) {
						call(uri.getQueryParameter("value"));

					} else if("launchEvvivoMap".equalsIgnoreCase(action)) {
						String worldId = uri.getQueryParameter("worldId");

						System.out.println("YEAHHH! "+ worldId);
						// worldId is appended without encoding as the providerId parameter.
						final Intent launchEvvivoMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("evvivo://mapview?providerId="+worldId));
				    	// startActivity throws when no installed app handles this scheme, so the
				    	// failure is turned into a toast instead of ending the callback.
				    	try {
				    		startActivity(launchEvvivoMapIntent);
						} catch ( Exception e ) {
							// Posted through runOnUiThread so the toast is shown on the UI thread
							// whichever thread invoked the listener.
							EovisionLauncherActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(EovisionLauncherActivity.this, "You must install Evvivo for this feature...", Toast.LENGTH_LONG).show();										
								}
							});
						}

					} else if("url".equalsIgnoreCase(action)) {
						browse(uri.getQueryParameter("value"));

					} else if("map".equalsIgnoreCase(action)) {
						// A missing latitude or longitude makes parseDouble throw; the outer catch
						// reports it as a toast.
						openMap(Double.parseDouble(uri.getQueryParameter("latitude")), Double.parseDouble(uri.getQueryParameter("longitude")), uri.getQueryParameter("label"));
					} else if("spoof".equalsIgnoreCase(action)) {
						// All three parameters must parse, though spoofLocation keeps only the
						// altitude.
						spoofLocation(Double.parseDouble(uri.getQueryParameter("latitude")), Double.parseDouble(uri.getQueryParameter("longitude")), Float.parseFloat(uri.getQueryParameter("altitude")));
					} else if("closeexperience".equalsIgnoreCase(action)) {
						finish();
					}
				} catch (final Exception e) {
					// Any failure in a branch, including parse errors and failed startActivity
					// calls outside the map branch, ends here and is shown as a toast with the
					// exception message.
					EovisionLauncherActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(EovisionLauncherActivity.this, "Unexpected Error occured "+ e.getMessage(), Toast.LENGTH_LONG).show();										
						}
					});
				}
				
				// Always true, whether or not an action matched or succeeded.
				return true;
			}
		});
        
        // Accuracy values 0 and 1 fall below MEDIUM and show a toast; the toast is skipped while
        // the activity is finishing.
        this.sensorAccuracyListener = new SensorAccuracyChangeListener() {

            @Override
            public void onCompassAccuracyChanged( int accuracy ) {
                /* UNRELIABLE = 0, LOW = 1, MEDIUM = 2, HIGH = 3 */
                if ( accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM && !EovisionLauncherActivity.this.isFinishing() ) {
                    Toast.makeText(EovisionLauncherActivity.this, R.string.COMPASS_ACCURACY_LOW, Toast.LENGTH_LONG ).show();
                }
            }
        };
        this.architectView.registerSensorAccuracyChangeListener(this.sensorAccuracyListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.architectView != null) {
            this.architectView.onResume();
        }

        // Network is checked first, so with no network the network dialog is shown and location
        // updates are not started even if GPS is on.
        if ( !LocationUtils.isNetworkAvailable(this) ) {
            this.showDialog(DIALOG_ID_NETWORK);
        } else if ( LocationUtils.isGPSEnabled(this) ) {
            // A fresh listener and provider are built on every resume; the previous provider was
            // paused in onPause.
            this.locationListener = new LocationListener() {
                @Override
                public void onStatusChanged(final String provider, final int status, final Bundle extras) { /* Not interested in this */ }
                @Override
                public void onProviderEnabled(final String provider) { /* Not interested in this */ }
                @Override
                public void onProviderDisabled(final String provider) { /* Not interested in this */ }

                @Override
                public void onLocationChanged( final Location location ) {
                	setArchitectUserLocation(location);
                }
            };
            this.locationProvider = new LocationProvider(this, this.locationListener);

            this.locationProvider.onResume();
            // Same call as onUserInteraction, made once location tracking starts.
            this.getApp().touch(this);
        } else {
            this.showDialog(DIALOG_ID_LOCATION);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Called by showDialog the first time an id is shown; the activity then keeps and reuses
        // the dialog for that id.
        final Dialog dialog;
        switch (id) {
            case DIALOG_ID_LOCATION:
                dialog = LocationUtils.createGPSEnablerDialog(this, null, true);
                break;
            case DIALOG_ID_NETWORK:
                dialog = LocationUtils.createNetworkEnablerDialog(this, null);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.architectView != null) {
            this.architectView.onPause();
        }

        // Stops location updates while the activity is not in front; the provider is null if
        // onResume took a dialog branch.
        if ( this.locationProvider != null) {
            this.locationProvider.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The accuracy listener is unregistered before the view is destroyed.
        if (this.architectView != null) {
            if (this.sensorAccuracyListener != null) {
                this.architectView.unregisterSensorAccuracyChangeListener(this.sensorAccuracyListener);
            }
            this.architectView.onDestroy();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean returnValue = true;
    	// With a registered function the back key only calls it, e.g. "goBack" becomes
    	// callJavascript("goBack();"), and super.onKeyDown is skipped so the default back handling
    	// does not run.
    	if(keyCode == KeyEvent.KEYCODE_BACK && this.callWhenPressingBack != null && this.architectView != null) {
    		this.architectView.callJavascript(this.callWhenPressingBack+"();");
    		returnValue = false;
    	} else {
    		returnValue = super.onKeyDown(keyCode, event);
    	}
    	return returnValue;
    }

    /**
     * Passes a fix to the view and remembers it. A fix with accuracy of 5 m or better first
     * replaces spoofedAltitude with its own altitude; for example a 3 m fix at 412 m sets 412, and
     * a later 20 m fix is sent with altitude 412. Without any known altitude the three-argument
     * setLocation is used and the view gets no altitude. Fixes without accuracy are reported with
     * 100 m.
     */
    public void setArchitectUserLocation(Location location) {
        if(location != null && this.architectView != null){
        	if (location.getAccuracy() <= 5f) {
        		spoofedAltitude = (float) location.getAltitude();
        	}
        		
    		if(spoofedAltitude != null) {    		
    			// Mutates the caller's Location object, which is then stored as lastKnownLocaton.
    			location.setAltitude(spoofedAltitude);

    			this.architectView.setLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAltitude(),
                    location.hasAccuracy() ? location.getAccuracy() : 100f );
            } else {
                this.architectView.setLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        location.hasAccuracy() ? location.getAccuracy() : 100f );
            }
        	
        	// Read by spoofLocation to push a new altitude without waiting for the next fix.
        	lastKnownLocaton = location;    	
        }
    }
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
     * call. The number is appended without encoding.
     */
    public void call(String number) {
		Intent phoneCall = new Intent(Intent.ACTION_DIAL);   
		phoneCall.setData(Uri.parse("tel:"+number));
		startActivity(phoneCall); 	
    }

    /**
     * Plain-text share; the system picks or asks for the receiving app.
     */
    public void share(String title, String description) {
        final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
        startActivity(sharingIntent);
    }
    
    /**
     * A null url makes Uri.parse throw, which the URL listener catches and shows as a toast.
     */
    public void browse(String url){
         Intent i = new Intent(Intent.ACTION_VIEW);
         i.setData(Uri.parse(url));
         startActivity(i);
    }

    public void openMap(double latitude, double longitude, String label) {
    	// geo: form of the location; the intent below uses the web map URL instead
    	String geoUri = "geo:"+latitude+","+longitude+"?q=("+label+")@"+latitude+","+longitude;
    	// Only the label is URI-encoded; for latitude 48.2, longitude 16.37 and label "A B" the
    	// query ends in loc:48.2,16.37(A%20B).
    	String uri = "http://maps.google.com/maps?q=loc:"+latitude+","+longitude+"("+Uri.encode(label)+")";
    	startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }
    
    /**
     * method is passed verbatim to callJavascript, so it must be a complete statement such as
     * "f()", unlike the back-key path, which appends "();" itself.
     */
    public void onJSAlert(String method, String description) {
		Toast.makeText(this, description, Toast.LENGTH_LONG).show();
    	if (this.architectView != null) {
    		this.architectView.callJavascript(method);
    	}
    }
    
    /**
     * Takes effect only while no altitude is known; once spoofedAltitude is set, later spoof
     * requests are ignored.
     */
    public void spoofLocation(double latitude, double longitude, float altitude) {
    	if (this.spoofedAltitude == null) {
    		this.spoofedAltitude = altitude;
    		if (lastKnownLocaton != null) {
				lastKnownLocaton.setAltitude(this.spoofedAltitude);
    			// spoofedAltitude was still null, so this stored fix had accuracy worse than 5 m
    			// and the call keeps the spoofed value instead of replacing it.
    			setArchitectUserLocation(lastKnownLocaton);
    		}
    	}
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();

        if (this.architectView != null) {
            // Forwards the low-memory signal so the view can release what it holds.
            this.architectView.onLowMemory();
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if(this.architectView != null) {
	        this.architectView.onPostCreate();
        }

        try {
            // Loading throws IOException when the world cannot be read; the error is only printed
            // and the activity stays open.
            this.architectView.load(this.getARchitectWorldPath());
            getDeviceInformation();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
   /**
    * Collects device, SIM, app and locale details plus fixed client settings into a map, converts
    * it to a JSON object, adds the feature list and returns the JSON text.
    */
   private String getDeviceInformation() {
	   HashMap<String, String> deviceInformation = new HashMap<String, String>();
	   // Spaces are removed, so a device name of "Maker Phone 2" becomes "MakerPhone2".
	   deviceInformation.put("Device", this.getDeviceName().replace(" ", ""));
	   deviceInformation.put("sop", getSimOperator(this));
	   deviceInformation.put("nwcountry", getSimCountryIso(this));
	   deviceInformation.put("os", "Android");
	   deviceInformation.put("version", getVersionNumber(this));
	   deviceInformation.put("versionRelease", Build.VERSION.INCREMENTAL);
	   deviceInformation.put("androidSDK", String.valueOf(Build.VERSION.SDK_INT));
	   deviceInformation.put("clientHash", getAndroidDeviceId());
	   // A new random id is generated on every call.
	   deviceInformation.put("sessionID", String.valueOf(UUID.randomUUID()));
	   deviceInformation.put("locale", getClientLocale());
	   deviceInformation.put("architectVersion", "3.0.0");
	   deviceInformation.put("testing", "false");
	   deviceInformation.put("applicationName", "Evvivo");
	   deviceInformation.put("appInfo", "1500");
	   deviceInformation.put("nrOfMultiRequests", "4");
	   deviceInformation.put("architectReady", "true");
	   
	   // Add default values for url based invocation
	   deviceInformation.put("output", "json");
	   deviceInformation.put("serverUrl", "http://w4client.mobilizy.mobi/w4/search/v3");
	   deviceInformation.put("serverUrlSecondStep", "http://w4client.mobilizy.mobi/w4/getDetail");
	   deviceInformation.put("altitudeServiceUrl", "http://altitudeservice.mobilizy.mobi");
	   
	   JSONObject deviceInformationJSON = new JSONObject(deviceInformation);
	   
	   try {
		   // Added after construction as a nested array, because the map holds only strings.
		   deviceInformationJSON.put("supportedFeatures", getSupportedFeatures());
	   } catch (JSONException e) {
		   e.printStackTrace();
	   }

	   return deviceInformationJSON.toString();
   }
   
   private JSONArray getSupportedFeatures() {
	   return new JSONArray(Arrays.asList(this.SUPPORTED_FEATURES));
   }
   
   /**
    * The underscore form becomes a hyphen form, e.g. de_AT gives "de-AT"; "en-US" is used only if
    * there is no default locale.
    */
   private static String getClientLocale() {
		final Locale loc = Locale.getDefault();
		String locale = DEFAULT_LOCALE_STR;
		if (loc != null) {
			locale = loc.toString().replace("_", "-");
		}
		return locale;
	}
   
   /**
    * Returns the integer versionCode as text, or an empty string when the package info cannot be
    * found.
    */
   private static String getVersionNumber(final Context context) {
		String s = "";
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (final NameNotFoundException e) {
			return s;
		}

		if (info == null) {
			s = "";
		} else {
			s = String.valueOf(info.versionCode);
		}

		return s;
	}
   
   /**
    * Unlike getSimOperator, any exception from the telephony service propagates to the caller.
    */
   private static String getSimCountryIso(final Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimCountryIso();
	}

	/**
	 * Any exception from the telephony service yields null.
	 */
	private static String getSimOperator(final Context context) {
		String s = null;
		try {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			s = telephonyManager.getSimOperator();
		} catch (Exception ignore) {
		}
		return s;
	}
   
   /**
    * When the model already starts with the manufacturer only the model is used; e.g. "acme" and
    * "Phone 2" give "Acme Phone 2", while model "acme Phone" gives "Acme Phone".
    */
   private String getDeviceName() {
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return this.capitalize(model);
		} else {
			return this.capitalize(manufacturer) + " " + model;
		}
	}

   private String getAndroidDeviceId() {
	      // Per-device id from secure settings, sent as "clientHash".
	      return Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);
  }

   /**
    * Null or empty input gives ""; only the first character is changed, so "acme" becomes "Acme"
    * and "ACME" stays as is.
    */
   private String capitalize(final String s) {
		if (s == null || (s.length() == 0)) {
			return "";
		}
		final char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

   /**
     * extension point for overriding activities
     * @return path to ARchitect world
     */
    public String getARchitectWorldPath() {
    		// Path loaded by onPostCreate; overriding activities return a different world.
    		return "eovision/index.html";
    }

    /**
     * default implementation grabs the activity title from intent extras with the key EXTRAS_KEY_ACTIVITY_TITLE_STRING.
     */
    public String getActivityTitle() {
        // Falls back to "Test-World" when the intent has no extras or the title key is absent.
        return ( (this.getIntent().getExtras() != null)&& (this.getIntent().getExtras().get(EXTRAS_KEY_ACTIVITY_TITLE_STRING) != null) ) ? this.getIntent().getExtras().getString(EXTRAS_KEY_ACTIVITY_TITLE_STRING) : "Test-World";
    }

    public ControlApplication getApp() {
        // Throws ClassCastException if the application object is not a ControlApplication.
        return (ControlApplication) this.getApplication();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Called on every key, touch or trackball interaction, reporting this activity to the
        // application each time.
        this.getApp().touch(this);
    }
}
