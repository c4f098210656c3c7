/*
 * Opens the licence screen twice, once for each button. It checks that the shown text is the
 * licence followed by the link text, and that agreeing or rejecting finishes the screen with
 * RESULT_OK or RESULT_CANCELED.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceSplashActivityTest {

    @Test
    public void showsLicenceAndReportsTheChoice() {
        // A fresh activity is needed for each choice because either button finishes the activity
        // it is on.
        LicenceSplashActivity agree = Robolectric.setupActivity(LicenceSplashActivity.class);
        String text = ((TextView) agree.findViewById(R.id.LicenceTextView)).getText().toString();
        assertTrue(text.startsWith(agree.getString(R.string.licence_text)));
        // The link text must come after the licence body; any text between them is not checked.
        assertTrue(text.endsWith(agree.getString(R.string.licence_link_txt)));
        agree.findViewById(R.id.btnLicenceAgree).performClick();
        assertTrue(agree.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());

        LicenceSplashActivity reject = Robolectric.setupActivity(LicenceSplashActivity.class);
        reject.findViewById(R.id.btnLicenceReject).performClick();
        assertTrue(reject.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reject).getResultCode());
    }
}
