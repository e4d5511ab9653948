/*
 * Surface, lifecycle, orientation and projection calls that the render view makes on its renderer,
 * with Gameplay as the native implementation.
 */
package com.evvivo.architect;

/**
 * What Gameplay3dView asks of the native renderer.
 */
interface GameplayInterface {
	public void onDrawFrame();
	public void setResourcePath(String path);
	public void onSurfaceCreated();
	public void setFieldOfView(float fieldOfView);
	public void onSurfaceChanged(int width, int height);
	public void onResume();
	public void onPause();
	public void onDestroy();
	public float getCullingDistance();
	public void orientationChanged(int orientation);
	public void setCullingDistance(float distance);
	public void setFarClippingPlane(float distance);
}
