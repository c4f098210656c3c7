/*
 * Runs the shared remote-browser scenarios over SFTP against an SSH server on 127.0.0.1. The
 * server is started before each test and stopped after it, admits only bob with password pw, and
 * serves a temporary folder holding readme.txt and src/Main.java. The one test of its own restarts
 * the server on the same port with a new host key and expects listing to fail.
 */
package com.galnoria.remotebrowser;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The remote browser over SFTP, against an in-process SSH server with password login. */
@RunWith(RobolectricTestRunner.class)
public class SftpBrowserTest extends RemoteBrowserScenarios {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private SshServer sshd;
    private File root;

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("root");
        new File(root, "src").mkdir();
        Files.write(new File(root, "readme.txt").toPath(), "hello remote".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "src/Main.java").toPath(), "class Main {}".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port; server() reads the chosen one back.
        start(0, "hostkey");
    }

    private void start(int port, String hostKeyFile) throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // The provider generates a key pair on first use and saves it in this file, so another
        // file name gives the server another host key.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp.getRoot(), hostKeyFile).toPath()));
        sshd.setPasswordAuthenticator((user, password, session) -> "bob".equals(user) && "pw".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
    }

    @After
    public void stopServer() throws Exception {
        sshd.stop(true);
    }

    @Test
    public void aServerWhoseHostKeyChangedIsRefused() throws Exception {
        sortedRootListing(browse("sftp", server(), "bob", "pw"));
        // The first browse connected with the original key; reusing the port keeps the address the
        // app knows while the key changes.
        int port = sshd.getPort();
        sshd.stop(true);
        start(port, "otherhostkey");
        FTPBrowserActivity browser = browse("sftp", server(), "bob", "pw");
        await(() -> ShadowToast.showedToast("Encountered problem while listing files."));
        assertTrue(names(browser).isEmpty());
    }

    @Override
    protected String connectionType() {
        return "sftp";
    }

    @Override
    protected String server() {
        return "127.0.0.1:" + sshd.getPort();
    }

    @Override
    protected String readRemote(String path) throws Exception {
        // Reads the server's folder directly, so a scenario can check a remote file without going
        // through SFTP.
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }
}
