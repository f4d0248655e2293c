/*
 * Measures elapsed wall-clock milliseconds from start(); stop() does not reset, so each call
 * reports time since the last start(). getTimer() returns a timer already started.
 */
package com.renvilio.tv_episodes;

import android.util.Log;

public class Timer {
	private long milis = 0;
	
	public Timer(){
		
	}
	
	public void start(){
		milis = System.currentTimeMillis();
	}
	
	public long stop() {
		return System.currentTimeMillis() - milis;
	}
	
	public String stopReturnString() {
		return String.valueOf(stop()) + " ms";
	}
	
	public void stopWithLog(String message) {
		Log.d("TIMER", message + " " + stopReturnString());
	}    
	
	public static Timer getTimer(){
		Timer t = new Timer();
		t.start();
		return t;
	}
		
}
