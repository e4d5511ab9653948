/*
 * Opens the default camera on start, shows its preview on the holder given at construction, and
 * stops and releases it on stop or destroy. isStarted is true exactly while a camera is held, so
 * ServiceManager and the tests can poll it.
 */
package unnamed;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.evvivo.tools.services.PlatformService;

import java.io.IOException;

/**
 * Platform service named "camera": the back camera's preview on the holder of the preview surface.
 * Started and stopped with that surface, so pause and resume leave it alone.
 */
public class DeviceService implements PlatformService {

	private final SurfaceHolder previewHolder;
	private Camera camera;

	public DeviceService(SurfaceHolder previewHolder) {
		this.previewHolder = previewHolder;
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public boolean init(Object data) {
		// Needs no data, so init always succeeds, even with null.
		return true;
	}

	/**
	 * @return false when the back camera can't be opened or can't show its preview
	 */
	@Override
	public boolean start() {
		try {
			// Camera.open() opens the first back-facing camera and returns null on a device
			// without one.
			camera = Camera.open();
			if (camera == null) {
				return false;
			}
			camera.setPreviewDisplay(previewHolder);
			camera.startPreview();
			return true;
		} catch (RuntimeException | IOException e) {
			// Frees a camera that opened but failed to show its preview, so isStarted stays false.
			release();
			return false;
		}
	}

	@Override
	public void stop() {
		release();
	}

	@Override
	public boolean isStarted() {
		return camera != null;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void destroy() {
		release();
	}

	/**
	 * @return the open camera's parameters, or null while the camera is closed
	 */
	public Camera.Parameters getCameraParameters() {
		return camera == null ? null : camera.getParameters();
	}

	private void release() {
		// A second call finds camera null and does nothing.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
