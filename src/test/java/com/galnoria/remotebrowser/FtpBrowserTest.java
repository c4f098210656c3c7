/*
 * Runs the shared RemoteBrowserScenarios against an in-process MockFtpServer and adds cases for
 * FTP only: disconnecting and the double-back exit, moving to another user's session after a
 * disconnect, skipping unreadable folders and files during a folder download, and a listing that
 * fails. startServer builds a fresh fake Unix file system for each test, with the layout the
 * scenarios expect, and starts the server on a free port. server() and readRemote() expose that
 * port and the server-side file contents to the inherited tests. stopServer ends the server after
 * each test.
 */
package com.galnoria.remotebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The remote browser over FTP, against an in-process FTP server. */
@RunWith(RobolectricTestRunner.class)
public class FtpBrowserTest extends RemoteBrowserScenarios {
    /**
     * Both are rebuilt per test in startServer, and tests add entries or accounts to them while
     * the server is running.
     */
    private FakeFtpServer ftp;
    private UnixFakeFileSystem files;

    @Before
    public void startServer() {
        files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/src"));
        files.add(new FileEntry("/readme.txt", "hello remote"));
        files.add(new FileEntry("/src/Main.java", "class Main {}"));
        ftp = new FakeFtpServer();
        // Port 0 lets the server take any free port. server() reads the real port back once the
        // server has started.
        ftp.setServerControlPort(0);
        // bob's home is "/", so his first listing is the root with readme.txt and src.
        ftp.addUserAccount(new UserAccount("bob", "pw", "/"));
        ftp.setFileSystem(files);
        ftp.start();
    }

    @After
    public void stopServer() {
        ftp.stop();
    }

    @Test
    public void disconnectForgetsTheSessionAndBackTwiceAtTheTopLeaves() throws Exception {
        FTPBrowserActivity browser = browse("ftp", server(), "bob", "pw");
        sortedRootListing(browser);
        // Disconnect leaves the listing and opens the session configuration screen for a result.
        shadowOf(browser).clickMenuItem(MENU_DISCONNECT_ID);
        assertEquals(SessionConfigurationActivity.class.getName(),
                shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A browser started with no extras has no session left after the disconnect, so it also
        // goes to the session configuration. awaitListingEnded keeps its listing from leaking into
        // later steps.
        FTPBrowserActivity again = Robolectric.buildActivity(FTPBrowserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FTPBrowserActivity.class)).setup().get();
        awaitListingEnded();
        assertEquals(SessionConfigurationActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());

        browser = browse("ftp", server(), "bob", "pw");
        sortedRootListing(browser);
        KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
        // The first back at the top only shows a toast and keeps the browser. A second back
        // finishes it with RESULT_OK.
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(browser, state, browser);
        assertEquals("Press back again to go back to galnoria.", ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(browser, new KeyEvent.DispatcherState(), browser);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }

    @Test
    public void afterDisconnectInAFolderAnotherUsersSessionOpensAtItsLoginFolder() throws Exception {
        ActivityController<FTPBrowserActivity> controller = Robolectric.buildActivity(FTPBrowserActivity.class,
                browseIntent("ftp", server(), "bob", "pw")).setup();
        FTPBrowserActivity browser = controller.get();
        sortedRootListing(browser);
        open(browser, "src");
        awaitListing(browser, "Main.java");
        // lee's account and home folder are added while bob's session is still open in /src.
        files.add(new FileEntry("/home/lee/hello.txt", "hi"));
        ftp.addUserAccount(new UserAccount("lee", "pw", "/home/lee"));
        shadowOf(browser).clickMenuItem(MENU_DISCONNECT_ID);
        Intent sessionScreen = shadowOf(browser).getNextStartedActivityForResult().intent;
        // the session screen covers the browser, then hands back lee's session
        controller.pause().stop().restart().start();
        // The result arrives between start and resume, as when the covering screen finishes. The
        // browser must then list hello.txt from lee's login folder /home/lee, not bob's /src.
        shadowOf(browser).receiveResult(sessionScreen, Activity.RESULT_OK, browseIntent("ftp", server(), "lee", "pw"));
        controller.resume();
        awaitListing(browser, "hello.txt");
    }

    @Test
    public void aFolderThatCannotBeEnteredIsSkippedAndAFileThatCannotBeReadIsReported() throws Exception {
        // /locked and /src/secret.txt belong to root, and only their owner has permissions, so bob
        // can neither enter the folder nor read the file.
        DirectoryEntry locked = new DirectoryEntry("/locked");
        locked.setOwner("root");
        locked.setPermissionsFromString("rwx------");
        files.add(locked);
        FileEntry secret = new FileEntry("/src/secret.txt", "not for bob");
        secret.setOwner("root");
        secret.setPermissionsFromString("rw-------");
        files.add(secret);
        FTPBrowserActivity browser = browse("ftp", server(), "bob", "pw");
        // The root now shows three entries: readme.txt, src and locked.
        await(() -> names(browser).size() == 3);
        shadowOf(browser).clickMenuItem(MENU_DOWNLOAD_FOLDER_ID);
        File folder = downloaded(browser);
        assertEquals("class Main {}", read(new File(folder, "src/Main.java")));
        // No file appears under locked, Main.java still downloads, and reading secret.txt raises
        // the connection-problem toast.
        assertFalse(new File(folder, "locked/readme.txt").exists());
        assertTrue(ShadowToast.showedToast("Problem connecting to server"));
    }

    @Test
    public void aListingThatFailsLeavesTheShownRowsInPlace() throws Exception {
        FTPBrowserActivity browser = browse("ftp", server(), "bob", "pw");
        sortedRootListing(browser);
        // With the server stopped, the next listing fails.
        ftp.stop();
        open(browser, "src");
        await(() -> ShadowToast.showedToast("Encountered problem while listing files."));
        // After the failed listing the view and its adapter still agree on the row count.
        assertEquals(browser.getListView().getCount(), browser.getListAdapter().getCount());
    }

    @Override
    protected String connectionType() {
        return "ftp";
    }

    @Override
    protected String server() {
        return "127.0.0.1:" + ftp.getServerControlPort();
    }

    @Override
    protected String readRemote(String path) throws Exception {
        // Reads the entry straight from the fake file system as UTF-8, so the scenarios can check
        // an upload without going through FTP.
        return IOUtils.toString(((FileEntry) files.getEntry(path)).createInputStream(), StandardCharsets.UTF_8);
    }
}
