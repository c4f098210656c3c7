/*
 * Exercises the browser's "github" connection against repositories kept as owner/repo folders in a
 * temporary directory, whose path is handed over through the github.repositories.dir system
 * property. A session opens on two virtual folders. My projects lists the signed-in user's own
 * repositories and Following lists other owners' repositories, each named owner/repo. Tests walk
 * this tree with the RemoteBrowserScenarios helpers. They check downloading and saving back, back
 * navigation, reopening a stored location, a file that has vanished, and a user with no
 * repositories.
 */
package com.galnoria.remotebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The remote browser over GitHub, served by the stand-in from a local folder of repositories. */
@RunWith(RobolectricTestRunner.class)
public class GitHubBrowserTest {
    /**
     * Each test gets a fresh folder, so edits and deletions of repository files never carry over.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent folders first, so a nested path such as alice/proj/lib/util.js is written
     * in one call.
     */
    private void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void repositories() throws Exception {
        write("alice/proj/README.md", "# proj");
        write("alice/proj/lib/util.js", "var u = 1;");
        write("carol/tools/run.sh", "echo run");
        write("carol/docs/guide.txt", "read me");
        // The property is set after the files exist and is cleared in clear(), so each test sees
        // only its own folder.
        System.setProperty("github.repositories.dir", tmp.getRoot().getAbsolutePath());
    }

    @After
    public void clear() {
        System.clearProperty("github.repositories.dir");
    }

    @Test
    public void myProjectsListsRepositoriesWhoseFilesDownloadAndUploadBack() throws Exception {
        FTPBrowserActivity browser = RemoteBrowserScenarios.browse("github", "github.com", "alice", "any");
        // The top level lists Following before My projects.
        RemoteBrowserScenarios.awaitListing(browser, "Following", "My projects");
        RemoteBrowserScenarios.open(browser, "My projects");
        RemoteBrowserScenarios.awaitListing(browser, "alice/proj");
        RemoteBrowserScenarios.open(browser, "alice/proj");
        RemoteBrowserScenarios.awaitListing(browser, "lib", "README.md");
        RemoteBrowserScenarios.open(browser, "lib");
        RemoteBrowserScenarios.awaitListing(browser, "util.js");
        RemoteBrowserScenarios.open(browser, "util.js");
        File file = RemoteBrowserScenarios.downloaded(browser);
        assertEquals("var u = 1;", RemoteBrowserScenarios.read(file));

        // The downloaded copy is edited and a credential is stored. The file's URI then goes back
        // through the SAVE intent, and the new text must appear in alice/proj/lib/util.js.
        Files.write(file.toPath(), "var u = 2;".getBytes(StandardCharsets.UTF_8));
        RemoteBrowserScenarios.storeCredentials("github", "github.com", "alice", "any");
        RemoteBrowserScenarios.saveBack(shadowOf(browser).getResultIntent().getData());
        assertEquals("var u = 2;", RemoteBrowserScenarios.read(new File(tmp.getRoot(), "alice/proj/lib/util.js")));
    }

    @Test
    public void followingListsOtherOwnersBackLeavesARepositoryAndADirectoryDownloads() throws Exception {
        FTPBrowserActivity browser = RemoteBrowserScenarios.browse("github", "github.com", "alice", "any");
        RemoteBrowserScenarios.awaitListing(browser, "Following", "My projects");
        RemoteBrowserScenarios.open(browser, "Following");
        // Following holds carol's two repositories, docs before tools. alice's own repository is
        // not among them.
        RemoteBrowserScenarios.awaitListing(browser, "carol/docs", "carol/tools");
        RemoteBrowserScenarios.open(browser, "carol/tools");
        RemoteBrowserScenarios.awaitListing(browser, "run.sh");
        // Back from inside carol/tools returns to the Following list. The title shows the path as
        // user@server/Following/.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(browser, new KeyEvent.DispatcherState(), browser);
        RemoteBrowserScenarios.awaitListing(browser, "carol/docs", "carol/tools");
        assertEquals("alice@github.com/Following/", browser.getTitle().toString());
        RemoteBrowserScenarios.open(browser, "carol/docs");
        RemoteBrowserScenarios.awaitListing(browser, "guide.txt");
        shadowOf(browser).clickMenuItem(RemoteBrowserScenarios.MENU_DOWNLOAD_FOLDER_ID);
        File folder = RemoteBrowserScenarios.downloaded(browser);
        // The local path mirrors the virtual one, ending in alice/Following/carol/docs.
        assertTrue(folder.getPath(), folder.getPath().endsWith("/alice/Following/carol/docs"));
        assertEquals("read me", RemoteBrowserScenarios.read(new File(folder, "guide.txt")));
    }

