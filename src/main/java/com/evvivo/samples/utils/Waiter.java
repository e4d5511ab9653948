/*
 * Background thread that finishes a registered activity once it has been idle longer than a
 * timeout period. touch registers the activity and resets the idle clock. Each pass of the loop
 * sleeps five seconds, then checks the elapsed time under the object lock. stopWaiter ends the
 * loop after the current pass.
 */
package com.evvivo.samples.utils;

import android.app.Activity;
import android.util.Log;

public class Waiter extends Thread {

	private static final String TAG = Waiter.class.getName();
	private volatile boolean stop; //flag to stop thread when activity closed
	private Activity activityToFinishWhenTimedOut = null; //activity to finish when timed out
	private long lastUsed; //timestamp of last usage
	private long period; //timeout period

	public Waiter(long period) {
		this.period = period;
		stop = false;
	}
	
	public void run() {
		// Starts the idle clock with no activity, so nothing is finished until a caller registers
		// one.
		this.touch(null);
		do {
			
		    try {
		    	Thread.sleep(5000);
				} catch (InterruptedException e) {
					Log.d(TAG, "Waiter interrupted!");
				}

		    synchronized (this) {
			    long idle = System.currentTimeMillis()-lastUsed;
			    Log.d(TAG,"Application is idle for "+idle+" ms");

			    // Example: with a 180000 ms period and a touch at time 0, the first check after
			    // 180000 ms finishes the activity.
			    if ( (idle>period) && !stop && (activityToFinishWhenTimedOut != null) && !activityToFinishWhenTimedOut.isFinishing() ) {
			        activityToFinishWhenTimedOut.finish();
			        // Cleared so the activity is finished only once.
			        activityToFinishWhenTimedOut=null;
			    }
		    }
		} while (!stop);
		
		Log.d(TAG,"Finishing Waiter thread");
	}
	

	public synchronized void touch(Activity activityToFinishWhenTimedOut) {
		this.activityToFinishWhenTimedOut = activityToFinishWhenTimedOut;
        lastUsed=System.currentTimeMillis();
	}
	
	public synchronized void forceInterrupt() {
		this.interrupt();   
	}
	
	public synchronized void stopWaiter() {
		stop = true;
	}

	public synchronized void setPeriod(long period) {
		this.period = period;
	}

}
