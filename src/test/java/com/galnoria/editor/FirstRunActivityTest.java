/*
 * Drives the first-run tutorial activity under Robolectric and checks three things: which caption
 * and step text each Next or Prev click shows, which other activities it starts, and when it
 * finishes. Both tests read the screen through one helper that compares the two text views with
 * string resources. The second test opens the activity with the help-only extra instead of the
 * default launch.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunActivityTest {

    /**
     * Compares resolved text, not resource ids, so two steps with the same wording would pass each
     * other's checks.
     */
    private static void assertStep(FirstRunActivity a, int caption, int step) {
        assertEquals(a.getString(caption), ((TextView) a.findViewById(R.id.txtCaption)).getText().toString());
        assertEquals(a.getString(step), ((TextView) a.findViewById(R.id.TutorialTextView)).getText().toString());
    }

    @Test
    public void nextAndPrevWalkTheStepsAndTheLastOneCloses() {
        FirstRunActivity a = Robolectric.setupActivity(FirstRunActivity.class);
        assertStep(a, R.string.tutorial_caption_1, R.string.tutorial_step_1);
        View next = a.findViewById(R.id.btnTutorialNext);
        next.performClick();
        assertStep(a, R.string.tutorial_caption_2, R.string.tutorial_step_2);
        next.performClick();
        assertStep(a, R.string.tutorial_caption_3, R.string.tutorial_step_3);
        // Reaching step three starts the input method settings screen. getNextStartedActivity
        // removes that intent from the queue, so the null check after Prev shows that going back
        // started nothing new.
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btnTutorialPrev).performClick();
        assertStep(a, R.string.tutorial_caption_2, R.string.tutorial_step_2);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        next.performClick();
        // Two clicks pass through step three again to reach step four, where the sample buttons
        // must be visible.
        next.performClick();
        assertStep(a, R.string.tutorial_caption_4, R.string.tutorial_step_4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.SampleButtonsLayout).getVisibility());
        next.performClick();
        assertStep(a, R.string.tutorial_caption_5, R.string.tutorial_step_5);
        assertFalse(a.isFinishing());
        // Next on step five finishes the activity.
        next.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void helpOnlyOpensTheFourthStep() {
        // The help-only extra skips the earlier steps and opens on step four, and no settings
        // screen is started.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstRunActivity.class)
                .putExtra(FirstRunActivity.HELP_ONLY_EXTRA, true);
        FirstRunActivity a = Robolectric.buildActivity(FirstRunActivity.class, intent).setup().get();
        assertStep(a, R.string.tutorial_caption_4, R.string.tutorial_step_4);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
