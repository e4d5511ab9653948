/*
 * Operations a rendering view offers beyond the platform service life cycle: culling distance,
 * redraw requests, orientation, render listener and surface size changes.
 */
package com.evvivo.architect;

import com.evvivo.tools.services.PlatformService;

import unnamed.RenderListener;

interface RenderServiceInterface extends PlatformService
{
	public float getCullingDistance();
	public void invalidateSurface();
	public void orientationChanged(int orientation);
	public void setCullingDistance(float distance);
	public void setRenderListener(RenderListener listener);
	public void surfaceChangedNative( final int width, final int height );
}
