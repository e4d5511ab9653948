/*
 * Native methods of the renderer that Gameplay3dView calls through GameplayInterface. Each call
 * goes straight to native code and throws UnsatisfiedLinkError if no matching native symbol is
 * loaded.
 */
package com.evvivo.architect;

import android.content.Context;

/**
 * Java binding of the native renderer that Gameplay3dView draws through.
 */
class Gameplay implements GameplayInterface {

	/**
	 * The context is not kept, so the object holds no Java state at all.
	 */
	public Gameplay(Context context) {
	}

	@Override
	public native void onDrawFrame();
	@Override
	public native void setResourcePath(String path);
	@Override
	public native void onSurfaceCreated();
	@Override
	public native void setFieldOfView(float fieldOfView);
	@Override
	public native void onSurfaceChanged(int width, int height);
	@Override
	public native void onResume();
	@Override
	public native void onPause();
	@Override
	public native void onDestroy();
	@Override
	public native float getCullingDistance();
	@Override
	public native void orientationChanged(int orientation);
	@Override
	public native void setCullingDistance(float distance);
	@Override
	public native void setFarClippingPlane(float distance);
}
