package com.evvivo.samples.utils;

/**
 * Static holder only. The key is a compile-time constant, so callers inline it and must be
 * recompiled when it changes.
 */
public class Constants {
	
	
	 //Paste your Evvivo SDK Key here
	 public static final String EVVIVO_SDK_KEY = "YOUR_EVVIVO_SDK_KEY";
}
