/*
 * Drives the native PVRShell renderer through an OpenGL ES surface and exposes it as a render
 * service. Setup follows Gameplay3dView: the constructor attaches EGL factories and a renderer
 * only for a live context. The context factory initialises the shell once and builds the client
 * version attributes from what the shell reports, while the surface factory hands a config value
 * to the shell. On the GL thread, the renderer sets GL state and distance scaling on creation,
 * picks a portrait or landscape field of view on resize, and, while started, draws at most one
 * frame per 50 ms.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.RenderListener;

@Deprecated
class PVRShellView extends GLSurfaceView implements RenderServiceInterface {

	public static final String TAG = "PVRShellView";

	// Default, minimum and maximum field of view, horizontal and vertical, in degrees
	private static final float DEFAULT_HORIZONTAL_FOV = 54.0f;
	private static final float MIN_HORIZONTAL_FOV = 40.0f;
	private static final float MAX_HORIZONTAL_FOV = 65.0f;
	private static final float DEFAULT_VERTICAL_FOV = 42.0f;
	private static final float MIN_VERTICAL_FOV = 30.0f;
	private static final float MAX_VERTICAL_FOV = 50.0f;

	private Camera.Parameters cameraParameters;
	private float horizontalViewAngle;
	private float verticalViewAngle;
	/**
	 * Shared by all instances; written by setNearClippingPlane and read only when a surface is
	 * created, so a change applies to the next surface.
	 */
	private static float nearClippingPlane = 0.1f;
	/**
	 * Native shell owned by this view and released through destroy/shutdownShell.
	 */
	private final PVRShell shell;

	public boolean started;
	/**
	 * Makes shell.initialise run once per view even when the EGL context is recreated.
	 */
	private boolean initialised = false;

	public PVRShellView(Context context) {
		this(context, null);
	}

	public PVRShellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		shell = new PVRShell(context);
		started = false;
		
		if ( getContext() != null && ( ( getContext() instanceof Activity == false ) || ( (Activity)getContext() ).isFinishing() == false ) ) {
			setEGLWindowSurfaceFactory(new PVRShellSurfaceFactory());
			setEGLContextFactory(new PVRShellContextFactory());
			setEGLContextClientVersion(2);
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			setRenderer(new PVRShellRenderer());
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
	}
	
	class PVRShellRenderer implements GLSurfaceView.Renderer {
		/**
		 * Wall-clock ms at which the previous frame started rendering; seeded in onSurfaceCreated.
		 */
		private long lastFrameTime;

		private PVRShellRenderer() {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (started) {
				final long sinceLastFrame = System.currentTimeMillis() - lastFrameTime;
				// Throttles to at least 50 ms between frames (about 20 fps); for example, if 30 ms
				// have passed the thread sleeps 20 ms, and an interrupt just cuts the sleep short.
				if (sinceLastFrame < 50) {
					try {
						Thread.sleep(50 - sinceLastFrame);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				lastFrameTime = System.currentTimeMillis();
				shell.RenderSceneNative();
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// The shell's view is initialised before the GL state below is set.
			shell.InitViewNative();
			
			gl.glDisable(GL10.GL_DITHER);
			gl.glClearColor(0, 0, 0, 0);
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
			
			shell.setDistanceBasedScalingParams(PVRShellView.nearClippingPlane, 10.0f, 20000f);

			Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);

			// Seeding here throttles the first frame against the creation time.
			lastFrameTime = System.currentTimeMillis();
		}
		
		/**
		 * Derives the field of view for portrait layouts from the vertical view angle
		 * and the screen's aspect ratio.
		 * 
		 * @param screenWidth The width of the available screen.
		 * @param screenHeight The height of the available screen.
		 * @return Field of view in degrees
		 */
		private float computeHorizontalFov( int screenWidth, int screenHeight ) {
			// Computes 2*atan(tan(v/2)*h/w). With v=42 on a 1080x1920 screen, tan 21° ≈ 0.384,
			// times 1920/1080 ≈ 0.682, atan ≈ 34.3°, giving about 68.6°.
			return (float) Math.toDegrees( 2.0d * Math.atan( (float) ( Math.tan((float)Math.toRadians(verticalViewAngle*0.5) ) * screenHeight / screenWidth ) ) );
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			
			// Landscape (width > height) uses the vertical camera angle directly; portrait or
			// square uses the derived value, which for a square screen equals the vertical angle.
			if (cameraParameters != null) {
				updateFieldOfView();
				float fovToUse = (width > height) ? verticalViewAngle : computeHorizontalFov( width, height );
				shell.setFieldOfViewNative(fovToUse);
			}
			
			// Passes the size into the shell's integer slots 2 and 3 before notifying it of the
			// change.
			shell.SetIntNative(2, width);
			shell.SetIntNative(3, height);
			shell.SurfaceChangedNative(width, height);
		}
	}
	
	class PVRShellContextFactory implements GLSurfaceView.EGLContextFactory {
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		private PVRShellContextFactory() {
		}

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// The shell is initialised on first context creation, before IsDefinedNative is
			// queried below.
			if(!initialised) {
				initialised = true;
				shell.initialise();
			}

			// Starts as all EGL_NONE. If the shell reports BUILD_OGLES2, the list becomes
			// {EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE}; otherwise it is empty and EGL uses its
			// default client version.
			int[] contextAttribs = new int[] {0,0,EGL10.EGL_NONE };
			for(int i=contextAttribs.length-1; i>=0; --i) {
				contextAttribs[i] = EGL10.EGL_NONE;
			}
			int index = 0;
			if(shell.IsDefinedNative("BUILD_OGLES2")) {
				contextAttribs[index++] = EGL_CONTEXT_CLIENT_VERSION;
				contextAttribs[index++] = 2;
			}
			contextAttribs[index] = EGL10.EGL_NONE;
			
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);
		}
		
		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			// Releases the shell's view while the context still exists, then destroys the context.
			shell.ReleaseViewNative();
			egl.eglDestroyContext(display, context);
		}
	}
	
	class PVRShellSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
		private PVRShellSurfaceFactory() {
		}

		@Override
		public EGLSurface createWindowSurface(	EGL10 egl, EGLDisplay display,
												EGLConfig config,
												Object nativeWindow) {
			// The second query overwrites the first, so the shell receives the config ID in slot
			// 18.
			int eglSurfaceAttributes[] = new int[1];
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, eglSurfaceAttributes);
			egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, eglSurfaceAttributes);
			shell.SetIntNative(18, eglSurfaceAttributes[0]);

			return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		}
		
		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
		}
	}

	/**
	 * Only the GL thread is paused and resumed; the started flag is untouched, so rendering
	 * resumes with whatever start/stop last set.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void surfaceChangedNative( final int width, final int height ) {
		// Handles a size change from native code by cycling the GL thread through pause and resume
		// instead of resizing in place.
		onPause();
		onResume();
	}
	
	/**
	 * Only the near value is stored; it takes effect on the next onSurfaceCreated.
	 */
	public static void setNearClippingPlane( final float nearClippingPlane, float centerDepth, float farClippingPlane ) {
		PVRShellView.nearClippingPlane = nearClippingPlane;
	}

	/**
	 * Same clamping as in Gameplay3dView: camera angles are used only when both lie within the
	 * limits. Otherwise the horizontal default is scaled by the preview aspect (640x480 gives
	 * 40.5), or the vertical default of 42 is used.
	 */
	private void updateFieldOfView()
	{
		boolean withinLimits = false;

		try {
			// A NullPointerException while probing the getters drops the parameters.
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
			}

			if (horizontalViewAngle != -1f && verticalViewAngle != -1f) {
				if (horizontalViewAngle>=MIN_HORIZONTAL_FOV && horizontalViewAngle<=MAX_HORIZONTAL_FOV) {
					if (verticalViewAngle>=MIN_VERTICAL_FOV && verticalViewAngle<=MAX_VERTICAL_FOV) {
						withinLimits=true;
					}
				}
			}
		}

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

	public void shutdownShell()
	{
		shell.destroy();
	}

	@Override
	public void destroy() {
		shutdownShell();
	}
	
	@Override
	public float getCullingDistance() {
		return shell.getCullingDistance();
	}
	
	@Override
	public String getName() {
		return "renderservice";
	}
	
	@Override
	public boolean init(Object data) {
		return true;
	}
	
	@Override
	public void orientationChanged(int orientation) {
		shell.OrientationChangedNative(orientation);
	}
	
	@Override
	public void setCullingDistance(float distance) {
		shell.setCullingDistance(distance);
	}

	public void setFarClippingPlane(float distance) {
		shell.setFarClippingPlane(distance);
	}
	
	public void setCameraParameters( Camera.Parameters cameraParameters )
	{
		this.cameraParameters = cameraParameters;
	}
	
	/**
	 * The listener is not stored; frames go only to the shell.
	 */
	@Override
	public void setRenderListener(RenderListener listener) {
	}


	@Override
	public void invalidateSurface() {
		postInvalidate();
	}
	
	@Override
	public boolean isStarted() {
		return started;
	}
	
	@Override
	public boolean start() {
		// Only flips the flag checked by onDrawFrame; the GL thread itself keeps running.
		started = true;
		return true;
	}
	
	@Override
	public void stop() {
		started = false;
	}
}
