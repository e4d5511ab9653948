/*
 * Robolectric tests for the launcher activity's location handling and for the LocationUtils
 * helpers. Each test sets the shadowed providers, connectivity or phone type before calling setup,
 * so that state is in place when the activity starts. Fixes go in through fix, which advances the
 * main looper so the activity's listeners run. Dialog buttons are pressed through click, which
 * always acts on the most recent dialog, so calls must follow the order in which the dialogs
 * appear.
 */
package com.evvivo.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evvivo.samples.utils.LocationUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh activity that is not
	 * yet created and calls setup itself after arranging the providers.
	 */
	private final ActivityController<EovisionLauncherActivity> controller = Robolectric.buildActivity(EovisionLauncherActivity.class);
	private final EovisionLauncherActivity activity = controller.get();
	/**
	 * The test's fixes and provider settings all go through this manager.
	 */
	private final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

	private void fix(float accuracy, double altitude) {
		// the provider hands on at most one fix a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Stamps the fix with the clock as just advanced, so the fix is current.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.setLatitude(48.2);
		location.setLongitude(16.37);
		location.setAccuracy(accuracy);
		location.setAltitude(altitude);
		shadowOf(locationManager).simulateLocation(location);
		// Runs the callbacks that simulateLocation queued on the main looper before the asserts
		// read the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses a button on whichever AlertDialog was shown last, then drains the looper so the
	 * button's handler has run.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fixesReachTheArViewWithAltitudeOnlyWhenAccurateOrSpoofed() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		controller.setup();

		// Traced: a first fix with accuracy 50 sets the altitude to 300. A spoof to 171 wins over
		// the next 50 m fix. A 5 m fix then replaces it with 120, and a later 50 m fix does not.
		fix(50f, 300);
		assertEquals(300, activity.lastKnownLocaton.getAltitude(), 0);
		activity.spoofLocation(48.2, 16.37, 171f);
		assertEquals(171, activity.lastKnownLocaton.getAltitude(), 0);
		fix(50f, 300);
		assertEquals(171, activity.lastKnownLocaton.getAltitude(), 0);
		fix(5f, 120);
		assertEquals(120, activity.lastKnownLocaton.getAltitude(), 0);
		fix(50f, 300);
		assertEquals(120, activity.lastKnownLocaton.getAltitude(), 0);

		// After pause no fix is taken, not even an accurate 3 m one.
		controller.pause();
		fix(3f, 99);
		assertEquals(120, activity.lastKnownLocaton.getAltitude(), 0);
	}

	@Test
	public void dialogsLeadToTheSettingsOrFinish() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With the network provider off, setup shows a dialog whose positive button opens the
		// location source settings.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		controller.setup();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes a second activity show the no-network dialog instead. Its
		// positive button opens the wireless settings and its negative button finishes the
		// activity.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		EovisionLauncherActivity offline = Robolectric.buildActivity(EovisionLauncherActivity.class).setup().get();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(offline).getNextStartedActivity().getAction());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(offline.isFinishing());
	}

	@Test
	public void locationUtilsHelpers() {
		Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager locations = (LocationManager) plain.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// isGPSEnabled needs both providers, so GPS alone gives false.
		assertFalse(LocationUtils.isGPSEnabled(plain));
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(LocationUtils.isGPSEnabled(plain));

		TelephonyManager telephony = (TelephonyManager) plain.getSystemService(Context.TELEPHONY_SERVICE);
		// A phone type of none counts as a Wi-Fi only device, and GSM does not.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertTrue(LocationUtils.isWifiOnlyDevice(plain));
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertFalse(LocationUtils.isWifiOnlyDevice(plain));

		LocationUtils.createNoNetworkAvailableDialog(plain).show();
		// The helper's no-network dialog finishes its activity on the positive button.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(plain.isFinishing());
	}
}
