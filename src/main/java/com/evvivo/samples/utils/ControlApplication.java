package com.evvivo.samples.utils;

import android.app.Activity;
import android.app.Application;

public class ControlApplication extends Application {
	
	private Waiter waiter;

    @Override
    public void onCreate() {
    	super.onCreate();
    	// 3*60*1000 = 180000 ms, so three idle minutes finish the activity.
    	waiter = new Waiter(3*60*1000); //waiter with specified timeout to finish the activity which is using the waiter when idle
    	waiter.start();
    }      
    
    /**
     * Registers the activity to finish and resets the idle timer.
     */
    public void touch(Activity activityToFinishWhenTimedOut) {
    	waiter.touch(activityToFinishWhenTimedOut);
    }
    
    @Override
    public void onTerminate() {
    	super.onTerminate();
    	if (waiter!=null) {
    		// Only sets a flag. The thread ends at its next poll, up to 5 s later.
    		waiter.stopWaiter();
    	}
    }

}
