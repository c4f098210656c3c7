/*
 * Checks the screen that chooses how to run a file. Boolean extras set which of the Ideone, local
 * browser and scripting layer buttons appear, and the tests check what each button starts. start
 * builds the activity from a file path, a language name and the three flags. loadedUrl builds
 * WebViewActivity from the intent it was given and reads the URL its web view loaded. The tests
 * cover the Ideone terms dialog, a choice remembered per file type, HTML and JavaScript in the
 * browser, and launching scripts through the scripting layer with and without an interpreter or
 * the layer itself.
 */
package com.galnoria.editor.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.galnoria.editor.CodeEditorActivity;
import com.galnoria.editor.R;
import com.galnoria.editor.WebViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectRunEnvironmentActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private SelectRunEnvironmentActivity start(File file, String language, boolean ideone, boolean browser, boolean sl4a) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectRunEnvironmentActivity.class)
                .putExtra(SelectRunEnvironmentActivity.INTENT_FILE_PATH, file.getAbsolutePath())
                .putExtra(SelectRunEnvironmentActivity.INTENT_LANGUAGE_MODEL_NAME, language)
                .putExtra(SelectRunEnvironmentActivity.INTENT_IDEOne, ideone)
                .putExtra(SelectRunEnvironmentActivity.INTENT_WEB_BROWSER, browser)
                .putExtra(SelectRunEnvironmentActivity.INTENT_SL4A, sl4a);
        return Robolectric.buildActivity(SelectRunEnvironmentActivity.class, intent).setup().get();
    }

    private static boolean shown(SelectRunEnvironmentActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * This relies on WebViewActivity placing its web view as the first child of its content view.
     */
    private static String loadedUrl(Intent webViewIntent) {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, webViewIntent).setup().get();
        WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void offersTheAllowedMethodsAndIdeoneAsksItsTermsOnceThenOpensTheConsole() throws Exception {
        File java = tmp.newFile("Main.java");
        SelectRunEnvironmentActivity a = start(java, "Java", true, false, false);
        assertTrue(shown(a, R.id.btnIdeone));
        assertTrue(!shown(a, R.id.btnLocalBrowser) && !shown(a, R.id.btnScriptingLayer));
        assertEquals("File: Main.java", ((android.widget.TextView) a.findViewById(R.id.tvFileName)).getText().toString());

        // The first Ideone click shows the terms dialog; rejecting the terms starts nothing.
        a.findViewById(R.id.btnIdeone).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.btnReject).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // The dialog fetched after the first click is used again for the second click. Accepting
        // the terms opens the console with the same file path and language, and the chooser
        // finishes.
        a.findViewById(R.id.btnIdeone).performClick();
        terms.findViewById(R.id.btnAccept).performClick();
        Intent console = shadowOf(a).getNextStartedActivity();
        assertEquals(IdeoneConsoleActivity.class.getName(), console.getComponent().getClassName());
        assertEquals(java.getAbsolutePath(), console.getStringExtra(SelectRunEnvironmentActivity.INTENT_FILE_PATH));
        assertEquals("Java", console.getStringExtra(SelectRunEnvironmentActivity.INTENT_LANGUAGE_MODEL_NAME));
        assertTrue(a.isFinishing());

        // With all three flags set, all buttons show. Since the terms were accepted above, Ideone
        // now opens the console directly without the dialog.
        a = start(java, "Java", true, true, true);
        assertTrue(shown(a, R.id.btnLocalBrowser) && shown(a, R.id.btnScriptingLayer));
        a.findViewById(R.id.btnIdeone).performClick();
        assertEquals(IdeoneConsoleActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rememberedChoiceIsAppliedNextTime() throws Exception {
        File html = tmp.newFile("page.html");
        SelectRunEnvironmentActivity a = start(html, "HTML", true, true, true);
        ((CheckBox) a.findViewById(R.id.chbRememberForFileType)).setChecked(true);
        a.findViewById(R.id.btnLocalBrowser).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A new chooser for the same HTML file starts WebViewActivity at once and finishes without
        // any click.
        SelectRunEnvironmentActivity next = start(html, "HTML", true, true, true);
        Intent web = shadowOf(next).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(next.isFinishing());
        // The stored choice applies only to its own file type, so a Python file gets no automatic
        // launch.
        SelectRunEnvironmentActivity other = start(tmp.newFile("x.py"), "Python", true, true, true);
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void localBrowserShowsHtmlWritesTheJavaScriptPageAndRefusesOthers() throws Exception {
        File html = tmp.newFile("page.html");
        SelectRunEnvironmentActivity a = start(html, "HTML", false, true, false);
        a.findViewById(R.id.btnLocalBrowser).performClick();
        // An HTML file is loaded directly as a file URL.
        assertEquals("file://" + html.getAbsolutePath(), loadedUrl(shadowOf(a).getNextStartedActivity()));

        File js = tmp.newFile("app.js");
        a = start(js, "JavaScript", false, true, false);
        a.findViewById(R.id.btnLocalBrowser).performClick();
        // A JavaScript file first raises a question. The positive button writes a wrapper page
        // next to the script, named after it with the tq_tmp_tst suffix, that loads the script
        // with a script tag.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the button run before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
        File page = new File(tmp.getRoot(), "app.js.tq_tmp_tst");
        String written = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("src=\"app.js\""));
        assertEquals("file://" + page.getAbsolutePath(), loadedUrl(shadowOf(a).getNextStartedActivity()));

        // A second run with the same script starts WebViewActivity without the question being
        // answered again.
        a = start(js, "JavaScript", false, true, false);
        a.findViewById(R.id.btnLocalBrowser).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Other extensions are refused with a toast.
        a = start(tmp.newFile("Main.java"), "Java", false, true, false);
        a.findViewById(R.id.btnLocalBrowser).performClick();
        assertEquals("File extension not supported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scriptingLayerLaunchesScriptsItHasAnInterpreterFor() throws Exception {
        File sh = tmp.newFile("job.sh");
        // A shell script launches through the scripting layer's foreground script action, with its
        // path in an extra, even though its language is Text.
        SelectRunEnvironmentActivity a = start(sh, "Text", false, false, true);
        a.findViewById(R.id.btnScriptingLayer).performClick();
        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals(CodeEditorActivity.ACTION_LAUNCH_FOREGROUND_SCRIPT, launch.getAction());
        assertEquals(CodeEditorActivity.SL4A_SERVICE_LAUNCHER_COMPONENT_NAME, launch.getComponent());
        assertEquals(sh.getAbsolutePath(), launch.getStringExtra(CodeEditorActivity.ASL_SCRIPT_PATH_EXTRA));

        File py = tmp.newFile("job.py");
        a = start(py, "Python", false, false, true);
        a.findViewById(R.id.btnScriptingLayer).performClick();
        // With no interpreter registered for .py, a toast names the extension and nothing starts.
        assertEquals("Could not find SL4A interpreter for your file with extension:.py", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Registering an activity for the interpreter discovery intent with type script/.py makes
        // the package manager report a Python interpreter, after which the launch goes through.
        Intent discover = new Intent(CodeEditorActivity.SL4A_DISCOVER_INTERPRETERS)
                .addCategory(Intent.CATEGORY_LAUNCHER).setType("script/.py");
        ResolveInfo interpreter = new ResolveInfo();
        interpreter.activityInfo = new ActivityInfo();
        interpreter.activityInfo.packageName = "com.googlecode.pythonforandroid";
        interpreter.activityInfo.name = "Interpreter";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(discover, interpreter);
        a = start(py, "Python", false, false, true);
        a.findViewById(R.id.btnScriptingLayer).performClick();
        assertEquals(py.getAbsolutePath(), shadowOf(a).getNextStartedActivity().getStringExtra(CodeEditorActivity.ASL_SCRIPT_PATH_EXTRA));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // the scripting layer is not installed
        a = start(py, "Python", false, false, true);
        a.findViewById(R.id.btnScriptingLayer).performClick();
        // Instead of starting anything, the chooser shows a dialog and stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }
}
