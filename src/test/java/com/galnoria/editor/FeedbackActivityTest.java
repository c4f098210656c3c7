package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void eachChoiceSetsItsResult() {
        FeedbackActivity a = Robolectric.setupActivity(FeedbackActivity.class);
        a.findViewById(R.id.btnFeedbackYes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        a.findViewById(R.id.btnFeedbackLater).performClick();
        assertEquals(100, shadowOf(a).getResultCode());
        a.findViewById(R.id.btnFeedbackNo).performClick();
        assertEquals(101, shadowOf(a).getResultCode());
    }
}
