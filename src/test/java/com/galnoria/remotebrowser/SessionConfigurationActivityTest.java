/*
 * Checks the session configuration screen in Robolectric: the connection-type spinner, saved
 * credentials filling the form, saving and removing entries through the options menu, clearing the
 * form, and the login button. start builds a fresh activity each time and stores it in a, which
 * the helpers read. A start can ask for a result instead of a browser launch. Saved entries
 * outlive the activity, so a later start sees what an earlier one saved.
 */
package com.galnoria.remotebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.galnoria.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionConfigurationActivityTest {
    /**
     * Ids for the options-menu Save and Remove items.
     */
    private static final int MENU_SAVE_ID = 1, MENU_REMOVE_ID = 2;
    private SessionConfigurationActivity a;

    /**
     * Each call replaces a, so later field() and select() calls act on the newest screen.
     */
    private SessionConfigurationActivity start(String resultType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionConfigurationActivity.class);
        if (resultType != null) intent.putExtra(SessionConfigurationActivity.RESULT_TYPE_EXTRA, resultType);
        a = Robolectric.buildActivity(SessionConfigurationActivity.class, intent).setup().get();
        return a;
    }

    private String field(int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private Spinner spinner(int id) {
        return (Spinner) a.findViewById(id);
    }

    private void select(int spinnerId, int position) {
        spinner(spinnerId).setSelection(position);
        // Idling lets the spinner's selection handling run, and that handling is what fills or
        // changes the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fill(int type, String server, String user, String password) {
        select(R.id.session_connection, type);
        ((EditText) a.findViewById(R.id.session_server)).setText(server);
        ((EditText) a.findViewById(R.id.session_user)).setText(user);
        ((EditText) a.findViewById(R.id.session_password)).setText(password);
    }

    @Test
    public void savedCredentialsFillTheFormAndCanBeClearedAndRemoved() {
        start(null);
        // There are four connection types, and choosing position 3 puts github.com in the server
        // field.
        assertEquals(4, spinner(R.id.session_connection).getCount());
        select(R.id.session_connection, 3);
        assertEquals("github.com", field(R.id.session_server));
        fill(2, "127.0.0.1:2222", "bob", "pw");
        shadowOf(a).clickMenuItem(MENU_SAVE_ID);
        shadowOf(Looper.getMainLooper()).idle();
        // After Save the saved-credentials spinner holds two items, and the new entry is selected
        // under its user@server label.
        assertEquals(2, spinner(R.id.saved_credentials).getCount());
        assertEquals("bob@127.0.0.1:2222", spinner(R.id.saved_credentials).getSelectedItem());

        start(null);
        // On a fresh screen, saved entry 1 fills server, user and password and selects the
        // connection type labelled "galnoria".
        select(R.id.saved_credentials, 1);
        assertEquals("127.0.0.1:2222", field(R.id.session_server));
        assertEquals("bob", field(R.id.session_user));
        assertEquals("pw", field(R.id.session_password));
        assertEquals("galnoria", spinner(R.id.session_connection).getSelectedItem());
        select(R.id.session_connection, 3);
        assertEquals("github.com", field(R.id.session_server));
        // Selecting the entry again restores its saved values after the switch to the GitHub type,
        // so login starts the browser.
        select(R.id.saved_credentials, 0);
        select(R.id.saved_credentials, 1);
        a.findViewById(R.id.btn_session_login).performClick();
        assertEquals(FTPBrowserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.btn_session_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clear empties all three fields and resets the saved-entry spinner to position 0.
        assertEquals("", field(R.id.session_server) + field(R.id.session_user) + field(R.id.session_password));
        assertEquals(0, spinner(R.id.saved_credentials).getSelectedItemPosition());

        select(R.id.saved_credentials, 1);
        shadowOf(a).clickMenuItem(MENU_REMOVE_ID);
        shadowOf(Looper.getMainLooper()).idle();
        // Remove deletes the selected entry, leaving one item.
        assertEquals(1, spinner(R.id.saved_credentials).getCount());
    }

    @Test
    public void connectStartsTheBrowserOnlyForTheSavedEntry() {
        start(null);
        // The form is not saved yet, so login shows the "Configuration changed." toast instead of
        // connecting.
        fill(0, "127.0.0.1:2121", "ann", "secret");
        a.findViewById(R.id.btn_session_login).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Configuration changed."));
        shadowOf(a).clickMenuItem(MENU_SAVE_ID);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the form is saved, login starts FTPBrowserActivity with the form values as extras,
        // type position 0 giving "ftp", and finishes this screen.
        a.findViewById(R.id.btn_session_login).performClick();
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(FTPBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("127.0.0.1:2121", browse.getStringExtra(FTPBrowserActivity.SERVER_EXTRA_IN));
        assertEquals("ann", browse.getStringExtra(FTPBrowserActivity.USER_EXTRA_IN));
        assertEquals("secret", browse.getStringExtra(FTPBrowserActivity.PASSWORD_EXTRA_IN));
        assertEquals("ftp", browse.getStringExtra(FTPBrowserActivity.CONNECTION_TYPE_EXTRA_IN));
        assertTrue(a.isFinishing());

        // With RESULT_TYPE_RESULT, login on a saved entry whose password has changed shows the
        // toast. After the saved password is restored, login returns the session as RESULT_OK data
        // and finishes.
        start(SessionConfigurationActivity.RESULT_TYPE_RESULT);
        select(R.id.saved_credentials, 1);
        ((EditText) a.findViewById(R.id.session_password)).setText("changed");
        a.findViewById(R.id.btn_session_login).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Configuration changed."));
        ((EditText) a.findViewById(R.id.session_password)).setText("secret");
        a.findViewById(R.id.btn_session_login).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("ann", shadowOf(a).getResultIntent().getStringExtra(FTPBrowserActivity.USER_EXTRA_IN));
        assertTrue(a.isFinishing());
    }
}
