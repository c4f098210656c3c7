/*
 * Periodic requester that runs the base class check only once current usage exceeds
 * firstRunOffset.
 */
package com.galnoria.editor.components;

import android.content.SharedPreferences;

public abstract class OffsetRegularActionRequester extends RegularActionRequester {
	protected long firstRunOffset = 0;
	 
	public OffsetRegularActionRequester(SharedPreferences settings, ActionRequestShower handler, long checkPeriod, long requestPeriod, String usageTimeKey, long firstRunOffset) {
		super(settings, handler, checkPeriod, requestPeriod, usageTimeKey);
		this.firstRunOffset = firstRunOffset;
	}
	
	@Override
	public void checkAction() {
		long currUsage = getCurrentUsage();
		
		// The comparison is strict, so usage exactly equal to the offset still waits.
		if(currUsage > firstRunOffset) {
			super.checkAction();
		}
	}

}
