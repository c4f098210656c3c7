package com.galnoria.remotebrowser;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Lists the installed file-system providers once, before any Robolectric sandbox starts, so that sshd-sftp's
 * provider is created with the plain class loader; created inside a sandbox it fails, and with it the copy of the
 * native runtime's files that SQLite needs.
 */
public class FileSystemProvidersListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
