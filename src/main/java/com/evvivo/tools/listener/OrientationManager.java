/*
 * Registers for the accelerometer and the magnetic field sensor while resumed and turns their
 * readings into two results. Once both sensors have sent a new reading, listeners get a 4x4
 * rotation matrix. Each gravity reading also updates a screen-down orientation in quarter turns,
 * which callers read through getOrientation. Call initialize before resume, because resume
 * registers nothing while both sensors are still null.
 */
package com.evvivo.tools.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the accelerometer and the magnetic field sensor and tells its listeners the rotation
 * matrix and the compass accuracy. A sensor that the device lacks gives no news.
 */
public class OrientationManager implements SensorEventListener {

	private final SensorManager sensorManager;
	private final int rate;
	/**
	 * A listener added twice is told twice.
	 */
	private final List<OrientationListener> listeners = new ArrayList<OrientationListener>();
	private Sensor accelerometer;
	private Sensor magneticField;
	private float[] gravity;
	private float[] geomagnetic;
	/**
	 * Set by a reading and cleared when a matrix is made, so each matrix needs one new reading of
	 * each sensor.
	 */
	private boolean newGravity = false;
	private boolean newGeomagnetic = false;
	private int orientation = 0;

	public OrientationManager(Context context, int rate) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.rate = rate;
	}

	public void initialize(Context context) {
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void resume(Context context) {
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, rate);
		}
		if (magneticField != null) {
			sensorManager.registerListener(this, magneticField, rate);
		}
	}

	public void pause(Context context) {
		sensorManager.unregisterListener(this);
	}

	public void destroy(Context context) {
		pause(context);
		listeners.clear();
	}

	public void registerListener(OrientationListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(OrientationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return degrees the device is turned from its natural upright position, from the last
	 *         gravity reading: 0, 90, 180 or 270. A device lying flat keeps the last value.
	 */
	public int getOrientation() {
		return orientation;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Copied because the platform may reuse the event's values array for later events.
			gravity = event.values.clone();
			newGravity = true;
			updateOrientation();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			geomagnetic = event.values.clone();
			newGeomagnetic = true;
		}

		if (newGravity && newGeomagnetic) {
			newGravity = false;
			newGeomagnetic = false;
			// A fresh array each time, so listeners may keep the matrix they were given.
			final float[] matrix = new float[16];
			// When this returns false, for example in free fall with too little gravity, nothing
			// is sent and the pair of readings is spent.
			if (SensorManager.getRotationMatrix(matrix, null, gravity, geomagnetic)) {
				for (OrientationListener listener : listeners) {
					listener.onRotationMatrixChanged(matrix);
				}
			}
		}
	}

	/**
	 * The side of the screen that points down: 90 when the top points right, as the degrees of
	 * OrientationEventListener, rounded to a quarter turn.
	 */
	private void updateOrientation() {
		final float x = gravity[0];
		final float y = gravity[1];
		final float z = gravity[2];
		// Lying flat, the gravity in the screen's plane is too weak to tell a side.
		if ((x * x + y * y) * 4 < z * z) {
			// Example (0.5, 0.5, 9.8): (0.25 + 0.25) * 4 = 2 is below 96.04, so the old value
			// stays; the screen must tilt more than about 27 degrees from flat to count.
			return;
		}
		// Example (-9.8, 0.5, 0.3): atan2(0.5, 9.8) is about 2.9 degrees, rounded to 3, so degrees
		// = 87.
		final int degrees = 90 - Math.round((float) Math.toDegrees(Math.atan2(y, -x)));
		// Rounds to the nearest quarter turn and maps negatives into 0..270: 87 gives 90, while
		// -89 gives -90, then 270.
		orientation = ((Math.round(degrees / 90f) * 90) % 360 + 360) % 360;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Only the compass's accuracy is passed on; accuracy changes of the accelerometer are
		// dropped.
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			for (OrientationListener listener : listeners) {
				listener.onCompassAccuracyChanged(accuracy);
			}
		}
	}
}
