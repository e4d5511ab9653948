/*
 * Adapts OrientationListener for one ServiceManager. The orientation goes to a static
 * ServiceManager call, the rotation matrix is pushed together with this manager, and compass
 * accuracy fans out to that manager's listeners.
 */
package unnamed;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.ServiceManager;
import com.evvivo.tools.listener.OrientationListener;

/**
 * Hands the sensor news of the "sensors" service to the native side and to the accuracy listeners
 * of its ServiceManager.
 */
public class ServiceManagerOrientationListener implements OrientationListener {

	private final ServiceManager serviceManager;

	public ServiceManagerOrientationListener(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	@Override
	public void onAbsoluteDeviceOrientationChanged(int orientation) {
		// Static, so the orientation is not tied to this instance's manager.
		ServiceManager.notifyOrientationChanged(orientation);
	}

	@Override
	public void onRotationMatrixChanged(float[] matrix) {
		ServiceManager.pushOrientationMatrix(serviceManager, matrix);
	}

	@Override
	public void onCompassAccuracyChanged(int accuracy) {
		// Only listeners registered with this manager are told.
		for (ArchitectView.SensorAccuracyChangeListener listener : ServiceManager.getAccuracyListeners(serviceManager)) {
			listener.onCompassAccuracyChanged(accuracy);
		}
	}
}
