package com.galnoria.remotebrowser;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;

/** The remote browser over FTP, against an in-process FTP server. */
@RunWith(RobolectricTestRunner.class)
public class FtpBrowserTest extends RemoteBrowserScenarios {
    private FakeFtpServer ftp;
    private UnixFakeFileSystem files;

    @Before
    public void startServer() {
        files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/src"));
        files.add(new FileEntry("/readme.txt", "hello remote"));
        files.add(new FileEntry("/src/Main.java", "class Main {}"));
        ftp = new FakeFtpServer();
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("bob", "pw", "/"));
        ftp.setFileSystem(files);
        ftp.start();
    }

    @After
    public void stopServer() {
        ftp.stop();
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
        return IOUtils.toString(((FileEntry) files.getEntry(path)).createInputStream(), StandardCharsets.UTF_8);
    }
}
