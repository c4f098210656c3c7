/*
 * Decides whether a donation request should be shown. It passes a one-minute check period and a
 * twenty-minute request period to RegularActionRequester. The donated and rejected flags are read
 * from SharedPreferences when built, and each setter writes its flag back, so answers last between
 * runs. A request is due only when the requester is on and neither flag is set.
 */
package com.galnoria.editor.components;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class DonationRequester extends RegularActionRequester {
	// Donation Action Requester specific informaion
	private static long DONATION_REQUEST_PERIOD = 1200000; // 20 min
	private static long DONATION_CHECK_FREQUENCY = 60000; // 1 min
	
	private static final String DONATION_REJECTED_PREFERENCE_KEY = "DonationRequester.DONATION_REJECTED_PREFERENCE_KEY"; 
	private static final String DONATED_PREFERENCE_KEY = "DONATED_PREFERENCE_KEY";
	private static final String USAGE_TIME_KEY = "DonationRequester.USAGE_TIME_KEY";

	private boolean hasDonated;
	private boolean isDonationRejected;

	public DonationRequester(SharedPreferences settings, ActionRequestShower handler, boolean isOn) {
		super(settings, handler, DONATION_CHECK_FREQUENCY, DONATION_REQUEST_PERIOD, USAGE_TIME_KEY);
		
		// The two-argument constructor skips this line and leaves isOn as the base class set it.
		this.isOn = isOn;
		
		// getName uses the runtime class, so a subclass would get its own id.
		requestId = this.getClass().getName();
		hasDonated = this.settings.getBoolean(DONATED_PREFERENCE_KEY, false);
		isDonationRejected = this.settings.getBoolean(	DONATION_REJECTED_PREFERENCE_KEY, false);
	}

	public DonationRequester(SharedPreferences settings, ActionRequestShower handler) {
		super(settings, handler, DONATION_CHECK_FREQUENCY, DONATION_REQUEST_PERIOD , USAGE_TIME_KEY);
		requestId = this.getClass().getName();
		
		hasDonated = this.settings.getBoolean(DONATED_PREFERENCE_KEY, false);
		isDonationRejected = this.settings.getBoolean(	DONATION_REJECTED_PREFERENCE_KEY, false);
	}

	public String getRequestId() {
		return requestId;
	}

	public void setDonated(boolean hasDonated) {
		this.hasDonated = hasDonated;

		Editor editor = settings.edit();
		editor.putBoolean(DONATED_PREFERENCE_KEY, hasDonated);
		// commit writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}

	@Override
	public boolean isShowActionRequest() {
		// Checked first, so a switched-off requester returns false whatever the flags say.
		if (!isOn) return false;
		
		return (!hasDonated && !isDonationRejected);
	}

	public void setDonationRejected(boolean isDonationRejected) {
		this.isDonationRejected = isDonationRejected;

		Editor editor = settings.edit();
		editor.putBoolean(DONATION_REJECTED_PREFERENCE_KEY, isDonationRejected);
		editor.commit();
	}

}
