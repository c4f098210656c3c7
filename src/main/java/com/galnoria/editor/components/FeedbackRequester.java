/*
 * Decides whether a feedback request should be shown. It passes a one-minute check period and a
 * twenty-minute request period to RegularActionRequester. The provided and never flags are loaded
 * from SharedPreferences at construction, falling back to false, and each setter commits its flag
 * back. A request is due only while neither flag is set.
 */
package com.galnoria.editor.components;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class FeedbackRequester extends RegularActionRequester {
	// Feedback Action Requester specific informaion
	private static long FEEDBACK_REQUEST_PERIOD = 1200000; // 20 min
	private static long FEEDBACK_CHECK_FREQUENCY = 60000; // 1 min
	
	private static final String FEEDBACK_PROVIDED_PREFERENCE_KEY = "FEEDBACK_PROVIDED_PREFERENCE_KEY"; 
	private static final String FEEDBACK_NEVER_PREFERENCE_KEY = "FEEDBACK_NEVER_PREFERENCE_KEY";

	protected static String USAGE_TIME_KEY = "FeedbackRequester.USAGE_TIME_KEY";

	private boolean hasProvidedFeedback = false;
	private boolean neverAskFeedback = false;

	public FeedbackRequester(SharedPreferences settings, ActionRequestShower handler) {
		super(settings, handler, FEEDBACK_CHECK_FREQUENCY, FEEDBACK_REQUEST_PERIOD, USAGE_TIME_KEY);
				
		// Uses this class's name rather than the runtime class, so a subclass would share this id.
		requestId = FeedbackRequester.class.getCanonicalName();
		hasProvidedFeedback = settings.getBoolean(FEEDBACK_PROVIDED_PREFERENCE_KEY, hasProvidedFeedback);
		neverAskFeedback = settings.getBoolean(FEEDBACK_NEVER_PREFERENCE_KEY, neverAskFeedback);
	}

	public String getRequestId() {
		return requestId;
	}

	public void setFeedbackProvided(boolean hasProvidedFeedback) {
		this.hasProvidedFeedback = hasProvidedFeedback;

		Editor editor = settings.edit();
		editor.putBoolean(FEEDBACK_PROVIDED_PREFERENCE_KEY, hasProvidedFeedback);
		editor.commit();
	}
	
	public void setFeedbackNever(boolean feedbackNever) {
		this.neverAskFeedback = feedbackNever;

		Editor editor = settings.edit();
		editor.putBoolean(FEEDBACK_NEVER_PREFERENCE_KEY, feedbackNever);
		editor.commit();
	}

	@Override
	public boolean isShowActionRequest() {
		// Unlike DonationRequester, no on/off switch is consulted.
		return (!hasProvidedFeedback && !neverAskFeedback);
	}

}
