/*
 * Checks in Robolectric that the licence counts as valid only after the current version is
 * recorded in the "licence" preferences. Empty preferences fail, and so does some other accepted
 * version. After updateLicenceToCurrent the check passes.
 */
package com.galnoria.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLicenceInfoTest {

    @Test
    public void onlyAnAcceptedCurrentVersionIsValid() {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        SharedPreferences prefs = app.getSharedPreferences("licence", Context.MODE_PRIVATE);
        assertFalse(AppLicenceInfo.isCurrentLicenceValid(prefs, res));
        // A version that is not the current one is written straight under the key the check reads,
        // so the next assertion shows that accepting some other version does not count.
        prefs.edit().putFloat("LicenceAcceptedVersion", 0.5f).commit();
        assertFalse(AppLicenceInfo.isCurrentLicenceValid(prefs, res));
        AppLicenceInfo.updateLicenceToCurrent(prefs, res);
        assertTrue(AppLicenceInfo.isCurrentLicenceValid(prefs, res));
    }
}
