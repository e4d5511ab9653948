/*
 * Robolectric tests that drive the launcher activity through its lifecycle and check what reaches
 * the sensor listeners, render view, WebView and camera. They then call the render view's GL
 * renderer directly with a stub GL to check screen capture and the vertical view angle taken from
 * the camera parameters.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.eovision.oneearth.R;
import com.evvivo.samples.EovisionLauncherActivity;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LifecycleAndRenderingTest {

	/**
	 * Opaque red and blue as RGBA bytes, where -1 is the signed byte 0xFF.
	 */
	private static final byte[] RED = {-1, 0, 0, -1};
	private static final byte[] BLUE = {0, 0, -1, -1};

	/** GL that answers glReadPixels with its bottom row red and the rest blue, RGBA bytes. */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
		// Every other GL call returns null, which suits only void methods, since a method
		// returning a primitive would fail to unbox.
		if (method.getName().equals("glReadPixels")) {
			// glReadPixels(x, y, width, height, format, type, pixels): index 6 is the buffer, and
			// indexes 2 and 3 are the size.
			ByteBuffer pixels = (ByteBuffer) args[6];
			int width = (Integer) args[2];
			for (int i = 0; i < width * (Integer) args[3] * 4; i++) {
				// The first width * 4 bytes, the row that GL reads first, are red; with width 2
				// and height 2, bytes 0-7 are red and bytes 8-15 are blue.
				pixels.put(i, (i < width * 4 ? RED : BLUE)[i % 4]);
			}
		}
		return null;
	});

	/**
	 * Plays the surface creation that a real screen would give, which starts the camera and hands
	 * its parameters to the render view.
	 */
	static void createPreviewSurface(ArchitectView view) {
		SurfaceHolder holder = view.cameraPreview.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view.cameraPreview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	@Test
	public void lifecycleReachesServicesRenderViewAndWorld() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Only an accelerometer is added, so the magnetic field sensor is absent.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<EovisionLauncherActivity> controller = Robolectric.buildActivity(EovisionLauncherActivity.class).setup();
		ArchitectView view = controller.get().findViewById(R.id.architectView);
		createPreviewSurface(view);
		// Two sensor listeners are expected while running, one while paused and none after
		// destroy.
		assertEquals(2, shadowOf(sensors).getListeners().size());

		controller.pause();
		// Pausing reaches the render view and the WebView along with the services.
		assertFalse(view.renderView.isStarted());
		assertTrue(shadowOf(view.world).wasOnPauseCalled());
		assertEquals(1, shadowOf(sensors).getListeners().size());
		controller.resume();
		assertTrue(view.renderView.isStarted());
		assertEquals(2, shadowOf(sensors).getListeners().size());

		controller.get().onLowMemory();
		assertTrue(shadowOf(view.world).wasClearCacheCalled());

		// Destroy unregisters every sensor listener and releases the camera.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(view.serviceManager.getDeviceService().isStarted());
		assertTrue(shadowOf(view.world).wasDestroyCalled());
	}

	@Test
	public void renderViewCapturesTheScreenAndKeepsTheFieldOfViewInLimits() {
		EovisionLauncherActivity activity = Robolectric.buildActivity(EovisionLauncherActivity.class).setup().get();
		ArchitectView view = activity.findViewById(R.id.architectView);
		createPreviewSurface(view);
		// GLSurfaceView's private renderer, called here on the test thread since no GL thread
		// runs.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view.renderView, "mRenderer");

		Bitmap[] captured = new Bitmap[1];
		view.captureScreen(bitmap -> captured[0] = bitmap);
		// The frame drawn after captureScreen hands the callback a bitmap read through the stub
		// GL.
		renderer.onDrawFrame(GL);
		int height = view.renderView.getHeight();
		assertEquals(view.renderView.getWidth(), captured[0].getWidth());
		// GL's first row is the bottom of the screen, so red lands in the bitmap's last row.
		assertEquals(Color.RED, captured[0].getPixel(0, height - 1));
		assertEquals(Color.BLUE, captured[0].getPixel(0, 0));

		// the camera's parameters, which the preview surface gave the render view, have no angles
		renderer.onSurfaceChanged(GL, 640, 480);
		// 42 is the angle expected when the parameters give no view angles.
		assertEquals(42f, (float) ReflectionHelpers.getField(view.renderView, "verticalViewAngle"), 0f);

		Camera.Parameters parameters = view.serviceManager.getDeviceService().getCameraParameters();
		parameters.set("horizontal-view-angle", "60");
		parameters.set("vertical-view-angle", "45");
		// With both angles set, the vertical angle is expected as given.
		view.renderView.setCameraParameters(parameters);
		renderer.onSurfaceChanged(GL, 640, 480);
		assertEquals(45f, (float) ReflectionHelpers.getField(view.renderView, "verticalViewAngle"), 0f);

		// The object handed over above is changed in place and not handed over again; with a
		// 1280x720 preview on a 640x480 surface, the test expects 30.375.
		parameters.set("horizontal-view-angle", "70");
		parameters.setPreviewSize(1280, 720);
		renderer.onSurfaceChanged(GL, 640, 480);
		assertEquals(30.375f, (float) ReflectionHelpers.getField(view.renderView, "verticalViewAngle"), 0f);
	}
}
