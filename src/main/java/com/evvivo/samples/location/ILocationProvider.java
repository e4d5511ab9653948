/*
 * Declares the two lifecycle callbacks, onPause and onResume, that implementers provide.
 */
package com.evvivo.samples.location;

public interface ILocationProvider {

	public void onPause();

	public void onResume();


}
