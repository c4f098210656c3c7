/*
 * Defines the shared contract and helpers for clients that browse a remote file tree and copy
 * files to and from it. Subclasses supply sessions, navigation, listing and single-file transfer.
 * This class wraps them in methods that make at most three tries, reconnecting on SocketException,
 * and keeps serverPath in step with each successful move. Listings are lists of string maps under
 * the FILEMAP keys, sorted with folders first. downloadFolder walks the remote tree recursively,
 * mirroring it under a local folder.
 */
package com.galnoria.sync;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class RemoteFileClient {
	private static final String TAG = "RemoteFileClient";
	/**
	 * Keys for the per-entry maps that listFiles returns. Every value is a string: IS_DIR holds
	 * "true" or "false", and SIZE holds a decimal byte count that downloadFolder parses.
	 */
	public static String FILEMAP_NAME_KEY = "RemoteFileClient.FILEMAP_NAME_KEY";
	public static String FILEMAP_DESC_KEY = "RemoteFileClient.FILEMAP_DESC_KEY";
	public static String FILEMAP_IS_DIR_KEY = "RemoteFileClient.FILEMAP_IS_DIR_KEY";
	public static String FILEMAP_IS_DIR_DESC_KEY = "RemoteFileClient.FILEMAP_IS_DIR_DESC_KEY";
	public static String FILEMAP_SIZE_DESC_KEY = "RemoteFileClient.FILEMAP_SIZE_DESC_KEY";
	public static String FILEMAP_SIZE_KEY = "RemoteFileClient.FILEMAP_SIZE_KEY";
	public static String FILEMAP_TIMESTAMP_KEY = "RemoteFileClient.FILEMAP_TIMESTAMP_KEY";
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
	/**
	 * True only while reconnect runs endSession and startSession, so subclasses can tell a
	 * reconnect from a first start.
	 */
	protected boolean reconnect = false;
	/**
	 * Components recorded by goTo for each successful move, and ".." drops the last one. Empty
	 * components from leading or doubled slashes are kept but skipped when printed.
	 */
	protected LinkedList<String> serverPath = new LinkedList<String>();

	public String server;
	public String user;
	public String password;

	/**
	 * Receives connection failures; upload and download report non-socket IOExceptions through it
	 * only when it is not null.
	 */
	public abstract static class ConnectionErrorHandler {
		public abstract void handleUnknownHost();

		public abstract void handleLoginFailed();

		public abstract void handleIOException();
	}
	public ConnectionErrorHandler errorHandler;

	public RemoteFileClient(ConnectionErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public RemoteFileClient(ConnectionErrorHandler errorHandler,
			SessionStore.SessionInfo sessionInfo) {
		this.errorHandler = errorHandler;
		this.server = sessionInfo.server;
		this.user = sessionInfo.user;
		this.password = sessionInfo.password;
	}

	public abstract boolean startSession();

	public abstract void endSession();

	/**
	 * Returns startSession's result; the retry wrappers try again only when it is true.
	 */
	public boolean reconnect() {
		reconnect = true;
		endSession();
		boolean sessionOk = startSession();
		reconnect = false;
		return sessionOk;
	}

	public abstract boolean checkClient();

	public abstract void forceDisconnect();

	public abstract ArrayList<HashMap<String, String>> listFiles();

	protected abstract boolean changeWorkingDirectory(String dir)
			throws IOException;

	protected abstract boolean goToParentDirectory() throws IOException;

	/**
	 * Example: ["My projects", "octo", "tools"] gives "/My projects/octo/tools/", and an empty
	 * path gives "/".
	 */
	public String getServerPathToString() {
		StringBuilder builder = new StringBuilder();
		builder.append("/");
		for (String str : serverPath) {
			if (!"".equals(str)) {
				builder.append(str);
				builder.append("/");
			}
		}
		return builder.toString();
	}

	public void setSessionInfo(SessionStore.SessionInfo sessionInfo) {
		this.server = sessionInfo.server;
		this.user = sessionInfo.user;
		this.password = sessionInfo.password;
	}

	protected abstract void retrieveFile(String remoteFileName,
			BufferedOutputStream outputStream) throws IOException;

	public void downloadFile(String remoteFileName, String localPath) {
		downloadFile(remoteFileName, localPath, 0);
	}

	protected void downloadFile(String remoteFileName, String localPath,
			int attempt) {
		Log.i(TAG, "downloading file:" + remoteFileName + " to path:"
				+ localPath + " attempt:" + attempt);

		// Each SocketException followed by a successful reconnect retries with attempt + 1, so at
		// most three tries run. The log line above still records the call that gives up.
		if (attempt >= 3) {
			return;
		}

		if (checkClient()) {
			try {
				File file = new File(localPath);
				// Missing local folders are created first. A nested name such as "octo/tools/x"
				// builds the whole chain.
				File parentFile = file.getParentFile();
				if (parentFile != null) {
					parentFile.mkdirs();
				}
				BufferedOutputStream buffOut = new BufferedOutputStream(
						new FileOutputStream(localPath, false));
				try {
					retrieveFile(remoteFileName, buffOut);
				} finally {
					buffOut.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				if (reconnect()) {
					downloadFile(remoteFileName, localPath, ++attempt);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Non-socket download errors go to the error handler when one is set, as upload's do.
				if (errorHandler != null)
					errorHandler.handleIOException();
			}
		}
	}

	public abstract void storeFile(String remoteFileName, BufferedInputStream buffIn) throws IOException;

	public void downloadFolder(HashMap<String, String> extensions,
			String localPath, FTPSynchronizer.DownloadVisitor downloadVisitor) {
		// Lists the remote folder the client is in now, so the caller must already be positioned
		// to match localPath.
		ArrayList<HashMap<String, String>> files = listFiles();
		if (files != null) {
			fileLoop: for (HashMap<String, String> fileMap : files) {
				// Subfolder walks check the same flag, so setting it ends the whole recursive walk
				// after the current entry.
				if (downloadVisitor.isStop)
					break fileLoop;
				String filename = fileMap.get(FILEMAP_NAME_KEY);
				// Throws on a missing or non-numeric size, so every listing must fill the size
				// key.
				long fileSize = Long.valueOf(fileMap.get(FILEMAP_SIZE_KEY));
				if (Boolean.valueOf(fileMap.get(FILEMAP_IS_DIR_KEY))) {
					// The containment check keeps a name such as "../x" from writing outside
					// localPath.
					if (!".".equals(filename) && !"..".equals(filename)
							&& isInsideFolder(localPath, localPath + filename)) {
						// Descends and climbs back so the remote position matches localPath again
						// for the next entry; a folder the server refuses to enter is skipped.
						int depth = serverPath.size();
						goTo(filename);
						if (serverPath.size() > depth) {
							downloadFolder(extensions, localPath + filename + "/",
									downloadVisitor);
							// A name with a slash, such as "octo/tools", pushes two components, so
							// this ".." relies on the subclass to climb both.
							goTo("..");
						}
					}
				} else if ((extensions
						.containsKey(FTPSynchronizer.getExtension(filename))
						|| extensions.containsKey(".*"))
						&& isInsideFolder(localPath, localPath + filename)) {
					// 614 * 1000 = 614000 bytes, checked against the size reported in the listing.
					int sizeLimit = 614 * 1000;
					if (fileSize > sizeLimit) {
						downloadVisitor.currentFile = "Skipping " + filename
								+ ". Larger than limit: " + sizeLimit + "b";
						downloadVisitor.asyncTask.publishProgress();
					} else {
						downloadVisitor.currentFile = "Downloading" + localPath
								+ filename;
						downloadVisitor.asyncTask.publishProgress();
						downloadFile(filename, localPath + filename);
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve "." and ".." segments and links, so "/data/sync/../x" falls outside
	 * the base "/data/sync". The separator appended to the base stops "/data/sync2/x" from
	 * counting as inside it. A path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void goTo(String dir) {
		goTo(dir, 0);
	}

	/**
	 * serverPath changes only after a move the subclass reports as successful. IOExceptions other
	 * than SocketException are printed and dropped, so the caller sees no error; downloadFolder
	 * detects a failed move by comparing serverPath's length.
	 */
	protected void goTo(String dir, int attempt) {
		if (attempt >= 3) {
			return;
		}

		if (checkClient()) {
			try {
				if (".".equals(dir)) {
					// no operation
				} else if ("..".equals(dir)) {
					if (goToParentDirectory()) {
						// The guard keeps ".." from failing on an empty list at the top.
						if (serverPath.size() > 0)
							serverPath.removeLast();
					}
				} else {
					if (changeWorkingDirectory(dir)) {
						// Every component is recorded, so "octo/tools" adds two entries.
						String[] pathComponents = dir.split("/");
						for (int i = 0; i < pathComponents.length; i++) {
							serverPath.addLast(pathComponents[i]);
						}
					}
				}
			} catch (SocketException e) {
				if (reconnect()) {
					goTo(dir, ++attempt);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void uploadFile(final String localPath, final String remoteFileName) {
		uploadFile(localPath, remoteFileName, 0);
	}

	protected void uploadFile(String localPath, final String remoteFileName,
			int attempt) {
		if (attempt >= 3) {
			return;
		}
		if (checkClient()) {
			try {
				BufferedInputStream buffIn = new BufferedInputStream(
						new FileInputStream(localPath));
				try {
					storeFile(remoteFileName, buffIn);
				} finally {
					buffIn.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				if (reconnect()) {
					uploadFile(localPath, remoteFileName, ++attempt);
				}

			} catch (IOException e) {
				if (errorHandler != null)
					errorHandler.handleIOException();
			}
		}
	}

	/**
	 * Uses decimal units with integer division: 999 gives "999 B", 1500 gives "1 kB" and 2500000
	 * gives "2 MB".
	 */
	public static String getSizeFormatted(long sizeB) {
		int kbSize = 1000;
		int mbSize = kbSize * 1000;
		return sizeB < kbSize ? sizeB + " B" : sizeB < mbSize ? sizeB / kbSize
				+ " kB" : sizeB / mbSize + " MB";
	}

	public String getTimestampFormatted(Calendar timestamp) {
		// Ignores its argument and returns an empty string, like the empty timestamps in the
		// listings.
		return "";
	}

	/**
	 * A single shared instance, which keeps no state between comparisons.
	 */
	private static FileMapComparator fileMapComparator = new FileMapComparator();

	public static class FileMapComparator implements
			Comparator<HashMap<String, String>> {

		private static int o1_lt_o2 = -1;
		private static int o1_eq_o2 = 0;
		private static int o1_gt_o2 = 1;

		@Override
		public int compare(HashMap<String, String> object1,
				HashMap<String, String> object2) {
			String name1 = object1.get(FILEMAP_DESC_KEY);
			String name2 = object2.get(FILEMAP_DESC_KEY);
			boolean isDir1 = Boolean
					.valueOf(object1.get(FILEMAP_IS_DIR_KEY));
			boolean isDir2 = Boolean
					.valueOf(object2.get(FILEMAP_IS_DIR_KEY));
			// Folders sort before files, and entries of the same kind compare by description,
			// ignoring case. For files the description includes the size text, as in "a.txt 3 kB".
			return isDir1 && !isDir2 ? o1_lt_o2 : !isDir1
					&& isDir2 ? o1_gt_o2 : name1.compareToIgnoreCase(name2);
		}
	}

	public static void sortFileMap(ArrayList<HashMap<String, String>> files) {
		// Sorts the given list in place.
		Collections.sort(files, fileMapComparator);
	}
	
	public static String getHostname(String server) {
		// Example: "host:2121" gives "host", and a server without a colon is returned unchanged.
		int colonIndex = server.indexOf(":");
		String hostname = server;
		if (colonIndex > -1) {
			hostname = server.substring(0, colonIndex);
		}
		return hostname;
	}
	
	public static int getPort(String server, int defaultPort) {
		// Example: "host:2121" gives 2121, while "host", "host:" and "host:abc" give defaultPort.
		int port = defaultPort;
		int colonIndex = server.indexOf(":");
		if (colonIndex > -1 && colonIndex + 1 < server.length()) {
			try {
				port = Integer.parseInt(server.substring(colonIndex + 1));
			} catch (NumberFormatException e) {
				// keep the default port
			}
		}
		return port;
	}
}
