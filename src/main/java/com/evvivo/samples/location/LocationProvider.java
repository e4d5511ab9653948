/*
 * Registers one listener with both the GPS and the network providers on resume and removes it on
 * pause. The listener therefore gets fixes from whichever provider reports.
 */
package com.evvivo.samples.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Hands the listener the fixes of the GPS and network providers while resumed.
 */
public class LocationProvider implements ILocationProvider {

	/** Least time between two fixes of a provider, in ms */
	private static final long MIN_TIME = 1000;
	/** Least distance between two fixes of a provider, in m */
	private static final float MIN_DISTANCE = 0;

	private final LocationManager locationManager;
	private final LocationListener locationListener;

	/**
	 * The context serves only to fetch LocationManager; the listener is kept because the same
	 * object must be passed again to removeUpdates.
	 */
	public LocationProvider(Context context, LocationListener locationListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.locationListener = locationListener;
	}

	@Override
	public void onPause() {
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onResume() {
		// Needs location permission, or LocationManager throws SecurityException; with
		// MIN_DISTANCE 0, fixes are limited by time only and not by distance moved.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, locationListener);
	}
}
