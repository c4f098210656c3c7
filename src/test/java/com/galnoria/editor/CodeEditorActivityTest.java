/*
 * Drives CodeEditorActivity under Robolectric the way a user would. Each test writes sample files
 * into a TemporaryFolder, opens one through a VIEW intent and accepts the licence screen that
 * starts first, then presses buttons, menu items and keys or feeds back activity results. The
 * checks read the EditText's text, selection and colour spans, shown toasts, started intents and
 * files on disk. Work the activity posts to the main looper only runs after idle(), so each action
 * is followed by it before asserting.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnoria.editor.colorschemes.ColorScheme;
import com.galnoria.editor.components.SearchResultsNavigation;
import com.galnoria.global.Constants;
import com.galnoria.licensing.AppLicenceInfo;
import com.galnoria.util.FileChooser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor jobs J1-J8, through CodeEditorActivity's own buttons, menu, keys and results. */
@RunWith(RobolectricTestRunner.class)
public class CodeEditorActivityTest {
    private static final int MENU_LOAD_ID = 1, MENU_SAVE_ID = 2;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;
    private File javaFile;
    private CodeEditorActivity activity;
    private EditText editor;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // "alpha" appears twice, once as a field and once in the comment, which the search tests
        // count on; "class" and the comment give the highlighting test its keyword and comment
        // colours.
        javaFile = write("Hello.java", "public class Hello {\n\tint alpha;\n\t// alpha again\n}\n");
    }

    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI updates are done before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CodeEditorActivity launch(File file) {
        // Builds an explicit intent to the activity carrying a file URI, as a file manager would
        // send it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, CodeEditorActivity.class);
        activity = Robolectric.buildActivity(CodeEditorActivity.class, intent).setup().get();
        editor = (EditText) activity.findViewById(R.id.CodeEditArea);
        return activity;
    }

    /** Starts the editor on a file and agrees to the licence it asks for first. */
    private CodeEditorActivity open(File file) {
        launch(file);
        // The first activity started for a result must be the licence screen. Once the licence has
        // been accepted there is none, and .intent would throw, so open works only once per test.
        Intent licence = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LicenceSplashActivity.class.getName(), licence.getComponent().getClassName());
        // RESULT_OK stands for agreeing; the idle lets the activity load the file afterwards.
        shadowOf(activity).receiveResult(licence, Activity.RESULT_OK, null);
        idle();
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void pressBack() {
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        // Down and up go through one DispatcherState, so they count as one tracked press of Back,
        // as a real key would.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        idle();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Spans of the found-text background over [from, to). */
    private int foundSpans(int from, int to) {
        int color = ((BackgroundColorSpan) new ColorScheme().foundTextSpan).getBackgroundColor();
        int count = 0;
        for (CharacterStyle span : editor.getText().getSpans(from, to, CharacterStyle.class)) {
            // getUnderlying() is checked, so a style wrapped by another CharacterStyle still
            // counts.
            if (span.getUnderlying() instanceof BackgroundColorSpan
                    && ((BackgroundColorSpan) span.getUnderlying()).getBackgroundColor() == color) count++;
        }
        return count;
    }

    private String selected() {
        // Returns the text from selection start to end; in view mode the editor widens a caret to
        // the word around it, and the tests read that result through this.
        return editor.getText().subSequence(editor.getSelectionStart(), editor.getSelectionEnd()).toString();
    }

    @Test
    public void licenceRejectClosesAndAgreeOpensTheFile() {
        // Uses launch rather than open, because the licence request is answered by hand here;
        // until it is answered the editor stays empty.
        launch(javaFile);
        Intent licence = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("", editor.getText().toString());
        shadowOf(activity).receiveResult(licence, Activity.RESULT_CANCELED, null);
        // Cancelling the licence finishes the activity.
        assertTrue(activity.isFinishing());

        open(javaFile);
        assertTrue(editor.getText().toString().startsWith("public class Hello"));
        // The acceptance is kept in the default shared preferences, so a later launch in the same
        // test starts no licence screen and loads the file at once.
        assertTrue(AppLicenceInfo.isCurrentLicenceValid(PreferenceManager.getDefaultSharedPreferences(app), app.getResources()));
        launch(javaFile);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(editor.getText().toString().startsWith("public class Hello"));
    }

    @Test
    public void viewIntentOpensTheFileHighlightedAndRemembersIt() {
        open(javaFile);
        String text = editor.getText().toString();
        ColorScheme scheme = new ColorScheme();
        int keywordColor = ((ForegroundColorSpan) scheme.keywordSpan).getForegroundColor();
        // "class" is 5 characters and "// alpha again" is 14, and a single span must cover each
        // whole word with the colour.
        assertTrue(hasColor(text.indexOf("class"), 5, keywordColor));
        int commentColor = scheme.commentSpan.getForegroundColor();
        assertTrue(hasColor(text.indexOf("// alpha"), 14, commentColor));
        assertFalse(hasColor(text.indexOf("Hello"), 5, keywordColor));
        // Opening also puts the file at the head of the recent-files history.
        assertEquals(javaFile.getAbsolutePath(),
                new FileHistoryHandler(app).getRecentFilesNewestFirst().getFirst().file.getAbsolutePath());
    }

    private boolean hasColor(int from, int length, int color) {
        for (CharacterStyle span : editor.getText().getSpans(from, from + length, CharacterStyle.class)) {
            CharacterStyle style = span.getUnderlying();
            // The span must cover all of [from, from + length); for "class" at offset 7, a span
            // must start at or before 7 and end at or after 12.
            if (style instanceof ForegroundColorSpan && editor.getText().getSpanStart(span) <= from
                    && editor.getText().getSpanEnd(span) >= from + length
                    && ((ForegroundColorSpan) style).getForegroundColor() == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loadTakesThePickerResultWithOnlyItsLanguagesHighlighting() throws IOException {
        open(javaFile);
        File py = write("other.py", "import this\n");
        shadowOf(activity).clickMenuItem(MENU_LOAD_ID);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The load item first asks an external picker by its PICK_FILE action, pointed at the
        // folder of the open file.
        assertEquals("org.openintents.action.PICK_FILE", pick.getAction());
        assertEquals(Uri.fromFile(tmp.getRoot()), pick.getData());
        // The picker answers with the chosen file's URI in the data field.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(py)));
        idle();
        assertEquals("import this\n", editor.getText().toString());
        int keywordColor = ((ForegroundColorSpan) new ColorScheme().keywordSpan).getForegroundColor();
        // "import" spans offsets 0 to 6 and is coloured, because the highlighting now follows the
        // newly loaded .py file.
        assertTrue(hasColor(0, 6, keywordColor));
        assertFalse(hasColor(7, 4, keywordColor)); // a Java keyword, not a Python one
    }

    @Test
    public void loadFallsBackToTheInternalChooser() throws IOException {
        open(javaFile);
        File py = write("other.py", "x = 1\n");
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the picker launch fails and the activity falls back to its
        // own FileChooser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(MENU_LOAD_ID);
        assertEquals("Could not find file picker. Please install OI File Manager application from market.",
                ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooser.class.getName(), chooser.getComponent().getClassName());
        // The chooser gets the current file's folder as its starting directory and answers with a
        // path extra instead of a URI.
        assertEquals(tmp.getRoot().getAbsolutePath(), chooser.getStringExtra(FileChooser.DEFAULT_DIRECTORY_EXTRA_IN));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(FileChooser.PICKED_FILEPATH_EXTRA_OUT, py.getAbsolutePath()));
        idle();
        assertEquals("x = 1\n", editor.getText().toString());
    }

    @Test
    public void saveWritesTheFileAndTheAutosave() throws IOException {
        open(javaFile);
        editor.getText().insert(0, "// saved\n");
        shadowOf(activity).clickMenuItem(MENU_SAVE_ID);
        String expected = editor.getText().toString();
        assertTrue(expected.startsWith("// saved\npublic class"));
        assertEquals(expected, new String(Files.readAllBytes(javaFile.toPath()), StandardCharsets.UTF_8));
        // Saving also writes the same text to autosave.tmp in the app's home directory.
        File autosave = new File(Constants.GALNORIA_HOME_DIR + "autosave.tmp");
        assertEquals(expected, new String(Files.readAllBytes(autosave.toPath()), StandardCharsets.UTF_8));

        // The folder can be deleted only because Hello.java was its sole file; with both gone the
        // next save cannot write and reports the failure in a toast.
        assertTrue(javaFile.delete() && tmp.getRoot().delete());
        shadowOf(activity).clickMenuItem(MENU_SAVE_ID);
        assertEquals("Cannot save file:" + javaFile.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickThatCannotBeReadIsReportedAndTheOpenFileStays() throws IOException {
        open(javaFile);
        String text = editor.getText().toString();
        File folder = tmp.newFolder("picked");
        shadowOf(activity).clickMenuItem(MENU_LOAD_ID);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        idle();
        assertEquals("Cannot open file:" + folder.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(text, editor.getText().toString());
        // Saving afterwards still writes to the first file, so a failed load also leaves the open
        // file's path in place.
        shadowOf(activity).clickMenuItem(MENU_SAVE_ID);
        assertEquals(text, new String(Files.readAllBytes(javaFile.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void editAndViewModesEnterAndSuggestions() throws IOException {
        // Tab-indented Python with an unfinished "whi" for the suggestion step.
        open(write("s.py", "def f():\n\tif x:\n\t\twhi\n"));
        String text = editor.getText().toString();
        // In view mode a caret is widened to the word around it: offset 0 selects "def", and one
        // character into "if" selects "if".
        editor.setSelection(0);
        assertEquals("def", selected());
        // a cancelled touch with no press before it, as after a long press, is taken quietly
        activity.findViewById(R.id.EditorScroller).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        editor.setSelection(text.indexOf("if") + 1);
        assertEquals("if", selected());

        // Edit mode shows the soft keyboard and leaves the caret where it is set, without widening
        // it.
        click(R.id.btnEdit);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        int caret = text.indexOf("if x:") + 5;
        editor.setSelection(caret);
        assertEquals(caret, editor.getSelectionEnd());
        // Enter after "if x:" inserts a newline and copies the line's one leading tab, giving
        // "\t\n" before "\t\twhi".
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("def f():\n\tif x:\n\t\n\t\twhi\n", editor.getText().toString());

        editor.setSelection(editor.getText().toString().indexOf("whi") + 3);
        idle();
        // The space key here opens the suggestion pane instead of typing, as the final text
        // without a space shows; the pane holds two children, the second being "while".
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertTrue(visible(R.id.CodeSuggestionsPane));
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.CodeSuggestionsContainer);
        assertEquals(2, container.getChildCount());
        TextView choice = (TextView) container.getChildAt(1);
        assertEquals("while", choice.getText().toString());
        // Picking the suggestion replaces the typed prefix "whi" with "while" and hides the pane.
        choice.performClick();
        assertFalse(visible(R.id.CodeSuggestionsPane));
        assertEquals("def f():\n\tif x:\n\t\n\t\twhile\n", editor.getText().toString());
    }

    @Test
    public void searchTabFindsNextAllClearsAndCloses() {
        open(javaFile);
        String text = editor.getText().toString();
        click(R.id.btnSearch);
        assertTrue(visible(R.id.SearchTab));
        EditText search = (EditText) activity.findViewById(R.id.SearchText);

        // Typing into the search field searches at once: the first "alpha" is selected, marked
        // with one found-text span and listed as one result in the strip.
        search.setText("alpha");
        int first = text.indexOf("alpha");
        assertEquals(first, editor.getSelectionStart());
        assertEquals(1, foundSpans(first, first + 5));
        SearchResultsNavigation strip = (SearchResultsNavigation) activity.findViewById(R.id.SearchResultsView);
        assertTrue(strip.getVisibility() == View.VISIBLE);
        assertEquals(1, strip.getSearchResults().size());

        // Find next moves to the second "alpha", in the comment; find all then lists and marks
        // both.
        click(R.id.btnFindNext);
        assertEquals(text.indexOf("alpha", first + 1), editor.getSelectionStart());
        click(R.id.btnFindAll);
        assertEquals(2, strip.getSearchResults().size());
        assertEquals(2, foundSpans(0, text.length()));

        // A text with no match is reported in a toast.
        search.setText("nothing here");
        assertEquals("No occurence found", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // Clearing empties the field without another toast and removes all found-text spans.
        click(R.id.btnClearSearch);
        assertEquals("", search.getText().toString());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(0, foundSpans(0, text.length()));
        click(R.id.btnCloseSearch);
        assertFalse(visible(R.id.SearchTab));
    }

    @Test
    public void secondaryPaneWalksTheSelectionHistoryAndBackClosesPanesFirst() {
        open(javaFile);
        String text = editor.getText().toString();
        // Two view-mode selections, "class" then "alpha", become the history that Go back and Go
        // forward walk.
        editor.setSelection(text.indexOf("class") + 2);
        editor.setSelection(text.indexOf("alpha") + 1);
        assertEquals("alpha", selected());
        click(R.id.btnView);
        assertTrue(visible(R.id.SecondaryViewPane));
        click(R.id.btnGoBack);
        assertEquals("class", selected());
        click(R.id.btnGoForward);
        assertEquals("alpha", selected());
        // Find current word searches for the selected "alpha", giving both matches.
        click(R.id.btnFindCurrentWord);
        assertTrue(visible(R.id.SearchResultsView));
        assertEquals(2, ((SearchResultsNavigation) activity.findViewById(R.id.SearchResultsView)).getSearchResults().size());
        // Home puts the caret at 0, and End goes to the last position.
        click(R.id.btnGoHome);
        assertEquals(0, editor.getSelectionStart());
        click(R.id.btnGoEnd);
        assertTrue(editor.getSelectionEnd() >= editor.length() - 1); // the caret then snaps to the word bounds
        click(R.id.btnEdit);
        // In edit mode, a selection dragged backwards, with start after end, must still search
        // "alpha" and find both.
        editor.setSelection(text.indexOf("alpha") + 5, text.indexOf("alpha")); // dragged backwards
        click(R.id.btnFindCurrentWord);
        assertEquals(2, ((SearchResultsNavigation) activity.findViewById(R.id.SearchResultsView)).getSearchResults().size());
        click(R.id.btnView);
        click(R.id.btnCloseSecondaryViewPane);
        assertFalse(visible(R.id.SecondaryViewPane));

        // With the activity not the task root, Back first closes the secondary pane, then the
        // search tab, and only the third press finishes the activity.
        shadowOf(activity).setIsTaskRoot(false);
        click(R.id.btnView);
        pressBack();
        assertFalse(visible(R.id.SecondaryViewPane));
        click(R.id.btnSearch);
        pressBack();
        assertFalse(visible(R.id.SearchTab));
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void contextMenu(String title) {
        // Opens the editor's context menu and clicks the list item whose title matches; if none
        // matches, nothing is clicked and the test goes on.
        editor.showContextMenu();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) items.performItemClick(null, i, i);
        }
        idle();
    }

    @Test
    public void contextMenuCopiesCutsPastesAndSearchesTheSelection() {
        open(javaFile);
        String text = editor.getText().toString();
        editor.requestFocus(); // as ScrollTouchOverlay does on the press
        editor.setSelection(text.indexOf("alpha") + 1);
        assertEquals("alpha", selected());
        contextMenu("Copy");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The web-search item starts ACTION_WEB_SEARCH with the selection as its query.
        contextMenu("Google selection");
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("alpha", search.getStringExtra(SearchManager.QUERY));

        // Cut takes the first "alpha", the field name, out of the text; Paste puts it back at the
        // caret, restoring the file.
        contextMenu("Cut");
        assertEquals(text.replaceFirst("alpha", ""), editor.getText().toString());
        contextMenu("Paste");
        assertEquals(text, editor.getText().toString());
    }

    @Test
    public void recentFilesPickIsLoaded() throws IOException {
        File older = write("older.rb", "puts 1\n");
        // A file is put in the history before opening, so the recent-files chooser has an entry to
        // return.
        new FileHistoryHandler(app).addRecentFile(older, 0);
        open(javaFile);
        click(R.id.btnProject);
        Intent recent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileChooser.class.getName(), recent.getComponent().getClassName());
        assertEquals(FileChooser.FILE_HISTORY_SOURCE, recent.getStringExtra(FileChooser.DEFAULT_DIRECTORY_EXTRA_IN));
        shadowOf(activity).receiveResult(recent, Activity.RESULT_OK,
                new Intent().putExtra(FileChooser.PICKED_FILEPATH_EXTRA_OUT, older.getAbsolutePath()));
        idle();
        assertEquals("puts 1\n", editor.getText().toString());
        assertNotNull(editor.getLayout());
    }
}
