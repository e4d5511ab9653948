package com.evvivo.tools.listener;

/**
 * Receives what OrientationManager and ServiceManager learn from the sensors.
 */
public interface OrientationListener {

	/**
	 * @param orientation degrees the device is turned from its natural upright position: 0, 90, 180 or 270
	 */
	public void onAbsoluteDeviceOrientationChanged(int orientation);

	/**
	 * @param matrix 4x4 rotation matrix from SensorManager.getRotationMatrix
	 */
	public void onRotationMatrixChanged(float[] matrix);

	/**
	 * @param accuracy SensorManager.SENSOR_STATUS_* accuracy of the compass
	 */
	public void onCompassAccuracyChanged(int accuracy);
}
