/*
 * Wraps an OrientationManager as the "sensors" platform service. The manager is created and
 * initialised with the activity at construction. start resumes it and registers the listener, stop
 * pauses it and unregisters, and state records which of the two ran last. onPause and onResume do
 * nothing, so the manager keeps running across ServiceManager's pause/resume until stopped.
 */
package com.evvivo.architect;

import android.app.Activity;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationManager;
import com.evvivo.tools.services.PlatformService;

class SensorService implements PlatformService
{
	private static final int SENSOR_RATE = 1;
	/**
	 * Begins as stopped, so isStarted reflects the last start/stop call.
	 */
	private State state = State.STOPPED;
	private final Activity activity;
	private final OrientationManager orientationManager;
	private final OrientationListener orientationListener;
	
	public SensorService(Activity activity, OrientationListener listener)
    {
		this.activity = activity;
		this.orientationManager = new OrientationManager(activity, SENSOR_RATE);
		orientationManager.initialize(activity);
		this.orientationListener = listener;
	}
	

	/**
	 * Current absolute orientation from the manager; ServiceManager polls this from its
	 * orientation event listener.
	 */
	public int getOrientation() {
		return orientationManager.getOrientation();
	}

	@Override
	public void destroy()
    {
		orientationManager.destroy(activity);
	}
	
	@Override
	public String getName()
    {
		return "sensors";
	}
	
	@Override
	public boolean init(Object data)
    {
		return true;
	}
	
	@Override
	public boolean isStarted()
    {
		return state.equals(State.STARTED);
	}
	
	@Override
	public void onPause()
    {
	}

	@Override
	public void onResume()
    {
	}

	public native void setLocation(	double latitude, double longitude, double altitude, String locationProvider, float horizontalAccuracy, long timeStamp);

	public native void setLocationAltitudeUnknown(double latitude, double longitude, String locationProvider, float horizontalAccuracy, long timeStamp);
	
	@Override
	public boolean start()
    {
		state = State.STARTED;
		orientationManager.resume(activity);
		orientationManager.registerListener(orientationListener);
		return true;
	}
	
	@Override
	public void stop()
    {
		state = State.STOPPED;
		orientationManager.pause(activity);
		orientationManager.unregisterListener(orientationListener);
	}
}
