/*
 * Robolectric tests of the sensor path and of ServiceManager, run against the launcher activity
 * with a fake accelerometer and compass added before it starts. They check that low compass
 * accuracy raises a toast until the activity is destroyed, and that readings become orientations
 * and rotation matrices. They also check how ServiceManager inits, starts, resumes and pauses
 * services by name.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.eovision.oneearth.R;
import com.evvivo.samples.EovisionLauncherActivity;
import com.evvivo.tools.listener.OrientationListener;
import com.evvivo.tools.listener.OrientationManager;
import com.evvivo.tools.services.PlatformService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorsAndServicesTest {

	private final SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	private ActivityController<EovisionLauncherActivity> controller;
	private ArchitectView view;

	@Before
	public void startApp() {
		// Added before setup, so the orientation manager finds both sensors when it is
		// initialized.
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(compass);
		controller = Robolectric.buildActivity(EovisionLauncherActivity.class).setup();
		view = controller.get().findViewById(R.id.architectView);
	}

	/**
	 * Sends one reading with a fixed timestamp to every listener registered for that sensor.
	 */
	private void send(Sensor sensor, float... values) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
	}

	/**
	 * Calls onAccuracyChanged on each listener directly, as the platform would when the compass
	 * accuracy changes.
	 */
	private void compassAccuracy(List<SensorEventListener> listeners, int accuracy) {
		for (SensorEventListener listener : listeners) {
			listener.onAccuracyChanged(compass, accuracy);
		}
	}

	@Test
	public void lowCompassAccuracyShowsTheWarningUntilUnregistered() {
		// Kept before destroy, so the calls at the end still reach listeners that have since been
		// unregistered.
		List<SensorEventListener> listeners = shadowOf(sensorManager).getListeners();
		// Medium accuracy shows nothing, while low shows the compass warning.
		compassAccuracy(listeners, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
		assertEquals(0, ShadowToast.shownToastCount());
		compassAccuracy(listeners, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertEquals(controller.get().getString(R.string.COMPASS_ACCURACY_LOW), ShadowToast.getTextOfLatestToast());

		controller.pause().stop().destroy();
		// After destroy, no second toast comes, so the count stays at one.
		compassAccuracy(listeners, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void turnedDeviceGivesOrientationAndRotationMatrix() {
		SensorService sensorService = view.serviceManager.getSensorService();
		List<float[]> matrices = new ArrayList<float[]>();
		// Private field reached by reflection, so the test listens beside the service's own
		// listener.
		OrientationManager orientationManager = ReflectionHelpers.getField(sensorService, "orientationManager");
		orientationManager.registerListener(new OrientationListener() {
			public void onAbsoluteDeviceOrientationChanged(int orientation) {}
			public void onRotationMatrixChanged(float[] matrix) { matrices.add(matrix); }
			public void onCompassAccuracyChanged(int accuracy) {}
		});

		// top of the screen to the right; the second reading lets ServiceManager, which may hear
		// of a reading first, poll the turn
		send(accelerometer, -9.8f, 0.4f, 0.3f);
		send(accelerometer, -9.8f, 0.5f, 0.3f);
		assertEquals(90, sensorService.getOrientation());
		assertEquals(90, (int) ReflectionHelpers.getField(view.serviceManager, "currentOrientation"));
		// No compass reading yet, so there is no matrix.
		assertTrue(matrices.isEmpty());
		send(compass, 20f, 0f, -40f);
		float[] expected = new float[16];
		// The expected matrix uses the latest accelerometer reading, not the first.
		SensorManager.getRotationMatrix(expected, null, new float[] {-9.8f, 0.5f, 0.3f}, new float[] {20f, 0f, -40f});
		assertArrayEquals(expected, matrices.get(0), 0f);

		// Top of the screen down: about -92 degrees gives 182, which rounds to 180.
		send(accelerometer, 0.4f, -9.8f, 0.2f);
		assertEquals(180, sensorService.getOrientation());
		// Top to the left: -89 rounds to -90 and is kept in range as 270.
		send(accelerometer, 9.8f, 0.2f, 1f);
		assertEquals(270, sensorService.getOrientation());
		// lying flat keeps the last turn
		send(accelerometer, 0.5f, 0.5f, 9.8f);
		assertEquals(270, sensorService.getOrientation());
		// a matrix takes a new reading of each sensor
		assertEquals(1, matrices.size());
	}

	/** Counts what ServiceManager asks of it. */
	static class Probe implements PlatformService {
		int starts, resumes, pauses;
		boolean started;
		public String getName() { return "probe"; }
		/**
		 * Init succeeds only with data, so a null init fails for this service.
		 */
		public boolean init(Object data) { return data != null; }
		public boolean start() { starts++; started = true; return true; }
		public void stop() { started = false; }
		public boolean isStarted() { return started; }
		public void onResume() { resumes++; }
		public void onPause() { pauses++; }
		public void destroy() {}
	}

	@Test
	public void serviceManagerStartsStopsAndInitsByName() {
		ServiceManager serviceManager = view.serviceManager;
		// Both known services init even with null data, while an unknown name gives false.
		assertTrue(serviceManager.initService("sensors", null));
		assertTrue(serviceManager.initService("camera", null));
		assertFalse(serviceManager.initService("compass", null));
		// Starting the unknown name is still expected to return true.
		assertTrue(serviceManager.startService("compass"));

		assertTrue(serviceManager.startService("camera"));
		assertTrue(serviceManager.getDeviceService().isStarted());
		serviceManager.stopService("camera");
		assertFalse(serviceManager.getDeviceService().isStarted());

		Probe probe = new Probe();
		// Put straight into the private map, so ServiceManager finds it by its name.
		ReflectionHelpers.<Map<String, PlatformService>>getField(serviceManager, "services").put(probe.getName(), probe);
		serviceManager.resume();
		serviceManager.pause();
		// A service that was never started gets neither resume nor pause.
		assertEquals(0, probe.resumes + probe.pauses);
		serviceManager.startService("probe");
		serviceManager.startService("probe");
		// Starting an already started service does not call start again.
		assertEquals(1, probe.starts);
		serviceManager.resume();
		serviceManager.pause();
		assertEquals(1, probe.resumes);
		assertEquals(1, probe.pauses);

		// Once the activity is finishing, stopService is expected to leave the probe started.
		controller.get().finish();
		serviceManager.stopService("probe");
		assertTrue(probe.isStarted());
	}
}
