/*
 * Runs source files through IdeoneConsoleActivity against a local IdeoneServer and checks what the
 * console shows. Before each test the server starts on a free port and the http proxy properties
 * point at it; after each test the properties are cleared and the server stopped. open builds the
 * console from a file path and language name. run types input, presses Run and pumps the main
 * looper until the results panel appears. Other tests cover input taken from a file, cancelling,
 * and languages the console refuses.
 */
package com.galnoria.editor.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnoria.editor.FileBrowserActivity;
import com.galnoria.editor.R;

import ideone.IdeoneServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The console runs files through the Ideone stand-in, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class IdeoneConsoleActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private IdeoneServer ideone;
    private IdeoneConsoleActivity console;

    @Before
    public void startIdeone() throws IOException {
        // Port 0 lets the server take any free port, which getPort reads back for the proxy
        // setting.
        ideone = new IdeoneServer(0);
        ideone.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ideone.getPort()));
    }

    @After
    public void stopIdeone() {
        // Clearing the properties keeps later tests in the same JVM from sending HTTP through a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ideone.stop();
    }

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    private void open(File file, String language) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IdeoneConsoleActivity.class)
                .putExtra(SelectRunEnvironmentActivity.INTENT_FILE_PATH, file.getAbsolutePath())
                .putExtra(SelectRunEnvironmentActivity.INTENT_LANGUAGE_MODEL_NAME, language);
        console = Robolectric.buildActivity(IdeoneConsoleActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) console.findViewById(id)).getText().toString();
    }

    /** Presses Run and lets the console poll until the results show. */
    private void run(String input) throws InterruptedException {
        ((EditText) console.findViewById(R.id.etInputText)).setText(input);
        console.findViewById(R.id.btnRun).performClick();
        // Cancel is enabled while a run is in progress.
        assertTrue(console.findViewById(R.id.btnCancel).isEnabled());
        // Each round sleeps 100 ms of real time so the background request can progress, then runs
        // 200 ms of main-looper time so posted UI updates happen. 150 rounds cap the wait at about
        // 15 seconds of sleep.
        for (int i = 0; i < 150 && console.findViewById(R.id.llRunResults).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The connection status text serves as the failure message, so a timed-out run shows how
        // far the console got.
        assertEquals(text(R.id.tvConnectionStatus), View.VISIBLE, console.findViewById(R.id.llRunResults).getVisibility());
        // Run is enabled again once the results show.
        assertTrue(console.findViewById(R.id.btnRun).isEnabled());
    }

    @Test
    public void runsJavaWithItsInputAndShowsTheOutput() throws Exception {
        open(write("Echo.java", "package demo;\nimport java.util.Scanner;\npublic class Echo {\n"
                + "  public static void main(String[] a) { System.out.println(\"got \" + new Scanner(System.in).nextLine().toUpperCase()); }\n}\n"), "Java");
        assertEquals("File: Echo.java", text(R.id.tvCodeFilename));
        run("hello");
        assertEquals("Success", text(R.id.etRunResult));
        assertEquals("got HELLO", text(R.id.etStdOut));
    }

    @Test
    public void runsPythonAndReportsErrorsAndCompileMessages() throws Exception {
        // stdin holds 2 3 4, so stdout is 9. SystemExit with a message then ends the run as a
        // runtime error whose stderr is done.
        open(write("sum.py", "import sys\nnums = [int(x) for x in sys.stdin.read().split()]\nprint(sum(nums))\nraise SystemExit('done')\n"), "Python");
        run("2 3 4");
        assertEquals("Runtime error", text(R.id.etRunResult));
        assertEquals("9", text(R.id.etStdOut));
        assertEquals("done", text(R.id.etStdErr));

        // int x = ; does not compile, so the result is a compilation error and the compiler text
        // appears in its own field.
        open(write("Broken.java", "class Broken { void f() { int x = ; } }\n"), "Java");
        run("");
        assertEquals("Compilation error", text(R.id.etRunResult));
        assertTrue(text(R.id.etCompilationInfo), text(R.id.etCompilationInfo).contains("error"));
    }

    @Test
    public void inputFromAChosenFileIsCutAt300Characters() throws Exception {
        open(write("a.py", "print(1)\n"), "Python");
        StringBuilder longInput = new StringBuilder();
        // Builds 700 letters cycling from a to z, longer than the 300-character limit.
        for (int i = 0; i < 700; i++) longInput.append((char) ('a' + i % 26));
        File input = write("input.txt", longInput.toString());
        console.findViewById(R.id.btnChooseInputFile).performClick();
        Intent browse = shadowOf(console).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        // The file browser's result carries the chosen path in an extra, not as intent data.
        shadowOf(console).receiveResult(browse, Activity.RESULT_OK,
                new Intent().putExtra(FileBrowserActivity.INTENT_SELECTED_FILE, input.getAbsolutePath()));
        // Only the first 300 characters are kept, and a toast tells the user so.
        assertEquals(longInput.substring(0, 300), text(R.id.etInputText));
        assertEquals("Truncating. Max 300 chars.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsARunAndUnsupportedLanguagesAreRefused() throws Exception {
        // The script sleeps 3 seconds, so Cancel is pressed while the run is still going.
        open(write("slow.py", "import time\ntime.sleep(3)\n"), "Python");
        console.findViewById(R.id.btnRun).performClick();
        console.findViewById(R.id.btnCancel).performClick();
        assertEquals("Cancelled.", text(R.id.tvConnectionStatus));
        assertTrue(console.findViewById(R.id.btnRun).isEnabled());

        // Text and HTML files get different refusals; HTML is pointed to the local browser.
        open(write("notes.txt", "text"), "Text");
        console.findViewById(R.id.btnRun).performClick();
        assertEquals("Programming language not supported.", ShadowToast.getTextOfLatestToast());
        open(write("page.html", "<p>hi</p>"), "HTML");
        console.findViewById(R.id.btnRun).performClick();
        assertEquals("Use local browser option for html.", ShadowToast.getTextOfLatestToast());
    }
}
