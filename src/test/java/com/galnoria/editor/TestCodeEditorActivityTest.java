/*
 * Opens the editor activity on a sample Java file at a fixed path, then picks, saves and reloads
 * other files through its menu, checking both the text and the keyword colouring. keywordAt looks
 * for a foreground-colour span at the first occurrence of a word, in the colour of the default
 * scheme's keyword span. The sample file is created only when missing, and removed afterwards only
 * in that case.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.galnoria.editor.colorschemes.ColorScheme;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestCodeEditorActivityTest {
    private static final File SAMPLE = new File("/sdcard/code/CodeEditor.java");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Records whether this test created the sample, so removeSample leaves alone a file it found
     * already there.
     */
    private boolean madeSample;

    @After
    public void removeSample() {
        if (madeSample) SAMPLE.delete();
    }

    private static void write(File file, String text) throws IOException {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /**
     * Only the first occurrence of the word is checked. The spans are CharacterStyle wrappers, so
     * getUnderlying is unwrapped before the colour is compared, and a span counts only if it
     * starts exactly at the word.
     */
    private static boolean keywordAt(EditText editor, String word) {
        int at = editor.getText().toString().indexOf(word);
        int color = ((ForegroundColorSpan) new ColorScheme().keywordSpan).getForegroundColor();
        Spannable text = editor.getText();
        for (CharacterStyle span : text.getSpans(at, at + word.length(), CharacterStyle.class)) {
            if (span.getUnderlying() instanceof ForegroundColorSpan && text.getSpanStart(span) == at
                    && ((ForegroundColorSpan) span.getUnderlying()).getForegroundColor() == color) return true;
        }
        return false;
    }

    @Test
    public void opensTheSampleAsJavaThenLoadsAndSavesAPickedFile() throws IOException {
        if (!SAMPLE.exists()) {
            SAMPLE.getParentFile().mkdirs();
            write(SAMPLE, "public class CodeEditor {\n}\n");
            madeSample = true;
        }
        TestCodeEditorActivity activity = Robolectric.setupActivity(TestCodeEditorActivity.class);
        EditText editor = (EditText) activity.findViewById(R.id.EditText01);
        // Both sides are trimmed, so trailing newlines in the file or the editor do not affect the
        // comparison.
        assertEquals(new String(Files.readAllBytes(SAMPLE.toPath()), StandardCharsets.UTF_8).trim(), editor.getText().toString().trim());
        assertTrue(keywordAt(editor, "class"));

        File picked = tmp.newFile("Picked.java");
        write(picked, "static int x;\n");
        // Menu item 1 asks an external file picker for a file; the test then delivers the result
        // by hand with the temporary file's URI.
        shadowOf(activity).clickMenuItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("org.openintents.action.PICK_FILE", pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("static int x;\n", editor.getText().toString());
        assertTrue(keywordAt(editor, "static"));

        editor.getText().append("int y;\n");
        // Menu item 2 writes the edited text back to the last picked file.
        shadowOf(activity).clickMenuItem(2);
        assertEquals("static int x;\nint y;\n", new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));

        // Picking an empty file empties the editor.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tmp.newFile("Empty.java"))));
        assertEquals("", editor.getText().toString());
    }
}
