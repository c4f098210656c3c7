/*
 * Shared scenarios and helpers for the remote-browser tests. Each subclass supplies a connection
 * type, a host:port and a way to read a remote file, and inherits the four @Test methods here. The
 * static helpers start FTPBrowserActivity with the extras that SessionConfigurationActivity would
 * send, and poll while draining the main looper until a condition holds. They also tap rows by
 * name and read the file URI that a finished browser returns. Download paths are checked against
 * localRoot. Uploads go through a stored credential and the SAVE intent, and readRemote then
 * confirms the copy on the server.
 */
package com.galnoria.remotebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import com.galnoria.remotebrowser.credentials.CredentialStore;
import com.galnoria.sync.RemoteFileClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The remote browser's jobs over one connection type, started by Intents as
 * SessionConfigurationActivity starts it. Subclasses run a real server on 127.0.0.1 whose root
 * holds readme.txt ("hello remote") and src/Main.java ("class Main {}"), user bob, password pw.
 */
public abstract class RemoteBrowserScenarios {
    /**
     * Ids passed to clickMenuItem for the browser's Disconnect and Download folder items.
     */
    protected static final int MENU_DISCONNECT_ID = 2;
    protected static final int MENU_DOWNLOAD_FOLDER_ID = 3;

    protected abstract String connectionType();

    /** host:port of the running server. */
    protected abstract String server();

    protected abstract String readRemote(String path) throws Exception;

    /**
     * Polls up to 300 times, 50 ms apart, so a condition gets roughly 15 seconds. Each round first
     * drains the main looper, so results posted by background work are delivered before the check.
     */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Waits for the listing that the newest browser started to end, so that its result reaches no later test. */
    protected static void awaitListingEnded() throws Exception {
        // The browser shows a dialog while it lists, so a hidden latest dialog means the listing
        // has ended.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    protected static FTPBrowserActivity browse(String type, String server, String user, String password) {
        // setup() runs create, start and resume, which begins the first listing.
        return Robolectric.buildActivity(FTPBrowserActivity.class, browseIntent(type, server, user, password)).setup().get();
    }

    protected static Intent browseIntent(String type, String server, String user, String password) {
        return new Intent(RuntimeEnvironment.getApplication(), FTPBrowserActivity.class)
                .putExtra(FTPBrowserActivity.CONNECTION_TYPE_EXTRA_IN, type)
                .putExtra(FTPBrowserActivity.SERVER_EXTRA_IN, server)
                .putExtra(FTPBrowserActivity.USER_EXTRA_IN, user)
                .putExtra(FTPBrowserActivity.PASSWORD_EXTRA_IN, password);
    }

