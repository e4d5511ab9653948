/*
 * Three callbacks, one for each surface step: creation, size change and each frame.
 */
package unnamed;

/**
 * Told by the render view of each step of its GL surface, on the GL thread.
 */
public interface RenderListener {

	public void onSurfaceCreated();

	public void onSurfaceChanged();

	public void onDrawFrame();
}
