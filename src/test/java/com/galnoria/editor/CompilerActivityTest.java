/*
 * Checks which compile page CompilerActivity loads into its WebView: the project parameter holds
 * the folders between projects and src in the given file path, and is empty when no path is given.
 */
package com.galnoria.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompilerActivityTest {

    /**
     * Starts the activity, takes its WebView as the content view's first child and returns the URL
     * the shadow last recorded as loaded into it.
     */
    private static String loadedUrl(String filePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompilerActivity.class);
        if (filePath != null) intent.putExtra(CompilerActivity.FILE_PATH_EXTRA, filePath);
        CompilerActivity a = Robolectric.buildActivity(CompilerActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void opensTheCompilePageOfTheFilesProject() {
        // The two paths differ in mount root and in the case of the dropbox folder, yet both yield
        // the folders under projects up to src, such as /web/site.
        assertEquals("http://203.0.113.10:9201/xp.php?user=compilerusr&project=/demo",
                loadedUrl("/mnt/sdcard/Dropbox/projects/demo/src/index.html"));
        assertEquals("http://203.0.113.10:9201/xp.php?user=compilerusr&project=/web/site",
                loadedUrl("/sdcard/dropbox/projects/web/site/src/main.js"));
        assertEquals("http://203.0.113.10:9201/xp.php?user=compilerusr&project=", loadedUrl(null));
    }
}
