/*
 * Owns the platform services and routes their life cycle and orientation events. The constructor
 * registers the sensor and device services in a map keyed by getName, and builds an
 * OrientationEventListener that polls the sensor service and forwards only changed values. Callers
 * start, init and stop services by name, while resume/pause enable or disable the event listener
 * and forward only to started services. Native methods report service outcomes and orientation
 * data, and static helpers let other classes reach private members.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.services.PlatformService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DeviceService;
import unnamed.ServiceManagerOrientationListener;

public class ServiceManager {
	private static final String TAG = ServiceManager.class.getSimpleName();
	private final Activity activity;
	private final List<ArchitectView.SensorAccuracyChangeListener> accuracyListeners;
    private final SensorService sensorService;
    private final DeviceService deviceService;
    /**
     * Keyed by service name; a service whose name matches an earlier one replaces it.
     */
    private final Map<String, PlatformService> services = new HashMap<String, PlatformService>();
    private final OrientationEventListener orientationEventListener;
    /**
     * Last forwarded absolute orientation; because it starts at 0, an initial reading of 0 is not
     * forwarded.
     */
    private int currentOrientation = 0;
	private final OrientationListener orientationListener = new ServiceManagerOrientationListener(this);

	public ServiceManager(Activity activity, DeviceService deviceService) {
		this.activity = activity;
		this.accuracyListeners = new ArrayList<ArchitectView.SensorAccuracyChangeListener>();
		this.sensorService = new SensorService(activity, orientationListener);
        services.put(this.sensorService.getName(), this.sensorService);
        this.deviceService = deviceService;
        services.put(this.deviceService.getName(), this.deviceService);

		this.orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_GAME) {
			@Override
			public void onOrientationChanged(int newOrientation) {
				// The angle passed in is ignored and the sensor service's value is compared
				// instead, so repeated callbacks with the same value forward nothing.
				final int newAbsOrientation = sensorService.getOrientation();
				final boolean isOrientationChanged = newAbsOrientation != currentOrientation;
				if (isOrientationChanged) {
					currentOrientation = newAbsOrientation;
					orientationListener.onAbsoluteDeviceOrientationChanged(newAbsOrientation);
				}
			}
		};
	}

	/**
	 * Static bridges that let code outside this class reach the private native methods and fields.
	 */
	public static void notifyOrientationChanged(int newOrientation) {
		ServiceManager.orientationChanged(newOrientation);
	}

	public static void pushOrientationMatrix(ServiceManager serviceManager, float[] matrix) {
        serviceManager.setOrientationMatrix(matrix);
    }
	
	public static List<ArchitectView.SensorAccuracyChangeListener> getAccuracyListeners(ServiceManager serviceManager) {
		return serviceManager.accuracyListeners;
	}
	
	public static DeviceService getDeviceServiceOf(ServiceManager serviceManager) {
		return serviceManager.deviceService;
	}
	
	private static native void orientationChanged(int newOrientation);
    private static native void platformServiceStarted(String name);
    private static native void platformServiceFailed(String name, String error);

	private native void setOrientationMatrix(float matrix[]);

	public SensorService getSensorService()
    {
		return sensorService;
	}
	
	public void addSensorAccuracyChangeListener(ArchitectView.SensorAccuracyChangeListener listener)
    {
		this.accuracyListeners.add(listener);
	}
	
	/**
	 * Starts a known service that is not running and reports success or failure to native code;
	 * unknown or already started names do nothing, and the method returns true in every case.
	 */
	public boolean startService(final String name) {
		final PlatformService platformService = this.services.get(name);
		if ( platformService != null && !platformService.isStarted() ) {
			boolean startResult = platformService.start();
			if (startResult) {
				platformServiceStarted(name);
			} else {
                platformServiceFailed(name, "could not start service");
			}
		}
		return true;
	}

	/**
	 * Returns the service's own init result, or false for an unknown name.
	 */
	public boolean initService(final String name, final Object data) {
		final PlatformService platformService = this.services.get(name);
		if (platformService != null) {
			return platformService.init(data);
		}
		return false;
	}

	public DeviceService getDeviceService() {
		return this.deviceService;
	}

	public void removeSensorAccuracyChangeListener(ArchitectView.SensorAccuracyChangeListener listener)
    {
		// Removes the first matching listener; a listener that is not registered is ignored.
		this.accuracyListeners.remove(listener);
	}
	
	public void stopService(final String name) {
		final PlatformService platformService = this.services.get(name);
		// Stops a service only if it is running and the activity exists and is not finishing.
		if ( activity != null && !activity.isFinishing() && platformService != null && platformService.isStarted() ) {
			platformService.stop();
		}
	}

	/**
	 * Re-enables orientation polling, then resumes only started services; pause does the reverse.
	 */
	public void resume() {
		this.orientationEventListener.enable();
		for (PlatformService platformService : this.services.values()) {
			if (platformService.isStarted()) {
				platformService.onResume();
			}
		}
	}

	public void onPlatformServiceEvent( String event) {
	}

	public void pause() {
		this.orientationEventListener.disable();
		for (PlatformService platformService : this.services.values()) {
			if (platformService.isStarted()) {
				platformService.onPause();
			}
		}
	}

	public void destroyServices() {
		// Destroys every registered service, started or not.
		for (PlatformService platformService : this.services.values()) {
			platformService.destroy();
		}
	}
}
