/*
 * Runs remote file access over SFTP with JSch behind the RemoteFileClient contract. startSession
 * opens a password-authenticated SSH session and an "sftp" channel stored in client. The transfer,
 * directory and listing methods all act on that channel and rethrow SftpException as IOException.
 * checkClient gates the channel: it calls startSession when there is no client and reconnect when
 * the channel has dropped. Connection details (server, user, password) and the serverPath and
 * reconnect state come from the superclass.
 */
package com.galnoria.sync;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class SFTPSynchronizer extends RemoteFileClient {

	/**
	 * Null until startSession opens the channel, and set back to null by endSession and
	 * forceDisconnect; checkClient uses null to decide between starting and reconnecting.
	 */
	protected ChannelSftp client;
	protected Session session;
	// the servers' host keys, remembered at each server's first connection (see startSession)
	public static File knownHostsFile;

	public SFTPSynchronizer(ConnectionErrorHandler errorHandler) {
		super(errorHandler);
	}

	public SFTPSynchronizer(ConnectionErrorHandler errorHandler,
			SessionStore.SessionInfo sessionInfo) {
		super(errorHandler, sessionInfo);
	}

	@Override
	protected void retrieveFile(String remoteFileName,
			BufferedOutputStream outputStream) throws IOException {

		try {

			client.get(remoteFileName, outputStream);

		} catch (SftpException e) {
			
			e.printStackTrace();
			throw new IOException(e.getMessage());

		}
	}

	@Override
	public void storeFile(String remoteFileName, BufferedInputStream buffIn)
			throws IOException {

		try {

			client.put(buffIn, remoteFileName);

		} catch (SftpException e) {
			
			e.printStackTrace();
			throw new IOException(e.getMessage());

		}
	}

	@Override
	public void endSession() {
		// Closes the channel before its session; session itself stays referenced, and serverPath
		// is cleared only when reconnect is false.
		if (client != null) {
			if (client.isConnected()) {
				client.disconnect();
				session.disconnect();
			}
			client = null;
		}

		if (!reconnect)
			serverPath.clear();

	}

	@Override
	public void forceDisconnect() {
		// Unlike endSession, this also drops the session reference and leaves serverPath
		// untouched.
		if (client != null) {
			if (client.isConnected()) {
				client.disconnect();
				session.disconnect();
			}
			client = null;
			session = null;
		}

	}

	@Override
	public boolean startSession() {
		// Clearing state first means a failed attempt leaves client null, so the next checkClient
		// retries startSession.
		session = null;
		client = null;
		serverPath.clear();

		JSch jsch = new JSch();
		final int DEFAULT_SFTP_PORT = 22;
		boolean connected = false;
		try {
			String hostname = getHostname(server);
			int port = getPort(server, DEFAULT_SFTP_PORT);
			// Creates an empty known-hosts file if none exists, so setKnownHosts always has a file
			// to load; an existing file is left as is.
			knownHostsFile.createNewFile();
			jsch.setKnownHosts(knownHostsFile.getPath());
			session = jsch.getSession(user, hostname, port);

			// a server's first host key is taken and remembered; once known, any other key is refused
			String knownHostName = port == DEFAULT_SFTP_PORT ? hostname : "[" + hostname + "]:" + port;
			// A null key type asks for keys of any type; an empty array means this host has never
			// been recorded.
			boolean known = jsch.getHostKeyRepository().getHostKey(knownHostName, null).length > 0;
			session.setConfig("StrictHostKeyChecking", known ? "yes" : "no");
			session.setPassword(password);
			session.connect(DEFAULT_CONNECTION_TIMEOUT);

			client = (ChannelSftp) session.openChannel("sftp");
			client.connect();

			connected = true;
		} catch (JSchException e) {
			// An UnknownHostException cause and a message starting with "timeout" are both
			// reported as an unknown host; "Auth fail" is reported as a failed login.
			String msg = e.getMessage();
			if (e.getCause() instanceof UnknownHostException
					&& errorHandler != null) {
				errorHandler.handleUnknownHost();
			}
			if ("Auth fail".equals(msg)) {
				if (errorHandler != null) {
					errorHandler.handleLoginFailed();
				}
			} else if (msg.startsWith("timeout")) {
				if (errorHandler != null) {
					errorHandler.handleUnknownHost();
				}
			}

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return connected;
	}

	@Override
	public boolean checkClient() {
		boolean sessionOk = false;
		if (client != null) {
			if (!client.isConnected()) {
				sessionOk = reconnect();
			} else {
				sessionOk = true;
			}
		} else {
			sessionOk = startSession();
		}
		return sessionOk;
	}

	@Override
	protected boolean changeWorkingDirectory(String dir) throws IOException {
		try {

			client.cd(dir);
			return true;

		} catch (SftpException e) {
			
			e.printStackTrace();
			throw new IOException(e.getMessage());

		}
	}

	@Override
	protected boolean goToParentDirectory() throws IOException {

		return changeWorkingDirectory("..");

	}

	@Override
	public ArrayList<HashMap<String, String>> listFiles() {

		return listFiles(0);

	}

	// on failure reconnects and retries, giving up after three attempts
	protected ArrayList<HashMap<String, String>> listFiles(int attempt) {

		// Attempts 0, 1 and 2 run; the recursive call with attempt 3 returns null.
		if (attempt >= 3)
			return null;

		if (!checkClient())
			return null;

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		Vector<ChannelSftp.LsEntry> files;

		try {

			// Lists the current remote working directory, which changeWorkingDirectory and
			// goToParentDirectory move.
			files = client.ls(".");

			for (int i = 0; i < files.size(); i++) {

				HashMap<String, String> tmpMap = new HashMap<String, String>();
				ChannelSftp.LsEntry currFile = files.get(i);
				tmpMap.put(FILEMAP_NAME_KEY, currFile.getFilename());
				// The description is the name followed by " (DIR)" for a directory, or by a space
				// and the formatted size for a file.
				tmpMap.put(
						FILEMAP_DESC_KEY,
						currFile.getFilename()
								+ (currFile.getAttrs().isDir() ? " (DIR)"
										: " "
												+ getSizeFormatted(currFile
														.getAttrs().getSize())));
				tmpMap.put(FILEMAP_IS_DIR_KEY,
						String.valueOf(currFile.getAttrs().isDir()));
				tmpMap.put(FILEMAP_IS_DIR_DESC_KEY,
						currFile.getAttrs().isDir() ? "(DIR)" : "");
				tmpMap.put(FILEMAP_SIZE_DESC_KEY,
						getSizeFormatted(currFile.getAttrs().getSize()));
				tmpMap.put(FILEMAP_TIMESTAMP_KEY, currFile.getAttrs()
						.getMtimeString());
				// The raw byte count is stored next to the formatted size.
				tmpMap.put(FILEMAP_SIZE_KEY,
						String.valueOf(currFile.getAttrs().getSize()));
				result.add(tmpMap);

			}

			sortFileMap(result);

			return result;

		} catch (SftpException e) {

			// A listing error counts as a dropped connection: reconnect, then retry with the
			// attempt count raised.
			if (reconnect()) {

				return listFiles(attempt + 1);

			} else
				
				return null;

		}

	}

}
