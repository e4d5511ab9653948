/*
 * Lifecycle each named service follows: init with optional data, start and stop, follow the
 * activity's resume and pause, and destroy.
 */
package com.evvivo.tools.services;

/**
 * A service of the platform that the engine starts and stops by name through ServiceManager.
 */
public interface PlatformService {

	public enum State { STARTED, STOPPED }

	public String getName();

	public boolean init(Object data);

	public boolean start();

	public void stop();

	public boolean isStarted();

	public void onResume();

	public void onPause();

	public void destroy();
}
