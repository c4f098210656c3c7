/*
 * Drives FileBrowserActivity over a temporary folder tree under Robolectric, reading the list
 * adapter and the breadcrumb buttons to see what it shows. Helpers click rows and run context-menu
 * actions, and each idles the main looper so posted work finishes before the next check. The tests
 * cover browsing and picking a file and the result intent it returns, naming a new file, and
 * rename and remove with their failures. They also cover a remove dialog that survives recreation,
 * the default folder, making a folder and the back key.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private ActivityController<FileBrowserActivity> controller;
    private FileBrowserActivity activity;

    @Before
    public void setUp() throws Exception {
        // Folders and files are created out of name order so the listing test shows sorting rather
        // than creation order; a holds one file so that removing it later is refused.
        root = tmp.getRoot();
        new File(root, "b").mkdir();
        new File(root, "a").mkdir();
        new File(root, "a/inner.txt").createNewFile();
        new File(root, "z.txt").createNewFile();
        new File(root, "c.txt").createNewFile();
        // The folder to open is passed as the intent's file Uri.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FileBrowserActivity.class)
                .setData(Uri.fromFile(root));
        controller = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup();
        activity = controller.get();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lvFileBrowserListingItems);
    }

    private List<String> items() {
        ListAdapter adapter = list().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
        return names;
    }

    private List<String> crumbs() {
        LinearLayout path = (LinearLayout) activity.findViewById(R.id.llFileBrowserPathItems);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < path.getChildCount(); i++) names.add(((Button) path.getChildAt(i)).getText().toString());
        return names;
    }

    /**
     * Clicks a row by position with no view, then idles so any work the click posts has run.
     */
    private void click(String name) {
        int pos = items().indexOf(name);
        list().performItemClick(null, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects the row, then long-clicks its view to open the context menu; getChildAt(pos) assumes
     * the row sits at child index pos, which holds for this short list shown from the top. The
     * action id is then passed straight to onContextItemSelected.
     */
    private void contextAction(String name, int itemId) {
        int pos = items().indexOf(name);
        list().setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list().getChildAt(pos).performLongClick());
        activity.onContextItemSelected(new RoboMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsParentFoldersThenFilesAndPicksAFile() {
        // .. comes first, then folders by name, then files by name.
        assertEquals(java.util.Arrays.asList("..", "a", "b", "c.txt", "z.txt"), items());
        List<String> crumbs = crumbs();
        // Breadcrumbs run from / down to the open folder's own name.
        assertEquals("/", crumbs.get(0));
        assertEquals(root.getName(), crumbs.get(crumbs.size() - 1));

        click("a");
        assertEquals(java.util.Arrays.asList("..", "inner.txt"), items());
        assertEquals("a", crumbs().get(crumbs().size() - 1));

        // Picking a file finishes with RESULT_OK and returns its absolute path both as an extra
        // and as a file URI.
        click("inner.txt");
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        String path = new File(root, "a/inner.txt").getAbsolutePath();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(path, result.getStringExtra(FileBrowserActivity.INTENT_SELECTED_FILE));
        assertEquals("file://" + path, result.getDataString());
    }

    @Test
    public void breadcrumbGoesBackToAnEarlierFolder() {
        click("a");
        LinearLayout path = (LinearLayout) activity.findViewById(R.id.llFileBrowserPathItems);
        // The crumb before last is the parent folder, here the root.
        path.getChildAt(path.getChildCount() - 2).performClick();
        assertEquals("..", items().get(0));
        assertTrue(items().contains("z.txt"));
        assertEquals(root.getName(), crumbs().get(crumbs().size() - 1));
    }

    @Test
    public void namesANewFile() {
        ((EditText) activity.findViewById(R.id.etCreateFileName)).setText("New.java");
        activity.findViewById(R.id.btnCreateFile).performClick();
        // Naming a file returns the path it would have in the open folder, with the same extra and
        // file URI as picking one.
        String path = root.getAbsolutePath() + "/New.java";
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(path, result.getStringExtra(FileBrowserActivity.INTENT_SELECTED_FILE));
        assertEquals(Uri.parse("file://" + path), result.getData());
    }

    @Test
    public void renamesAndRemovesAndReportsFailures() {
        contextAction("c.txt", R.id.mitRename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.tbNewName)).setText("d.txt");
        rename.findViewById(R.id.btnOK).performClick();
        assertTrue(new File(root, "d.txt").exists());
        assertFalse(new File(root, "c.txt").exists());
        assertTrue(items().contains("d.txt"));

        // The dialog found on the first rename is filled in again, so the test expects the
        // activity to show that same dialog once more; renaming into a missing folder fails with a
        // toast.
        contextAction("d.txt", R.id.mitRename);
        ((EditText) rename.findViewById(R.id.tbNewName)).setText("missing/x.txt");
        rename.findViewById(R.id.btnOK).performClick();
        assertEquals("Rename failed!", ShadowToast.getTextOfLatestToast());

        contextAction("z.txt", R.id.mitRemove);
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(root, "z.txt").exists());

        // a still holds inner.txt, so removing it is refused and the folder stays.
        contextAction("a", R.id.mitRemove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(root, "a").exists());
        assertEquals("Failed to remove file! Directory is not empty.", ShadowToast.getTextOfLatestToast());

        // The remove dialog is open for d.txt when the activity is recreated, and the rebuilt
        // dialog must still remove that file.
        contextAction("d.txt", R.id.mitRemove);
        activity = controller.recreate().get();
        // the platform makes the open dialog again through onCreateDialog; Robolectric's recreate leaves that out
        AlertDialog restored = (AlertDialog) activity.onCreateDialog(100);
        restored.show();
        restored.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(root, "d.txt").exists());
    }

    @Test
    public void withNoFolderGivenOpensTheDefaultFolder() {
        // With no Uri on the intent the browser opens DEFAULT_OPEN_PATH.
        activity = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        assertEquals("..", items().get(0));
        List<String> crumbs = crumbs();
        assertEquals(new File(FileBrowserActivity.DEFAULT_OPEN_PATH).getName(), crumbs.get(crumbs.size() - 1));
    }

    @Test
    public void menuMakesANewFolder() {
        shadowOf(activity).clickMenuItem(R.id.mitNewFolder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tbNewName)).setText("made");
        dialog.findViewById(R.id.btnOK).performClick();
        assertTrue(new File(root, "made").isDirectory());
        assertTrue(items().contains("made"));
    }

    @Test
    public void backGoesUpThenTwiceQuicklyLeaves() {
        // Marking the activity as not the task root keeps the platform's root-activity back
        // handling out of the way, so leaving shows as isFinishing.
        shadowOf(activity).setIsTaskRoot(false);
        click("a");
        // The first back leaves a for the start folder, and the next press, right after it,
        // finishes the activity.
        pressBack();
        assertTrue(items().contains("z.txt"));
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    // The key reaches the activity as the window hands it on when no view takes it.
    private void pressBack() {
        // One dispatcher state is shared so the down and up events are tracked as a single press,
        // as a window would deliver them.
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
