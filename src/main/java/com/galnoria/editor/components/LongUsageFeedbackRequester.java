/*
 * Feedback requester whose flags and usage time are stored under keys prefixed with its own class
 * name, kept apart from FeedbackRequester's. Through OffsetRegularActionRequester it does nothing
 * until usage passes the first-run offset. After that it checks every minute with a fifteen-minute
 * request period. A request is due only while neither the provided nor the never flag is set.
 */
package com.galnoria.editor.components;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Action requester which checks the user's feedback after longer usage (by default - 2 hrs)
 *
 */
public class LongUsageFeedbackRequester extends OffsetRegularActionRequester {
	// Feedback Action Requester specific informaion
	private static long FIRST_RUN_OFFSET = 1000*60*60*2; // 120 min
	/**
	 * These products are computed in int before widening to long. The largest, 1000*60*60*2 =
	 * 7,200,000, is far below the int limit. This one gives 900,000.
	 */
	private static long FEEDBACK_REQUEST_PERIOD = 1000*60*15; // 15 min
	private static long FEEDBACK_CHECK_FREQUENCY = 1000*60; // 1 min
	
	private static final String FEEDBACK_PROVIDED_PREFERENCE_KEY = "LongUsageFeedbackRequester.FEEDBACK_PROVIDED_PREFERENCE_KEY"; 
	private static final String FEEDBACK_NEVER_PREFERENCE_KEY = "LongUsageFeedbackRequester.FEEDBACK_NEVER_PREFERENCE_KEY";

	/**
	 * Passed to the base class as its usage-time key, separate from FeedbackRequester's.
	 */
	private static String USAGE_TIME_KEY = "LongUsageFeedbackRequester.USAGE_TIME_KEY";

	private boolean hasProvidedFeedback = false;
	private boolean neverAskFeedback = false;

	public LongUsageFeedbackRequester(SharedPreferences settings, ActionRequestShower handler) {
		super(settings, handler, FEEDBACK_CHECK_FREQUENCY, FEEDBACK_REQUEST_PERIOD, USAGE_TIME_KEY, FIRST_RUN_OFFSET);
				
		requestId = LongUsageFeedbackRequester.class.getCanonicalName();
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
		return (!hasProvidedFeedback && !neverAskFeedback);
	}

}
