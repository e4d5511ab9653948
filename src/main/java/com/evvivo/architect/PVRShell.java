/*
 * Native calls of an older renderer shell: view setup and release, scene rendering, surface size
 * and orientation changes, field of view, clipping and culling distances, and integer settings by
 * key. It is marked deprecated and keeps no Java state.
 */
package com.evvivo.architect;

import android.content.Context;

/**
 * Java binding of the native shell that the deprecated PVRShellView draws through.
 */
@Deprecated
class PVRShell {

	/**
	 * The context is ignored.
	 */
	public PVRShell(Context context) {
	}

	public native void initialise();
	public native void destroy();
	public native void InitViewNative();
	public native void ReleaseViewNative();
	public native void RenderSceneNative();
	public native void SurfaceChangedNative(int width, int height);
	public native void SetIntNative(int key, int value);
	public native boolean IsDefinedNative(String name);
	public native void OrientationChangedNative(int orientation);
	public native void setFieldOfViewNative(float fieldOfView);
	public native void setDistanceBasedScalingParams(float nearClippingPlane, float centerDepth, float farClippingPlane);
	public native float getCullingDistance();
	public native void setCullingDistance(float distance);
	public native void setFarClippingPlane(float distance);
}