    /** The listed names, "." and ".." left out. */
    protected static List<String> names(FTPBrowserActivity browser) {
        ListAdapter adapter = browser.getListAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter rows are HashMaps, and each name is read under FILEMAP_NAME_KEY.
            String name = ((HashMap<?, ?>) adapter.getItem(i)).get(RemoteFileClient.FILEMAP_NAME_KEY).toString();
            if (!name.equals(".") && !name.equals("..")) names.add(name);
        }
        return names;
    }

    protected static void awaitListing(final FTPBrowserActivity browser, final String... expected) throws Exception {
        // The names must match exactly and in order, dot entries excluded; for example "lib",
        // "README.md" fails if README.md comes first.
        await(() -> names(browser).equals(Arrays.asList(expected)));
    }

    protected static void open(FTPBrowserActivity browser, String name) {
        int position = -1;
        ListAdapter adapter = browser.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((HashMap<?, ?>) adapter.getItem(i)).get(RemoteFileClient.FILEMAP_NAME_KEY))) position = i;
        }
        // Clicks by position through the list view, as a tap would, so the browser's item-click
        // handling runs.
        browser.getListView().performItemClick(null, position, position);
    }

    protected static File downloaded(final FTPBrowserActivity browser) throws Exception {
        // A download is reported by finishing with RESULT_OK and a file: URI, whose path is the
        // local file or folder.
        await(browser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Uri data = shadowOf(browser).getResultIntent().getData();
        assertEquals("file", data.getScheme());
        return new File(data.getPath());
    }

    /** Saves a credential entry, as SessionConfigurationActivity's Save does, for the SAVE intent's upload. */
    protected static void storeCredentials(String type, String server, String user, String password) {
        HashMap<String, String> saved = new HashMap<String, String>();
        saved.put(CredentialStore.CREDENTIALS_KEY_SERVER, server);
        saved.put(CredentialStore.CREDENTIALS_KEY_USER, user);
        saved.put(CredentialStore.CREDENTIALS_KEY_PASSWORD, password);
        saved.put(CredentialStore.CREDENTIALS_KEY_CONNECTION_TYPE, type);
        saved.put(CredentialStore.CREDENTIALS_KEY_DESCRIPTION, user + "@" + server);
        new CredentialStore(RuntimeEnvironment.getApplication()).store(saved);
    }

    /** Starts the browser with the SAVE intent for a downloaded file and waits for the upload to end. */
    protected static void saveBack(Uri file) throws Exception {
        // The SAVE intent carries the file's URI as its data. The uploader finishes once the
        // upload is over, so waiting for isFinishing waits for the upload.
        Intent save = new Intent(FTPBrowserActivity.SAVE_INTENT, file, RuntimeEnvironment.getApplication(), FTPBrowserActivity.class);
        final FTPBrowserActivity uploader = Robolectric.buildActivity(FTPBrowserActivity.class, save).setup().get();
        await(uploader::isFinishing);
    }

    protected static String read(File file) throws Exception {
        // Decodes as UTF-8, the same charset the tests use to write files.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Where downloads of this connection go, below external storage. */
    protected String localRoot(String user) {
        return "/galnoria/dwnld/ftp/" + server().replace(":", "$$") + "/" + user;
    }

    protected void sortedRootListing(FTPBrowserActivity browser) throws Exception {
        // Waits for two rows and then sorts the copy that names() returns, so the check does not
        // depend on the order the server lists them in.
        await(() -> names(browser).size() == 2);
        List<String> names = names(browser);
        java.util.Collections.sort(names);
        assertEquals(Arrays.asList("readme.txt", "src"), names);
    }

    @Test
    public void listsEntersGoesBackUpAndDownloadsAFile() throws Exception {
        FTPBrowserActivity browser = browse(connectionType(), server(), "bob", "pw");
        sortedRootListing(browser);
        open(browser, "src");
        awaitListing(browser, "Main.java");
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        // Back from src returns to the root listing and does not leave the browser.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(browser, state, browser);
        sortedRootListing(browser);

        open(browser, "readme.txt");
        File file = downloaded(browser);
        assertTrue(file.getPath(), file.getPath().endsWith(localRoot("bob") + "/readme.txt"));
        assertEquals("hello remote", read(file));
        // Each download is also copied under /galnoria/backup/ with the same relative path.
        assertEquals("hello remote", read(new File(file.getPath().replace("/galnoria/dwnld/", "/galnoria/backup/"))));
    }

    /** A browser left in src, stopped and brought back, as when the user switches away and returns. */
    private FTPBrowserActivity stoppedAndBackInSrc() throws Exception {
        ActivityController<FTPBrowserActivity> controller = Robolectric.buildActivity(FTPBrowserActivity.class,
                browseIntent(connectionType(), server(), "bob", "pw")).setup();
        sortedRootListing(controller.get());
        open(controller.get(), "src");
        awaitListing(controller.get(), "Main.java");
        // The browser goes through a full pause, stop, restart, start and resume, and must still
        // be in src afterwards.
        controller.pause().stop().restart().start().resume();
        return controller.get();
    }

    @Test
    public void aBrowserStoppedInAFolderDownloadsFromThatFolderWhenBack() throws Exception {
        FTPBrowserActivity browser = stoppedAndBackInSrc();
        open(browser, "Main.java");
        File file = downloaded(browser);
        assertTrue(file.getPath(), file.getPath().endsWith(localRoot("bob") + "/src/Main.java"));
        assertEquals("class Main {}", read(file));
        // The file is removed before the second round, which downloads the whole src folder from a
        // browser that is again stopped in src.
        assertTrue(file.delete());

        browser = stoppedAndBackInSrc();
        shadowOf(browser).clickMenuItem(MENU_DOWNLOAD_FOLDER_ID);
        File folder = downloaded(browser);
        assertTrue(folder.getPath(), folder.getPath().endsWith(localRoot("bob") + "/src"));
        assertEquals("class Main {}", read(new File(folder, "Main.java")));
    }

    @Test
    public void downloadsADirectoryAndUploadsADownloadedFileBack() throws Exception {
        FTPBrowserActivity browser = browse(connectionType(), server(), "bob", "pw");
        sortedRootListing(browser);
        shadowOf(browser).clickMenuItem(MENU_DOWNLOAD_FOLDER_ID);
        File folder = downloaded(browser);
        // Appending "/" makes the check match the user's root folder itself, so a path ending in
        // bob/src would fail.
        assertTrue(folder.getPath(), (folder.getPath() + "/").endsWith(localRoot("bob") + "/"));
        assertEquals("class Main {}", read(new File(folder, "src/Main.java")));

        // The upload needs a stored credential for this server and user. readRemote then reads
        // /src/Main.java on the server itself.
        storeCredentials(connectionType(), server(), "bob", "pw");
        File local = new File(folder, "src/Main.java");
        Files.write(local.toPath(), "class Main { int changed; }".getBytes(StandardCharsets.UTF_8));
        saveBack(Uri.fromFile(local));
        assertEquals("class Main { int changed; }", readRemote("/src/Main.java"));
    }

    @Test
    public void wrongPasswordAndUnknownHostShowTheirToastAndTheSessionConfiguration() throws Exception {
        FTPBrowserActivity browser = browse(connectionType(), server(), "bob", "wrong");
        await(() -> ShadowToast.showedToast("Wrong name/password"));
        awaitListingEnded();
        assertEquals(SessionConfigurationActivity.class.getName(),
                shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Keeps the live port but replaces the host with a name in the reserved .invalid domain,
        // which never resolves, so the Unknown host toast appears.
        browser = browse(connectionType(), "nosuchhost.invalid:" + server().split(":")[1], "bob", "pw");
        await(() -> ShadowToast.showedToast("Unknown host"));
        awaitListingEnded();
        assertEquals(SessionConfigurationActivity.class.getName(),
                shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The failed connection leaves the list empty.
        assertTrue(names(browser).isEmpty());
    }
}
