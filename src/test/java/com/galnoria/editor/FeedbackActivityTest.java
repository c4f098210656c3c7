/*
 * Checks that each of the three feedback buttons sets its own result code and closes the activity:
 * OK for yes, 100 for later and 101 for no.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Starts the activity, clicks one button and requires that the activity is finishing before
     * its result is read.
     */
    private static FeedbackActivity choose(int button) {
        FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
        a.findViewById(button).performClick();
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void eachChoiceSetsItsResultAndCloses() {
        assertEquals(Activity.RESULT_OK, shadowOf(choose(R.id.btnFeedbackYes)).getResultCode());
        assertEquals(100, shadowOf(choose(R.id.btnFeedbackLater)).getResultCode());
        assertEquals(101, shadowOf(choose(R.id.btnFeedbackNo)).getResultCode());
    }
}
