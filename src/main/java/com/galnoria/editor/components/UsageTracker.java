/*
 * Keeps a running total of time in use, in milliseconds, stored in SharedPreferences. startUsage
 * marks the start of an interval, and stopUsage adds that interval to the total and commits it.
 * Calling either one twice in a row has no further effect.
 */
package com.galnoria.editor.components;

import android.content.SharedPreferences;

public class UsageTracker{
	protected static String USAGE_TIME_KEY = "UsageTracker.USAGE_TIME";
	
	protected long usageTime = 0;
	protected long currUsageStartTime = 0;
	protected boolean isTrackingUsage = false;
	protected SharedPreferences settings;
	
	public UsageTracker(SharedPreferences settings){
		this.settings = settings;
		
		usageTime = this.settings.getLong(USAGE_TIME_KEY, 0);
		
	//	check old key
		if (usageTime == 0){
			// If the current key holds nothing or zero, the total is read from the
			// FeedbackRequester key instead.
			usageTime = this.settings.getLong(FeedbackRequester.USAGE_TIME_KEY, 0);
		}
	}
	
	protected long getCurrentUsage(){
    	// only a running interval adds to the stored total
    	long currUsage = usageTime + (isTrackingUsage ? System.currentTimeMillis() - currUsageStartTime : 0);
    	return currUsage;
    }
	
	public void stopUsage(){
		if (isTrackingUsage){
			usageTime = getCurrentUsage();
			isTrackingUsage = false;
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(USAGE_TIME_KEY, usageTime);
			editor.commit();
		}
	}
	
	public void startUsage(){
		if (!isTrackingUsage){
			isTrackingUsage = true;
			currUsageStartTime = System.currentTimeMillis();
		}
	}
	
	public float getCurrentUsageMinutes(){
		// Math.round on a float gives an int, so whole minutes come back as a float. For example,
		// 90,000 ms is 1.5, which rounds to 2.0.
		return Math.round(getCurrentUsage() / (1000.0f * 60.0f));
	}
}
