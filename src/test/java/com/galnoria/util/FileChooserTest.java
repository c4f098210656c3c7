/*
 * Drives FileChooser under Robolectric, started with a folder path or FILE_HISTORY_SOURCE in
 * DEFAULT_DIRECTORY_EXTRA_IN, reading its rows through the list adapter and picking one by a row
 * click. The tests cover a folder listed flat and sorted, the recent-file history with the
 * position it returns, and the error shown when storage is removed.
 */
package com.galnoria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;

import com.galnoria.editor.FileHistoryHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileChooser start(String source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooser.class)
                .putExtra(FileChooser.DEFAULT_DIRECTORY_EXTRA_IN, source);
        // setup() takes the activity through its start-up lifecycle, so what it lists on opening
        // is in place before items() reads the adapter.
        return Robolectric.buildActivity(FileChooser.class, intent).setup().get();
    }

    private static List<String> items(FileChooser chooser) {
        ListAdapter adapter = chooser.getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
        return names;
    }

    private static Intent pick(FileChooser chooser, int position) {
        // No view is passed and the position doubles as the row id; the pick must finish with
        // RESULT_OK before its result intent is returned.
        chooser.getListView().performItemClick(null, position, position);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        return shadowOf(chooser).getResultIntent();
    }

    @Test
    public void listsFilesUnderAFolderSortedAndReturnsThePick() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tmp.newFolder("sub");
        tmp.newFile("sub/Beta.java");
        tmp.newFile("alpha.py");
        tmp.newFile("Gamma.rb");
        FileChooser chooser = start(tmp.getRoot().getAbsolutePath());
        // Plain String order would put Beta.java and Gamma.rb before alpha.py, since capitals sort
        // first, so this order ignores case; Beta.java from sub is listed by its bare name.
        assertEquals(Arrays.asList("alpha.py", "Beta.java", "Gamma.rb"), items(chooser));
        assertEquals(new File(tmp.getRoot(), "sub/Beta.java").getAbsolutePath(),
                pick(chooser, 1).getStringExtra(FileChooser.PICKED_FILEPATH_EXTRA_OUT));
    }

    @Test
    public void historyListsRecentFilesNewestFirstWithTheirPositions() throws Exception {
        File first = tmp.newFile("First.java");
        File second = tmp.newFile("second.py");
        FileHistoryHandler history = new FileHistoryHandler(RuntimeEnvironment.getApplication());
        history.addRecentFile(first, 3);
        history.addRecentFile(second, 7);
        // Re-adding First.java replaces its entry instead of adding a third and makes it the
        // newest, as the next two lines check.
        history.addRecentFile(first, 11);
        assertEquals(2, history.getRecentFilesNewestFirst().size());
        assertEquals(first.getAbsolutePath(), history.getRecentFilesNewestFirst().getFirst().file.getAbsolutePath());

        FileChooser chooser = start(FileChooser.FILE_HISTORY_SOURCE);
        List<String> items = items(chooser);
        assertEquals(2, items.size());
        // Each history row is the file name followed by its absolute path in parentheses, newest
        // first.
        assertTrue(items.get(0).startsWith("First.java (/"));
        assertTrue(items.get(1).startsWith("second.py (/"));
        Intent result = pick(chooser, 0);
        assertEquals(first.getAbsolutePath(), result.getStringExtra(FileChooser.PICKED_FILEPATH_EXTRA_OUT));
        // The position returned is the last one recorded, 11, not 3.
        assertEquals(11, result.getIntExtra(FileChooser.FILE_POSITION_EXTRA_OUT, -1));
    }

    @Test
    public void showsTheCardErrorWhenStorageIsMissing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        FileChooser chooser = start(tmp.getRoot().getAbsolutePath());
        // With storage removed the message view shows sdcard_error, even though the folder exists.
        assertEquals(chooser.getString(com.galnoria.editor.R.string.sdcard_error),
                ((android.widget.TextView) chooser.findViewById(com.galnoria.editor.R.id.filelister_message)).getText().toString());
    }
}
