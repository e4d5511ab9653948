/*
 * Counts drawn frames in one shared instance and wakes any thread waiting on it.
 */
package com.evvivo.tools.listener;

/**
 * Frame clock of the render thread: each drawn frame is one tick.
 */
public enum GlobalTicker {
	INSTANCE;

	private long tick = 0;

	/**
	 * Counts the tick of the frame just drawn and wakes the threads waiting on the ticker.
	 */
	public synchronized void syncOnNextTick() {
		tick++;
		// notifyAll needs the monitor, which the synchronized method holds.
		notifyAll();
	}
}
