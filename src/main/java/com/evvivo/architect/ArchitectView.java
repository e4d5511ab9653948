/*
 * Stacks three child views in add order: the camera preview at the back, the GL render view above
 * it and a transparent JavaScript WebView on top. It also wires those views to a ServiceManager.
 * The activity must call onCreate first, then onPostCreate, then the lifecycle methods, because
 * every method but the constructors uses fields set in onCreate. The render surface's steps reach
 * the native methods through RenderListener, and the preview surface's lifecycle starts and stops
 * the "camera" service. World URLs with the command scheme go to the registered listener instead
 * of loading.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;

import unnamed.DeviceService;
import unnamed.RenderListener;

/**
 * The AR view: camera preview at the back, the render view above it and the web world on top. It
 * creates the platform services and hands the engine what the activity gives it.
 */
public class ArchitectView extends FrameLayout {

	/** World URLs with this scheme are commands for the registered ArchitectUrlListener. */
	private static final String COMMAND_SCHEME = "architect://";
	/**
	 * Prefix for asset paths in load(): "eovision/index.html" becomes this prefix followed by that
	 * path.
	 */
	private static final String ASSET_URL = "file:///android_asset/";
	/**
	 * Provider name stamped on every location passed in through setLocation.
	 */
	private static final String LOCATION_PROVIDER = "external";

	static {
		// Runs when the class initializes, before any native method here can be called; a missing
		// library fails the class load with UnsatisfiedLinkError.
		System.loadLibrary("architect");
	}

	public static class ArchitectConfig {
		private final String licenseKey;

		public ArchitectConfig(String licenseKey) {
			this.licenseKey = licenseKey;
		}
	}

	public interface ArchitectUrlListener {
		public boolean urlWasInvoked(String uriString);
	}

	public interface SensorAccuracyChangeListener {
		public void onCompassAccuracyChanged(int accuracy);
	}

	public interface CaptureScreenCallback {
		public void onScreenCaptured(Bitmap screenCapture);
	}

	private ArchitectConfig config;
	SurfaceView cameraPreview;
	Gameplay3dView renderView;
	WebView world;
	ServiceManager serviceManager;

	public ArchitectView(Context context) {
		super(context);
	}

	public ArchitectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(ArchitectConfig config) {
		this.config = config;

		cameraPreview = new SurfaceView(getContext());
		addView(cameraPreview);

		renderView = new Gameplay3dView(getContext());
		// Set before the render view can draw, as it calls the listener without a null check
		renderView.setRenderListener(new RenderListener() {
			@Override
			public void onSurfaceCreated() {
				nativeOnSurfaceCreated();
			}

			@Override
			public void onSurfaceChanged() {
				nativeOnSurfaceChanged();
			}

			@Override
			public void onDrawFrame() {
				nativeOnDrawFrame();
			}
		});
		// Places the render surface above the camera preview's surface, which could otherwise
		// cover it, while it stays behind the window that holds the WebView.
		renderView.setZOrderMediaOverlay(true);
		addView(renderView);

		world = new WebView(getContext());
		// Transparent, so the render view and camera show through wherever the page draws no
		// background.
		world.setBackgroundColor(Color.TRANSPARENT);
		world.getSettings().setJavaScriptEnabled(true);
		addView(world);

		// The context must be an Activity, or this cast throws ClassCastException; DeviceService
		// gets the preview holder now, before the surface exists, and uses it only when the camera
		// starts.
		serviceManager = new ServiceManager((Activity) getContext(), new DeviceService(cameraPreview.getHolder()));
	}

	public void onPostCreate() {
		// Sensors start at once, while the camera waits for its preview surface, since the preview
		// needs a created surface to draw into.
		serviceManager.startService("sensors");
		cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				serviceManager.startService("camera");
				// Read after the start attempt, so if the camera failed to open the render view is
				// handed null.
				renderView.setCameraParameters(serviceManager.getDeviceService().getCameraParameters());
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Frees the camera each time the surface goes away; surfaceCreated opens it again.
				serviceManager.stopService("camera");
			}
		});
	}

	/**
	 * @param worldPath an asset path, or a URL with a scheme
	 * @throws IOException when the asset path names no asset
	 */
	public void load(String worldPath) throws IOException {
		// An asset path such as "eovision/index.html" has no scheme, while one with "http:" or
		// "file:" has one and is loaded as given.
		if (Uri.parse(worldPath).getScheme() != null) {
			world.loadUrl(worldPath);
		} else {
			// Opening and closing the asset only checks that it exists, so a missing world throws
			// IOException here rather than the WebView showing an error page.
			getContext().getAssets().open(worldPath).close();
			world.loadUrl(ASSET_URL + worldPath);
		}
	}

	public void registerUrlListener(final ArchitectUrlListener listener) {
		// Replaces any earlier WebViewClient, so only the last registered listener hears commands;
		// call it after onCreate.
		world.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(COMMAND_SCHEME)) {
					listener.urlWasInvoked(url);
					// True keeps the WebView from loading the command URL; other URLs return false
					// and load as usual.
					return true;
				}
				return false;
			}
		});
	}

	public void callJavascript(String script) {
		// A javascript: URL runs the script in the loaded page: callJavascript("onBack()") loads
		// "javascript:onBack()".
		world.loadUrl("javascript:" + script);
	}

	public void setLocation(double latitude, double longitude, double altitude, float accuracy) {
		// Stamped with the current wall-clock time, as a fresh fix.
		serviceManager.getSensorService().setLocation(latitude, longitude, altitude, LOCATION_PROVIDER, accuracy, System.currentTimeMillis());
	}

	public void setLocation(double latitude, double longitude, float accuracy) {
		serviceManager.getSensorService().setLocationAltitudeUnknown(latitude, longitude, LOCATION_PROVIDER, accuracy, System.currentTimeMillis());
	}

	public void registerSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
		serviceManager.addSensorAccuracyChangeListener(listener);
	}

	public void unregisterSensorAccuracyChangeListener(SensorAccuracyChangeListener listener) {
		serviceManager.removeSensorAccuracyChangeListener(listener);
	}

	/**
	 * The callback gets the next frame drawn while the render view has a size.
	 */
	public void captureScreen(CaptureScreenCallback callback) {
		renderView.setCaptureScreenCallback(callback);
	}

	public void onResume() {
		// Services first, then the render view and the page; onPause and onDestroy keep the same
		// order.
		serviceManager.resume();
		renderView.onResume();
		world.onResume();
	}

	public void onPause() {
		serviceManager.pause();
		renderView.onPause();
		world.onPause();
	}

	public void onDestroy() {
		serviceManager.destroyServices();
		renderView.destroy();
		world.destroy();
	}

	public void onLowMemory() {
		// False clears only the in-memory cache and keeps the cache files on disk.
		world.clearCache(false);
	}

	private native void nativeOnSurfaceCreated();
	private native void nativeOnSurfaceChanged();
	private native void nativeOnDrawFrame();
}