    @Test
    public void aSessionLeftInARepositoryFolderReopensThere() throws Exception {
        ActivityController<FTPBrowserActivity> walked = Robolectric.buildActivity(FTPBrowserActivity.class,
                RemoteBrowserScenarios.browseIntent("github", "github.com", "alice", "any")).setup();
        RemoteBrowserScenarios.awaitListing(walked.get(), "Following", "My projects");
        RemoteBrowserScenarios.open(walked.get(), "My projects");
        RemoteBrowserScenarios.awaitListing(walked.get(), "alice/proj");
        RemoteBrowserScenarios.open(walked.get(), "alice/proj");
        RemoteBrowserScenarios.awaitListing(walked.get(), "lib", "README.md");
        RemoteBrowserScenarios.open(walked.get(), "lib");
        RemoteBrowserScenarios.awaitListing(walked.get(), "util.js");
        // Only pause and stop are run, so the activity is left in lib, as when the user switches
        // away.
        walked.pause().stop();

        // A browser started without extras reopens the last session at alice/proj/lib.
        FTPBrowserActivity reopened = Robolectric.buildActivity(FTPBrowserActivity.class).setup().get();
        RemoteBrowserScenarios.awaitListing(reopened, "util.js");
        assertEquals("alice@github.com/My projects/alice/proj/lib/", reopened.getTitle().toString());
        RemoteBrowserScenarios.open(reopened, "util.js");
        File file = RemoteBrowserScenarios.downloaded(reopened);
        // The download keeps the whole virtual path, "My projects" included, below the user's
        // folder.
        assertTrue(file.getPath(), file.getPath().endsWith("/alice/My projects/alice/proj/lib/util.js"));

        // Once lib is deleted, the stored location no longer exists, so a new browser falls back
        // to the top-level listing.
        FileUtils.deleteDirectory(new File(tmp.getRoot(), "alice/proj/lib"));
        FTPBrowserActivity gone = Robolectric.buildActivity(FTPBrowserActivity.class).setup().get();
        RemoteBrowserScenarios.awaitListing(gone, "Following", "My projects");
    }

    @Test
    public void aFileGoneFromTheRepositoryIsReportedWhenTapped() throws Exception {
        FTPBrowserActivity browser = RemoteBrowserScenarios.browse("github", "github.com", "alice", "any");
        RemoteBrowserScenarios.awaitListing(browser, "Following", "My projects");
        RemoteBrowserScenarios.open(browser, "My projects");
        RemoteBrowserScenarios.awaitListing(browser, "alice/proj");
        RemoteBrowserScenarios.open(browser, "alice/proj");
        RemoteBrowserScenarios.awaitListing(browser, "lib", "README.md");
        // README.md is deleted after it was listed, so tapping it reports a connection problem
        // instead of downloading.
        assertTrue(new File(tmp.getRoot(), "alice/proj/README.md").delete());
        RemoteBrowserScenarios.open(browser, "README.md");
        RemoteBrowserScenarios.await(() -> ShadowToast.showedToast("Problem connecting to server"));
    }

    @Test
    public void aUserWithoutRepositoriesCannotSignIn() throws Exception {
        // mallory has no repository folder and is rejected with the wrong name/password toast.
        // Once the listing has ended, the session configuration screen opens.
        FTPBrowserActivity browser = RemoteBrowserScenarios.browse("github", "github.com", "mallory", "any");
        RemoteBrowserScenarios.await(() -> ShadowToast.showedToast("Wrong name/password"));
        RemoteBrowserScenarios.awaitListingEnded();
        assertEquals(SessionConfigurationActivity.class.getName(),
                shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
