/*
 * Runs the editor end to end as a manual check rather than an assertion test. It opens the chosen
 * file through a view intent and completes the licence exchange that the editor starts first. It
 * then prints the text, each span classified by color, and whether each main pane is visible. The
 * licence result must be delivered and the main looper idled before anything is read.
 */
package com.galnoria.editor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import com.galnoria.editor.colorschemes.ColorScheme;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the editor as Android would on the file given by -Dopen, presses Agree on the licence
 * screen and prints what the editor then shows. Left out of the default test run:
 * mvn -q test -Dtest=EditorLauncher -Dopen=/path/File.java
 */
@RunWith(RobolectricTestRunner.class)
public class EditorLauncher {

    @Test
    public void launch() {
        // Without -Dopen it opens Hello.java, resolved against the working directory.
        File file = new File(System.getProperty("open", "Hello.java")).getAbsoluteFile();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(), CodeEditorActivity.class);
        CodeEditorActivity editorScreen = Robolectric.buildActivity(CodeEditorActivity.class, view).setup().get();

        // On start the editor first asks for the licence screen for a result, and that intent is
        // used to build the licence activity.
        Intent licence = shadowOf(editorScreen).getNextStartedActivityForResult().intent;
        LicenceSplashActivity licenceScreen = Robolectric.buildActivity(LicenceSplashActivity.class, licence).setup().get();
        licenceScreen.findViewById(R.id.btnLicenceAgree).performClick();
        // Hands the licence screen's result back to the editor, as the platform would after Agree,
        // then idles so the editor's posted work runs.
        shadowOf(editorScreen).receiveResult(licence, shadowOf(licenceScreen).getResultCode(), shadowOf(licenceScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        EditText editor = (EditText) editorScreen.findViewById(R.id.CodeEditArea);
        Spannable text = editor.getText();
        System.out.println("== " + file + " (" + text.length() + " chars)");
        System.out.println(text);
        System.out.println("== highlighted");
        // A new default scheme serves only as a color key: spans are classified by color value
        // rather than by identity, and any color outside the four prints as other.
        ColorScheme scheme = new ColorScheme();
        for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
            CharacterStyle style = span.getUnderlying();
            int color = style instanceof ForegroundColorSpan ? ((ForegroundColorSpan) style).getForegroundColor()
                    : style instanceof BackgroundColorSpan ? ((BackgroundColorSpan) style).getBackgroundColor() : 0;
            // keywordSpan needs a cast to read its color, unlike the other three.
            String kind = color == ((ForegroundColorSpan) scheme.keywordSpan).getForegroundColor() ? "keyword"
                    : color == scheme.commentSpan.getForegroundColor() ? "comment"
                    : color == scheme.stringSpan.getForegroundColor() ? "string"
                    : color == scheme.attributeSpan.getForegroundColor() ? "attribute" : "other";
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            // Newlines in the span text are escaped so each span prints on one line.
            System.out.println(kind + " " + start + "-" + end + " " + text.subSequence(start, end).toString().replace("\n", "\\n"));
        }
        System.out.println("== panes");
        int[] panes = { R.id.MainButtonPane, R.id.EditorCenterPane, R.id.SearchTab, R.id.SearchResultsView,
                R.id.SecondaryViewPane, R.id.CodeSuggestionsPane };
        for (int pane : panes) {
            boolean shown = editorScreen.findViewById(pane).getVisibility() == View.VISIBLE;
            System.out.println(editorScreen.getResources().getResourceEntryName(pane) + (shown ? " shown" : " hidden"));
        }
    }
}
