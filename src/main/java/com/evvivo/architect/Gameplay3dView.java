/*
 * Hosts the gameplay renderer inside a translucent OpenGL ES 2 surface and exposes it as a render
 * service. The constructor attaches custom EGL context and window surface factories and a
 * renderer. On the GL thread, the renderer sets GL state, forwards surface and frame events to the
 * Gameplay object and then to the render listener, and serves one-shot screen captures. The
 * started flag, flipped by start/stop and by onResume/onPause, gates per-frame drawing, while
 * capture state is shared with the caller's thread under the view's monitor. When camera
 * parameters are set, a clamped field of view is fed into the gameplay on each surface change.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;

import com.evvivo.tools.listener.GlobalTicker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.RenderListener;

class Gameplay3dView extends GLSurfaceView implements RenderServiceInterface
{
	public static final String TAG = "Gameplay3dView";
	
	// Default, minimum and maximum field of view, horizontal and vertical, in degrees
	private static final float DEFAULT_HORIZONTAL_FOV = 54.0f;
	private static final float MIN_HORIZONTAL_FOV = 40.0f;
	private static final float MAX_HORIZONTAL_FOV = 65.0f;
	private static final float DEFAULT_VERTICAL_FOV = 42.0f;
	private static final float MIN_VERTICAL_FOV = 30.0f;
    private static final float MAX_VERTICAL_FOV = 50.0f;

	/**
	 * Supplied by setCameraParameters and read on the GL thread in onSurfaceChanged;
	 * updateFieldOfView clears it if its angle getters throw a NullPointerException.
	 */
	private Camera.Parameters cameraParameters;
	/**
	 * Gates all per-frame gameplay and listener work in onDrawFrame; set by start/onResume and
	 * cleared by stop/onPause.
	 */
	public boolean started;
	/**
	 * Degrees, as last computed by updateFieldOfView; only the vertical angle is passed on to the
	 * gameplay.
	 */
	private float horizontalViewAngle;
	private float verticalViewAngle;
	/**
	 * Written by setCaptureScreenCallback and consumed by the renderer; both are swapped under the
	 * view's monitor so that one request yields one callback.
	 */
	private boolean captureRequested = false;
	private ArchitectView.CaptureScreenCallback captureCallback = null;
	private final GameplayInterface gameplay;
	/**
	 * Called on every surface and frame event without a null check, so it must be set before the
	 * GL thread creates the surface.
	 */
	private RenderListener renderListener;

	public Gameplay3dView(Context context)
    {
		this(context, null);
	}

	public Gameplay3dView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		
		started = false;
		gameplay = new Gameplay(context);
		
		// EGL setup runs only when the context is not an Activity, or is an Activity that is not
		// finishing; otherwise no renderer is attached and nothing is drawn.
		if ( getContext() != null && ( ( getContext() instanceof Activity == false ) || ( (Activity)getContext() ).isFinishing() == false ) )
        {
			// These setters must run before setRenderer, which starts the GL thread.
			setEGLWindowSurfaceFactory(new Gameplay3dSurfaceFactory());
			setEGLContextFactory(new Gameplay3dContextFactory());
			setEGLContextClientVersion(2);
			// Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
			// stencil; the alpha channel, the translucent holder format and the zero-alpha clear
			// colour let whatever lies behind the view show through undrawn areas.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			setRenderer(new Gameplay3dRenderer());
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
	}
	
    class Gameplay3dRenderer implements GLSurfaceView.Renderer
    {
		@Override
		public void onDrawFrame(GL10 gl)
        {
			// Order per frame: the gameplay draws first, then the listener runs, then the global
			// ticker is synced.
			if (started)
            {
				gameplay.onDrawFrame();
				renderListener.onDrawFrame();
				GlobalTicker.INSTANCE.syncOnNextTick();
			}

			// Capture is served even while stopped; with a zero-sized view the request stays
			// pending and is retried on the next frame.
			if (captureRequested && captureCallback != null )
            {
				if (getWidth() > 0 && getHeight() > 0) {
					final ArchitectView.CaptureScreenCallback callback;
					// Takes and clears the request under the same monitor as
					// setCaptureScreenCallback, so a callback set concurrently is either served
					// now or kept for the next frame; the callback itself runs outside the lock on
					// the GL thread.
					synchronized (Gameplay3dView.this) {
						callback = captureCallback;
						captureRequested = false;
						captureCallback = null;
					}
					callback.onScreenCaptured(captureScreen(getWidth(), getHeight(), gl));
				}
			}
		}

		private Gameplay3dRenderer()
		{
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
			// A newly created context starts with default state, so this state is set again here;
			// onSurfaceChanged repeats it.
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			
			// Lowers the priority of the GL thread, which runs this callback.
			Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
			
			// Points the gameplay at the app's asset folder before its own surface setup runs.
			gameplay.setResourcePath("file:///android_asset");
			gameplay.onSurfaceCreated();
			renderListener.onSurfaceCreated();
			
			// Pushes the current display rotation (a Surface.ROTATION_* value) so the gameplay
			// starts each new surface with the current orientation.
			int phoneOrientation = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			orientationChanged(phoneOrientation);
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
        {
			gl.glViewport(0, 0, width, height);
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

			// Without camera parameters the field of view is left as it was; with them, the
			// clamped vertical angle is sent before the gameplay sees the new size.
			if (cameraParameters != null) {
				updateFieldOfView();
				gameplay.setFieldOfView(verticalViewAngle);
			}
			gameplay.onSurfaceChanged(width, height);
			renderListener.onSurfaceChanged();
		}
	}

	/**
	 * Reads the current framebuffer into an RGB_565 bitmap. glReadPixels returns RGBA bytes with
	 * the bottom row first, so setPixels starts at the last row (offset width*height-width) with a
	 * negative stride to flip the image; for a 3x2 view the bitmap's top row comes from
	 * data[3..5]. Read as native-order ints on a little-endian device, red and blue land swapped,
	 * and the loop below swaps them back.
	 */
	private Bitmap captureScreen(int width, int height, GL10 gl)
    {
		// 4 bytes per pixel; the direct buffer uses native order so that the int view below
		// matches the bytes GL wrote.
		ByteBuffer buf = ByteBuffer.allocateDirect(width*height*4);
		buf.order(ByteOrder.nativeOrder());
		gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		int data[] = new int[width*height];
		buf.asIntBuffer().get(data);

		Bitmap dataBitmap16 = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );
		dataBitmap16.setPixels(data, width*height-width, -width, 0, 0, width, height);

		short sBuffer[] = new short[width * height];
		ShortBuffer sb = ShortBuffer.wrap( sBuffer );
		dataBitmap16.copyPixelsToBuffer( sb );

		//Making created bitmap (from OpenGL points) compatible with Android bitmap
		for (int i = 0; i < sBuffer.length; ++i)
        {
			short v = sBuffer[i];
			// Swaps bits 0-4 with bits 11-15 and keeps the 6-bit middle field; for example, 0xF800
			// becomes 0x001F, and the 0xf800 mask drops the sign bits the short picks up when
			// widened.
			sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
		}
		// Needed because copyPixelsToBuffer moved the position to the end.
		sb.rewind();
		dataBitmap16.copyPixelsFromBuffer( sb );

		return dataBitmap16;
	}
	
	class Gameplay3dContextFactory implements GLSurfaceView.EGLContextFactory
    {
		/**
		 * EGL attribute key for the client API version; the list below is key/value pairs ending
		 * in EGL_NONE and asks for an OpenGL ES 2 context.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		private Gameplay3dContextFactory()
		{
		}

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
        {
			int[] contextAttribs = new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);
		}
		
		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
			egl.eglDestroyContext(display, context);
		}
	}
	
	class Gameplay3dSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory
    {
		private Gameplay3dSurfaceFactory()
		{
		}

		@Override
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
        {
			// Both queries write into the same one-element array, so it ends up holding the config
			// ID; the surface is created with default attributes.
			int eglSurfaceAttributes[] = new int[1];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, eglSurfaceAttributes);
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, eglSurfaceAttributes);
			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}
		
		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface)
        {
			egl.eglDestroySurface(display, surface);
		}
	}

	@Override
	public void onResume()
    {
		// The GL thread resumes before the flag is set, and the gameplay is resumed after that.
		super.onResume();
		start();
		
		gameplay.onResume();
	}
	
	@Override
	public void onPause()
    {
		super.onPause();
		stop();
		
		// gameplay.onPause runs on a separate thread while this call blocks until it finishes; if
		// the wait is interrupted, the trace is printed and the method returns without waiting.
		Thread thread = new Thread( new Runnable() {
			@Override
			public void run()
            {
				if (gameplay != null) {
					gameplay.onPause();
				}
			}
		} );
		thread.start();
		
		try
        {
			if ( thread.isAlive() )
            {
				thread.join();
			}
		}
        catch ( InterruptedException e )
        {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs gameplay.onDestroy on a separate thread and waits for it; an interrupted wait is
	 * rethrown as a RuntimeException.
	 */
	public void shutdownGameplay() {
		Thread thread = new Thread( new Runnable() {
			@Override
			public void run()
            {
				if (gameplay != null) {
					gameplay.onDestroy();
				}
			}
		} );
		try
        {
			thread.start();
			
			if ( thread.isAlive() )
            {
				thread.join();
			}
		} catch ( InterruptedException e )
        {
			throw new RuntimeException("Could not join pause/destroy thread in Evvivo SDK gameplay3d view, please check life-cycle calls");
		}
	}

	/**
	 * Takes both view angles from the camera parameters when they lie within the min/max limits,
	 * and otherwise falls back to defaults.
	 */
	private void updateFieldOfView() {
		boolean withinLimits = false;
		
		try
        {
			// Probes the getters first; a NullPointerException here drops the parameters so the
			// default path below is used.
			if (cameraParameters != null) {
				cameraParameters.getHorizontalViewAngle();
				cameraParameters.getVerticalViewAngle();
			}
		} catch (NullPointerException e) {
			cameraParameters = null;
		}
		if (cameraParameters != null) {
			try {
				horizontalViewAngle = cameraParameters.getHorizontalViewAngle();
				verticalViewAngle = cameraParameters.getVerticalViewAngle();
			} catch (Exception e) {
				// Mark the angles as invalid so the defaults below are used
				horizontalViewAngle = -1f;
				verticalViewAngle = -1f;
				Log.d(TAG, "Error getting FoV angles");
			}
			
			// Accepted only if both angles fall inside their ranges; for example, 60 and 45 pass,
			// while a horizontal 70 fails and triggers the fallback.
			if (horizontalViewAngle != -1f && verticalViewAngle != -1f) {
				if (horizontalViewAngle>=MIN_HORIZONTAL_FOV && horizontalViewAngle<=MAX_HORIZONTAL_FOV) {
					if (verticalViewAngle>=MIN_VERTICAL_FOV && verticalViewAngle<=MAX_VERTICAL_FOV) {
						withinLimits = true;
					}
				}
			}
		}

		// The fallback keeps the horizontal default and scales it by the preview aspect, so a
		// 640x480 preview gives 54*480/640 = 40.5; without a preview size, the vertical default of
		// 42 is used.
		if (!withinLimits) {
			horizontalViewAngle = DEFAULT_HORIZONTAL_FOV;
			if (cameraParameters != null && cameraParameters.getPreviewSize() != null) {
				verticalViewAngle = horizontalViewAngle * cameraParameters.getPreviewSize().height
						/ cameraParameters.getPreviewSize().width;
			} else {
				verticalViewAngle = DEFAULT_VERTICAL_FOV;
			}
		}
	}
	
	@Override
	public void destroy()
    {
		shutdownGameplay();
	}
	
	@Override
	public float getCullingDistance()
    {
		return gameplay.getCullingDistance();
	}
	
	@Override
	public String getName()
    {
		// Key this render service reports through PlatformService.getName.
		return "renderservice";
	}
	
	@Override
	public boolean init(Object data)
    {
		return true;
	}

	@Override
	public void invalidateSurface()
    {
		// Can be called from any thread; it queues a redraw on the UI thread.
		postInvalidate();
	}
	
	@Override
	public boolean isStarted()
    {
		return started;
	}
	
	@Override
	public void orientationChanged(int orientation)
    {
		gameplay.orientationChanged(orientation);
	}
	
	@Override
	public void setCullingDistance(float distance)
    {
		gameplay.setCullingDistance(distance);
	}

	public void setFarClippingPlane(float distance)
    {
		gameplay.setFarClippingPlane(distance);
	}
	
	public void setCameraParameters( Camera.Parameters cameraParameters )
    {
		this.cameraParameters = cameraParameters;
	}

	@Override
	public void setRenderListener(RenderListener listener)
    {
		renderListener = listener;
	}
	
	@Override
	public boolean start() {
		// Only sets the flag, which the GL thread picks up on its next frame.
		started = true;
		return true;
	}
	
	@Override
	public void stop() {
		started = false;
	}
	
	/**
	 * Arms a one-shot capture served by the next frame drawn at a non-zero size; a second call
	 * before then replaces the pending callback.
	 */
	public synchronized void setCaptureScreenCallback( final ArchitectView.CaptureScreenCallback captureCallback ) {
		this.captureCallback = captureCallback;
		this.captureRequested = true;
	}

	@Override
	public void surfaceChangedNative(final int width, final int height) {
		// Nothing to do here; PVRShellView restarts its surface instead
	}
}
