/*
 * Lets the user browse a remote server over FTP, SFTP or GitHub, download a file or the current
 * folder, or upload a local file that was handed in with a save intent. Connection details come
 * from the starting intent, from SharedPreferences, or from the session configuration screen, and
 * they are written back to SharedPreferences. The client class is chosen from the connection type
 * and built by reflection. Network work runs in AsyncTasks behind progress dialogs and reports
 * back on the UI thread. onStop ends the session and drops the client; the next startSession
 * reconnects and reopens the folder it remembered.
 */
package com.galnoria.remotebrowser;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galnoria.sync.FTPSynchronizer;
import com.galnoria.sync.GitHubSynchronizer;
import com.galnoria.sync.RemoteFileClient;
import com.galnoria.sync.SFTPSynchronizer;
import com.galnoria.sync.SessionStore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class FTPBrowserActivity extends ListActivity {
	/**
	 * Action names that handleIntent checks. An intent with no action is treated like
	 * BROWSE_INTENT.
	 */
	public static String BROWSE_INTENT = "com.galnoria.remotebrowser.BROWSE_REMOTE";
	public static String SAVE_INTENT = "com.galnoria.remotebrowser.SAVE_REMOTE";
	/**
	 * These extra keys also serve as the SharedPreferences keys in saveCredentials,
	 * loadCredentials and clearCredentials.
	 */
	public static String CONNECTION_TYPE_EXTRA_IN = "com.galnoria.remotebrowser.FTPBrowserActivity.CONNECTION_TYPE_EXTRA_IN";
	public static String SERVER_EXTRA_IN = "com.galnoria.remotebrowser.FTPBrowserActivity.SERVER_EXTRA_IN";
	public static String USER_EXTRA_IN = "com.galnoria.remotebrowser.FTPBrowserActivity.USER_EXTRA_IN";
	public static String PASSWORD_EXTRA_IN = "com.galnoria.remotebrowser.FTPBrowserActivity.PASSWORD_EXTRA_IN";
	public static String REMOTE_PATH_EXTRA_IN = "com.galnoria.remotebrowser.FTPBrowserActivity.REMOTE_PATH_EXTRA_IN";
	public static String SELECTED_FILE_EXTRA_OUT = "com.galnoria.remotebrowser.FTPBrowserActivity.SELECTED_FILE_EXTRA_OUT";

	private static final String ITEM_KEY = "key";
    private static final String TAG = "FTPBrowserActivity";
    private static final String DEFAULT_CONNECTION_TYPE = "ftp";

    /**
     * Static, so it is shared by every instance. startSession writes it, clearCredentials replaces
     * it, and downloadFile and downloadFolder read it to rebuild a client after onStop has dropped
     * one.
     */
    static SessionStore.SessionInfo lastSessionInfo = new SessionStore.SessionInfo();
    /**
     * Root of the local download tree, laid out as /<server>/<user>/<remote folder>. uploadFile
     * accepts only paths that start with it.
     */
    private static String downloadDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/galnoria/dwnld/ftp";
	/**
	 * Backup tree with the same layout as the download tree; backupFile copies every downloaded
	 * file here.
	 */
	private static String backupDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/galnoria/backup/ftp";

	/**
	 * Takes the place of ':' in a server folder name. buildLocalDownloadPath turns "host:2121"
	 * into "host$$2121", and parseLocalPath turns it back.
	 */
	private static String colonPlaceholder = "$$";
	
	private SimpleAdapter adapter;
	/**
	 * Rows shown by the adapter. Each map comes from the client's listFiles, and the adapter
	 * displays its FILEMAP_DESC_KEY value.
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private int originalOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    private String user;
	private String password;
	private String server;
    /**
     * getTypeForConnectionType reads this to pick the client class.
     */
    private String connectionType;//ftp, sftp, galnoria or github


	/**
	 * lastBackPressed and backPressedCount let onKeyDown ask for a second back press at the top
	 * folder.
	 */
	private long lastBackPressed;
	private int backPressedCount;
	private static final int MENU_CANCEL_ID = Menu.FIRST;
	private static final int MENU_DISCONNECT_ID = MENU_CANCEL_ID + 1;
	private static final int MENU_DOWNLOAD_FOLDER_ID = MENU_CANCEL_ID + 2;

	/**
	 * Matched in onActivityResult to recognise the session configuration result.
	 */
	private int SESSION_CONFIG_REQUEST_CODE = 1;
	private String CREDENTIALS_PREFS_NAME = "com.touhqode.remotebrowser.FTPBrowserActivity.CredentialsPrefs";
	/**
	 * Folder to open as soon as the next session starts. loadCredentials and onStop set it;
	 * startSession clears it after use, and onActivityResult clears it for a fresh session.
	 */
	String pathToLoad = null;
	
	/**
	 * Current client. It is null until first needed and null again after onStop.
	 */
	RemoteFileClient ftp = null;
	RemoteFileClient.ConnectionErrorHandler errorHandler = null;
	/**
	 * Built during construction on the UI thread. The error handler posts its toasts through it.
	 */
	Handler handler = new Handler();
	private ProgressDialog downloadProgressDialog = null;
	private ProgressDialog uploadProgressDialog = null;
	private ProgressDialog listFilesProgressDialog = null;
	protected FTPUploadFileTask asyncUploadTask = null;
	protected FTPDownloadFileTask asyncDownloadFileTask = null;
	protected FTPDownloadFolderTask asyncDownloadFolderTask = null;

	/**
	 * Counted up in each task's doInBackground and down in its onPostExecute; canChangeOrientation
	 * reads it.
	 */
	int noOfRunningAsyncTasks = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SFTP client's known-hosts file is placed in app-private storage before any client
		// exists.
		SFTPSynchronizer.knownHostsFile = new File(getFilesDir(), "known_hosts");
		setRequestedOrientation(getResources().getConfiguration().orientation);
		originalOrientation = getResources().getConfiguration().orientation;
		
		adapter = new SimpleAdapter(this, list, 
				android.R.layout.simple_list_item_1, 
				new String[] { FTPSynchronizer.FILEMAP_DESC_KEY }, 
				new int[] {android.R.id.text1});
		
		setListAdapter(adapter);
	
		// handleIntent returns false once it has taken over the screen, either by starting an
		// upload or by finishing, so a listing starts only for browsing.
		if (handleIntent()) {
			listFilesAsync();
		}

	}
	
	/** Loads server, user and password variables from intent */
	protected void loadDataFromIntent(Intent intent) {
		server = intent.getStringExtra(SERVER_EXTRA_IN);
		user = intent.getStringExtra(USER_EXTRA_IN);
		password = intent.getStringExtra(PASSWORD_EXTRA_IN);
		loadConnectionType(intent);
	}

	/**
	 * Loads connectionType from intent, lower-cased. Defaults to ftp when
	 * the intent has none.
	 */
	protected void loadConnectionType(Intent intent) {
		connectionType = intent.getStringExtra(CONNECTION_TYPE_EXTRA_IN);
		if (connectionType == null) {
			connectionType = DEFAULT_CONNECTION_TYPE;
		} else {
			connectionType = connectionType.toLowerCase();
		}
	}

	public static File extractFileFromIntent(Intent intent) {
		File selectedFile = null;
		if (intent != null) {
			String selectedFileURLString = intent
					.getDataString();
			if (selectedFileURLString != null) {
				URI selectedFileURL = null;
				try {
					selectedFileURL = new URI(selectedFileURLString);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					return null;
				}
				selectedFile = new File(
						selectedFileURL);
			}
		}

		return selectedFile;
	}

	/**
	 * Returns true when the caller should list files. A browse intent, or one with no action,
	 * loads its extras. A save intent with a usable file starts the upload and returns false, and
	 * the upload task later finishes the activity. A save intent without one finishes at once with
	 * RESULT_OK.
	 */
	protected boolean handleIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			loadConnectionType(intent); //reads connectionType from intent
			if (BROWSE_INTENT.equals(intent.getAction()) || intent.getAction() == null) {
				loadDataFromIntent(intent);
			} else if (SAVE_INTENT.equals(intent.getAction())) {
				if (intent.getData() != null) {
					File selectedFile = extractFileFromIntent(intent);
	
					if (selectedFile != null) {
					   uploadFileAsync(selectedFile.getAbsolutePath());
					   return false;
					} //if selected file is not null
					
				}
				
				setResult(RESULT_OK);
				
				finish();
				return false;
			} 
		}
		
		
		// With no server from the intent, the saved login is used, which also restores pathToLoad.
		// With no saved server either, the user is asked for a session.
		if (server == null) {
			loadCredentials();
		
			if (server == null) {
			   showSessionConfig();
			}
		}

		return true;
	}
	
	/**
	 * Copies a stored session into the fields, then persists them.
	 */
	protected void saveCredentials(SessionStore.SessionInfo sessionInfo) {
		server = sessionInfo.server;
		user = sessionInfo.user;
		password = sessionInfo.password;
		connectionType = sessionInfo.connectionType;
		saveCredentials();
	}
	
	/**
	 * Writes the fields synchronously, together with the client's current remote folder when a
	 * client exists. loadCredentials reads that folder back as pathToLoad.
	 */
	protected void saveCredentials() {
		SharedPreferences settings = getSharedPreferences(CREDENTIALS_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString(CONNECTION_TYPE_EXTRA_IN, connectionType);
		editor.putString(SERVER_EXTRA_IN, server);
		editor.putString(USER_EXTRA_IN, user);
		editor.putString(PASSWORD_EXTRA_IN, password);
		if (ftp != null) {
			editor.putString(REMOTE_PATH_EXTRA_IN, ftp.getServerPathToString());
		}
		
		editor.commit();
	}
	
	/**
	 * A missing connection type falls back to ftp; every other missing value reads as null.
	 */
	protected void loadCredentials() {
		SharedPreferences settings = getSharedPreferences(CREDENTIALS_PREFS_NAME, 0);
		server = settings.getString(SERVER_EXTRA_IN, null);
		user = settings.getString(USER_EXTRA_IN, null);
		password = settings.getString(PASSWORD_EXTRA_IN, null);
		pathToLoad = settings.getString(REMOTE_PATH_EXTRA_IN, null);
		connectionType = settings.getString(CONNECTION_TYPE_EXTRA_IN, DEFAULT_CONNECTION_TYPE);
	}
	
	/**
	 * Besides removing the keys, it resets the fields and the static lastSessionInfo, so a later
	 * client rebuild in downloadFile cannot pick up the old login.
	 */
	protected void clearCredentials() {
		SharedPreferences settings = getSharedPreferences(CREDENTIALS_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.remove(SERVER_EXTRA_IN);
		editor.remove(USER_EXTRA_IN);
		editor.remove(PASSWORD_EXTRA_IN);
		editor.remove(REMOTE_PATH_EXTRA_IN);
		editor.remove(CONNECTION_TYPE_EXTRA_IN);
		
		editor.commit();
		
		server = null;
		user = null;
		password = null;
		pathToLoad = null;
		connectionType = DEFAULT_CONNECTION_TYPE;
		lastSessionInfo = new SessionStore.SessionInfo();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the configuration screen ends the browser with RESULT_CANCELED. Any other
		// result reads server, user, password and type from the returned intent, saves them and
		// starts a listing.
		if (requestCode == SESSION_CONFIG_REQUEST_CODE) {
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				if (data != null) {
				   loadDataFromIntent(data);
				   // a session handed back here starts at its login folder, not where onStop left the last one
				   pathToLoad = null;
				   saveCredentials();
				   listFilesAsync();
				}
			}
		} 
		
		
	}
	
	/**
	 * Asks the configuration screen to return its choice as a result, which arrives in
	 * onActivityResult under SESSION_CONFIG_REQUEST_CODE.
	 */
	private void showSessionConfig() {
		Intent intent = new Intent(this, SessionConfigurationActivity.class);
		intent.putExtra(SessionConfigurationActivity.RESULT_TYPE_EXTRA, SessionConfigurationActivity.RESULT_TYPE_RESULT);
		
		startActivityForResult(intent, SESSION_CONFIG_REQUEST_CODE);
	}
	
	
	/**
	 * Built once and reused by every client. Each callback posts its toast through handler, so the
	 * toast shows on the UI thread whichever thread reports the error. It then reopens the
	 * configuration screen.
	 */
	private void initErrorHandler() {
		if (errorHandler == null) {
		   errorHandler = new RemoteFileClient.ConnectionErrorHandler() {

			public void handleUnknownHost() {
				
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(FTPBrowserActivity.this, "Unknown host", Toast.LENGTH_SHORT).show();
					}
				});
				showSessionConfig();

			}

			public void handleLoginFailed() {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(FTPBrowserActivity.this, "Wrong name/password", Toast.LENGTH_SHORT).show();
					}
				});
				showSessionConfig();
			}

			public void handleIOException() {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(FTPBrowserActivity.this, "Problem connecting to server", Toast.LENGTH_SHORT).show();
					}
				});
				showSessionConfig();
			}
			
		};
		}
	}
	
	/**
	 * Looks up the chosen client class's constructor taking a ConnectionErrorHandler. On any
	 * reflection failure it only prints the stack trace, and ftp keeps its previous value, which
	 * may be null.
	 */
	private void initFtp() {
		initErrorHandler();
		
		Class<? extends RemoteFileClient> clientClass = getTypeForConnectionType();
		try {
			Constructor<? extends RemoteFileClient> constructor =  clientClass.getConstructor(
					RemoteFileClient.ConnectionErrorHandler.class);
			ftp = constructor.newInstance(errorHandler);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The given session's type overrides the field when a session is passed. "sftp" and one other
	 * name map to SFTPSynchronizer, "github" to GitHubSynchronizer, and anything else, null
	 * included, to FTPSynchronizer. Case is ignored, so "SFTP" also gives SFTPSynchronizer.
	 */
	private Class  getTypeForConnectionType(SessionStore.SessionInfo sessionInfo) {
		String foundConnectionType = connectionType;
		
		if(sessionInfo!=null) {
			foundConnectionType = sessionInfo.connectionType;
		}
		
		return ( 
						"sftp".equalsIgnoreCase(foundConnectionType) || 
						"galnoria".equalsIgnoreCase(foundConnectionType)
						) ? 
								SFTPSynchronizer.class :
								("github".equalsIgnoreCase(foundConnectionType)?
										GitHubSynchronizer.class:FTPSynchronizer.class);
	}
	
	private Class  getTypeForConnectionType() {
		return getTypeForConnectionType(null);
	}
	
	/**
	 * Uses the two-argument constructor so the client starts with the given session. It does not
	 * create the error handler; its callers call initErrorHandler first.
	 */
	private void initFtp(SessionStore.SessionInfo sessionInfo) {
		
		Class<? extends RemoteFileClient> clientClass = getTypeForConnectionType(sessionInfo);
		try {
			Constructor<? extends RemoteFileClient> constructor =  clientClass.getConstructor(
					RemoteFileClient.ConnectionErrorHandler.class, SessionStore.SessionInfo.class);
			ftp = constructor.newInstance(errorHandler, sessionInfo);
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * False when ftp is null or belongs to another class than connectionType selects, for example
	 * after the user switches from an ftp session to an sftp one.
	 */
	private boolean isCompatibleConnectionType() {
		return getTypeForConnectionType().isInstance(ftp);
	}
	
	/**
	 * Replaces a missing or mismatched client, pushes the current fields into it and mirrors them
	 * into lastSessionInfo before connecting. On success it moves once to pathToLoad and clears
	 * it. When the connection fails it returns false and keeps pathToLoad for the next attempt.
	 */
	private boolean startSession() {
		if (ftp == null || !isCompatibleConnectionType()) {
		   initFtp();
		}
		
		SessionStore.SessionInfo sessionInfo = new SessionStore.SessionInfo();
		sessionInfo.server = server;
		sessionInfo.user = user;
		sessionInfo.password = password;
		sessionInfo.connectionType = connectionType;
		ftp.setSessionInfo(sessionInfo);
		
		lastSessionInfo.server = server;
		lastSessionInfo.user = user;
		lastSessionInfo.password = password;
		lastSessionInfo.connectionType = connectionType;
		
		if (!ftp.startSession()) {
	    	return false;
	    }
		
		if (pathToLoad != null) {
			ftp.goTo(pathToLoad);
			pathToLoad = null;
		}
		
		return true;
	}
	
	//returns null if there is some problem querying the files
	private ArrayList<HashMap<String, String>> fetchFileList() {
		if (ftp == null) {
			initFtp();
			
			if (server == null) {
				return null;
			}
			
			
	    	if (!startSession()) {
	    		return null;
	    	}
		}
		
	    return ftp.listFiles();
	}
	
	/**
	 * Runs on the UI thread. Rows and title change only while listFilesProgressDialog is set.
	 * onStop clears it, so a listing that finishes after the screen stopped is dropped.
	 */
	private void showFileList(ArrayList<HashMap<String, String>> result) {
		if (result == null) {
		   Toast.makeText(this, "Encountered problem while listing files.", Toast.LENGTH_SHORT).show();
		   return;
		}
		
		if (listFilesProgressDialog != null) {
		   // the shown rows change here on the UI thread, with the adapter told at once
		   list.clear();
		   list.addAll(result);
		   adapter.notifyDataSetChanged();
	    
		   setTitle(user + "@" + server + getServerPathLimited(80));
		}
	}
	
	/**
	 * The dialog is shown before the task runs, so that showFileList finds it set when the result
	 * comes in.
	 */
	private void listFilesAsync() {
		if (!isFinishing()) {
			AsyncListFilesTask asyncListFiles = new AsyncListFilesTask();
			listFilesProgressDialog  = ProgressDialog.show(this, "Listing files", "Listing files...");
			asyncListFiles.execute();
		}
	}
	
	/**
	 * Does the same connect-and-list steps as fetchFileList plus showFileList, but on the calling
	 * thread, and puts ':' between the server and the path in the title.
	 */
	private void listFiles() {
		if (ftp == null) {
			initFtp();
			if (server == null) {
				return;
			}
			
	    	if (!startSession()) {
	    		return;
	    	}
		}
		
		list.clear();
		
		ArrayList<HashMap<String, String>> tmpFilesList = ftp.listFiles();
		
		if (tmpFilesList == null) {
		   Toast.makeText(this, "Encountered problem while listing files.", Toast.LENGTH_SHORT).show();
		   return;
		}
		
	    list.addAll(tmpFilesList);
	    adapter.notifyDataSetChanged();
	    
	    setTitle(user + "@" + server + ":" + getServerPathLimited(80));
	}
	
	/**
	 * Keeps the last numChars characters of the remote path behind "...". An 85-character path
	 * with a limit of 80 becomes "..." plus its last 80 characters. With no client it returns "".
	 */
	private String getServerPathLimited(int numChars) {
		String serverPath = "";
		
		if (ftp != null) {
			serverPath = ftp.getServerPathToString();
			if (serverPath.length() > numChars) {
				int startIndex = Math.max(0, serverPath.length() - numChars);
				serverPath = "..." + serverPath.substring(startIndex);
			}
		}
		
		return serverPath;
	}
	
	private void goToAndList(String dir) {
		goTo(dir);
		listFilesAsync();
	}
	
	/**
	 * Without a client, startSession creates and connects one, and the folder changes only if that
	 * succeeds.
	 */
	private void goTo(String dir) {
		if (ftp != null || startSession()) {
	    	ftp.goTo(dir);
	    }
	}
	
	/**
	 * Inverse of buildLocalDownloadPath. For example, root + "/host$$2121/user1/docs/a.txt" gives
	 * server "host:2121", user "user1" and path "/docs/a.txt"; the path keeps its leading slash.
	 * The path needs a server folder and a user folder below the root, or substring throws.
	 */
	private String[] parseLocalPath(String localFileName) {
		//just cuts out galnoria/dwnld/ftp
		String remotePath = localFileName.substring(downloadDirPath.length() + 1);
		String remoteServer = remotePath.substring(0, remotePath.indexOf("/"));
		remotePath = remotePath.substring(remoteServer.length()+1);
		String remoteUser = remotePath.substring(0, remotePath.indexOf("/"));
		remotePath = remotePath.substring(remoteUser.length());
		
		if (remoteServer.contains(colonPlaceholder)) {
			remoteServer = remoteServer.replace(colonPlaceholder, ":");
		}
		
		return new String[] {remoteServer, remoteUser, remotePath};
	}
	
     //returns the local system path to store this file
	private String buildLocalDownloadPath(RemoteFileClient ftp, String destinationDir) {
		String remotePath = ftp.getServerPathToString();
		
		String serverDir =  "/server.example.com";
		if (ftp.server != null) {
			serverDir = "/" + ftp.server;
			if (serverDir.contains(":")) {
				serverDir = serverDir.replace(":", colonPlaceholder);
			}
		}
		
		String userDir = "/user@example.com";
		if (ftp.user != null) {
			userDir = "/" + ftp.user;
		} 
		return destinationDir + serverDir + userDir + remotePath;
	}
	
	/**
	 * A null client means onStop dropped it, so one is rebuilt from lastSessionInfo. The local
	 * folder is created, and the remote name is appended to it. The download is refused with null
	 * when that name resolves outside the download root, such as "/../../x". A successful download
	 * is also copied to the backup tree.
	 */
	private String downloadFile(String remoteFileName, RemoteFileClient ftp) {
		if (ftp == null) {
			initErrorHandler();
			initFtp(lastSessionInfo);
			// the client is made again after onStop: its session starts where the screen was left
			startSession();
			ftp = this.ftp;
		}
		
		String localPath = buildLocalDownloadPath(ftp, downloadDirPath);
		File downloadDir = new File(localPath);
		downloadDir.mkdirs();
		
		String localTargetPath = localPath + remoteFileName;
		if (!isInsideDir(downloadDirPath, localTargetPath)) {
			Log.w(TAG, "file name leads outside download directory:" + remoteFileName);
			return null;
		}
		ftp.downloadFile(remoteFileName, localTargetPath);
		
        Log.i(TAG, "file downloaded to:" + localTargetPath);
        backupFile(ftp, remoteFileName, localTargetPath);
		return localTargetPath;
	}

	/**
	 * Downloads a folder without filtering any specific extensions, store
	 * it in local directory specific to this ftp server
	 * 
	 * @param ftp client for downloading folder contents
	 * @param downloadVisitor tracks progress and cancellation of the download
	 * @return the local path the folder was downloaded to
	 */
	private String downloadFolder(RemoteFileClient ftp, FTPSynchronizer.DownloadVisitor downloadVisitor) {
		HashMap<String, String> extensions = new HashMap<String, String>();
		extensions.put(".*", "");// all files and any extension
		return downloadFolder(extensions, ftp, downloadVisitor);
	}
	/**
	 * Rebuilds a dropped client the same way as downloadFile. It then downloads the client's
	 * current remote folder, filtered by the extensions map, into the matching local folder; the
	 * visitor carries progress and the stop flag.
	 */
	private String downloadFolder(HashMap<String, String> extensions, RemoteFileClient ftp, FTPSynchronizer.DownloadVisitor downloadVisitor) {

		if (ftp == null) {
			initErrorHandler();
			initFtp(lastSessionInfo);
			// the client is made again after onStop: its session starts where the screen was left
			startSession();
			ftp = this.ftp;
		}
		
		String localPath = buildLocalDownloadPath(ftp, downloadDirPath);
		File downloadDir = new File(localPath);
		downloadDir.mkdirs();
		
		ftp.downloadFolder(extensions, localPath, downloadVisitor);
		
		Log.i(TAG, "folder downloaded to:" + localPath);
		return localPath;
	}
	
	/**
	 * Copies the downloaded file to the matching place under the backup root. A name that resolves
	 * outside that root is only logged. The folder is created only after that check, so nothing is
	 * created outside the root, and a failed copy is only printed.
	 */
	private void backupFile(RemoteFileClient ftp, String remoteFileName, String localPath) {
		String backupPath = buildLocalDownloadPath(ftp, backupDirPath);
		File backupDir = new File(backupPath);
		File backupFile = new File(backupPath + remoteFileName);
		File srcFile = new File(localPath);
		if (!isInsideDir(backupDirPath, backupFile.getPath())) {
			Log.w(TAG, "file name leads outside backup directory:" + remoteFileName);
			return;
		}
		backupDir.mkdirs();
		
		
		try {
			FileUtils.copyFile(srcFile, backupFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
	 * means "/a/dl2/x" does not count as inside "/a/dl". A path that cannot be resolved counts as
	 * outside.
	 */
	private static boolean isInsideDir(String baseDirPath, String targetPath) {
		try {
			String base = new File(baseDirPath).getCanonicalPath();
			String target = new File(targetPath).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	//silent download
	private String downloadFile(String remoteFileName) {
		return downloadFile(remoteFileName, ftp);
		
	}
	
	/**
	 * The dialog can be cancelled. The listener reads asyncDownloadFileTask when the cancel
	 * happens and cancels that task, whose onCancelled force-disconnects the client.
	 */
	private void downloadFileAsync(String remoteFileName) {
		asyncDownloadFileTask  = new FTPDownloadFileTask();
		
		downloadProgressDialog  = ProgressDialog.show(this, "Downloading file", "Downloading file " + remoteFileName);
		downloadProgressDialog.setCancelable(true);
		downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				asyncDownloadFileTask.cancel(true);
			}
		});
		asyncDownloadFileTask.execute(remoteFileName);
	}
	
	/**
	 * Downloads the whole current remote folder. The string passed to execute is ignored by
	 * doInBackground.
	 */
	private void downloadFolderAsync() {
		asyncDownloadFolderTask = new FTPDownloadFolderTask();
		downloadProgressDialog  = ProgressDialog.show(this, "Downloading directory", "Downloading directory " + (ftp != null? ftp.getServerPathToString() : ""));
		downloadProgressDialog.setCancelable(true);
		downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				asyncDownloadFolderTask.cancel(true);
			}
		});
		asyncDownloadFolderTask.execute("");
	}

	/**
	 * Called by handleIntent for a save intent; when the task ends it closes the activity whatever
	 * the outcome.
	 */
	public void uploadFileAsync(String localFileName) {
		asyncUploadTask = new FTPUploadFileTask();
		
		uploadProgressDialog = ProgressDialog.show(this, "Uploading file", "Uploading file " + localFileName);
		uploadProgressDialog.setCancelable(true); 
		uploadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				asyncUploadTask.cancel(true);
			} 
		});
		
		asyncUploadTask.execute(localFileName);
	}
	
	/**
	 * Accepts only files under the download root, recovers server, user and remote path from the
	 * local path, and looks up stored credentials for that pair, returning false without them.
	 * With no client it builds one for that session and saves the login. When the client has
	 * another server or user, it ends the session, switches login and reconnects. Returns true
	 * once the client's upload has been called.
	 */
	public boolean uploadFile(String localFileName) {
		if (!localFileName.startsWith(downloadDirPath)) {
			return false;
		}
		String[] connectionInfo = parseLocalPath(localFileName);
		String remoteServer = connectionInfo[0];
		String remoteUser = connectionInfo[1];
		String remotePath = connectionInfo[2];
		
		SessionStore.SessionInfo sessionInfo = SessionConfigurationActivity
				.getSessionConfigFromCred(this, remoteUser, remoteServer);
		if (sessionInfo == null) {
			return false;
		}
		
		if (ftp == null) {
			initErrorHandler();
			initFtp(sessionInfo);
	    	saveCredentials(sessionInfo);
		} else if (ftp.server != remoteServer || ftp.user != remoteUser) {
			ftp.endSession();
			//switch to the connection stored for this file
			ftp.server = sessionInfo.server;
			ftp.user = sessionInfo.user;
			ftp.password = sessionInfo.password;
			if (!ftp.startSession()) {
		    	return false;
		    }
			
			saveCredentials(sessionInfo);
		}
		
		ftp.uploadFile(localFileName, remotePath);
		return true;
	}
	
	
	/**
	 * Replaces all rows with one row per value, stored under ITEM_KEY.
	 */
	private void addList(ArrayList<String> values) {
        list.clear();
        
        for (int i = 0; i < values.size(); i++) {
        	HashMap<String,String> tmpMap = new HashMap<String,String>();
        	tmpMap.put(ITEM_KEY, values.get(i));
        	list.add(tmpMap);
        }
        
        adapter.notifyDataSetChanged();
	}
	
	/**
	 * Copies the client's login into a result intent so the caller can reuse it; nothing is added
	 * when there is no client.
	 */
	private void putCurrConnection(Intent intent) {
		if (ftp != null) {
			
			intent.putExtra(USER_EXTRA_IN, ftp.user);
			intent.putExtra(SERVER_EXTRA_IN, ftp.server);
			intent.putExtra(PASSWORD_EXTRA_IN, ftp.password);
		}
	}
	
	/**
	 * Returns RESULT_OK with the login extras and, when a path is given, its file URI as the data,
	 * then closes the browser. After a folder download the URI points at the local folder.
	 */
	private void downloadFileFinished(String downloadedFilePath) {
		Intent notificationIntent = new Intent();
		putCurrConnection(notificationIntent);
		if (downloadedFilePath != null) {
			notificationIntent.setData(Uri.fromFile(new File(downloadedFilePath)));
		}
		setResult(RESULT_OK, notificationIntent);
		finish();
	}
	
	/**
	 * Boolean.valueOf treats anything but "true", ignoring case, as false, so a row without the
	 * directory flag is downloaded as a file.
	 */
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		
		HashMap<String, String> currData = (HashMap<String, String>) getListView().getItemAtPosition (  position  );
		String key = currData.get(FTPSynchronizer.FILEMAP_NAME_KEY);
		boolean isDir = Boolean.valueOf(currData.get(FTPSynchronizer.FILEMAP_IS_DIR_KEY));
		
		if (isDir) {
			goToAndList(key);
		} else {
			downloadFileAsync(key);
		}
		
		
	}
	
	/**
	 * saveCredentials runs while the client still exists, so the current folder is stored too.
	 * pathToLoad holds it for the next startSession. Setting ftp to null makes the next download
	 * or listing reconnect. The dialogs are closed and cleared, which also makes showFileList
	 * ignore late listings.
	 */
	@Override 
	protected void onStop() {
		super.onStop();
		
		if (ftp != null) {
		   saveCredentials();
		   // the next session (see startSession) returns to this folder
		   pathToLoad = ftp.getServerPathToString();
		   ftp.endSession();
		   ftp = null;
		}
		
		if (downloadProgressDialog != null) {
			downloadProgressDialog.dismiss();
			downloadProgressDialog = null;
		}
		
		if (uploadProgressDialog != null) {
			uploadProgressDialog.dismiss();
			uploadProgressDialog = null;
		}
		
		if (listFilesProgressDialog != null) {
			listFilesProgressDialog.dismiss();
			listFilesProgressDialog = null;
		}
	}
	
	/**
	 * Back moves up one folder and relists. When the path does not change, the user is already at
	 * the top. The first such press shows a toast. A second one within 3000 ms finishes: a press
	 * 2000 ms after the first finishes, while one 4000 ms later just shows the toast again.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	String origServerPath = null;
	    	if (ftp != null) {
	    		origServerPath = ftp.getServerPathToString();
	    	}
	    	
	    	goToAndList("..");
	    	
	    	if (ftp != null) {
	    	   //back pressed twice within 3 seconds at the top directory returns to the app
	    	   if (ftp.getServerPathToString().equals(origServerPath)) {
	    		   long currTime = SystemClock.elapsedRealtime();
	    		   backPressedCount++;
	    		   if (backPressedCount <= 1 || currTime - lastBackPressed > 3000) {
	    		       Toast.makeText(this, "Press back again to go back to galnoria.", Toast.LENGTH_SHORT).show();
	    		       lastBackPressed = SystemClock.elapsedRealtime();
	    		       return true;
	    		   } else {
	    			   lastBackPressed = 0;
	    			   backPressedCount = 0;
	    			   goBackToApp();
	    			   // After goBackToApp has set the result and finished, the back key is also
	    			   // passed on to the default handling.
	    			   return super.onKeyDown(keyCode, event);
	    		   }
	    	   }
	    	   return true;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Forgets the saved login and everything held in the fields, then asks for a new session.
	 */
	public void disconnect() {
		clearCredentials();
		showSessionConfig();
	}
	
	
	
	private void goBackToApp() {
		
		setResult(RESULT_OK);
		finish();
	}
	
	
	
	  @Override
	    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	        boolean menuHandled = false;
	        switch (item.getItemId()) {
	        case MENU_CANCEL_ID:
	        	goBackToApp();
	        	menuHandled = true;
	        	break;
	        case MENU_DISCONNECT_ID:
	        	menuHandled = true;
	        	disconnect();
	        	break;
	        case MENU_DOWNLOAD_FOLDER_ID:
	        	menuHandled = true;
	        	downloadFolderAsync();
	        	break;
	        default:
	        	break;
	        }

	        if (menuHandled) {
	            return true;
	        } else {
	            return super.onMenuItemSelected(featureId, item);
	        }
	        
	    }
	    
	    /**
	     * Adds Back, Disconnect and Download directory in that order, all in group 1;
	     * onMenuItemSelected handles them by their ids.
	     */
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	int groupId = 1;
	    	int currItemId = 1;
	    	
	        menu.add(groupId, MENU_CANCEL_ID, currItemId++, "Back").setIcon(android.R.drawable.ic_menu_revert);
	        menu.add(groupId, MENU_DISCONNECT_ID, currItemId++, "Disconnect").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	        menu.add(groupId, MENU_DOWNLOAD_FOLDER_ID, currItemId++, "Download directory").setIcon(android.R.drawable.ic_menu_set_as);
	        
	        return super.onCreateOptionsMenu(menu);
	    }
	    
	    /**
	     * True only when no task counted in noOfRunningAsyncTasks is running.
	     */
	    protected boolean canChangeOrientation() {
	    	return noOfRunningAsyncTasks == 0;
	    }
		
		
	/**
	 * Downloads each given name in order and returns the local path of the last one, or null if
	 * that download was refused. onPostExecute then closes the activity with that path as the
	 * result.
	 */
	private class FTPDownloadFileTask extends AsyncTask<String, Void, String>  {
	     protected String doInBackground(String... files) {
	    	 noOfRunningAsyncTasks++;
	         int count = files.length;
	         String downloadedFilePath = "";
	         for (int i = 0; i < count; i++) {
	        	 downloadedFilePath = downloadFile(files[i]);
	         }
	         return downloadedFilePath;
	     }
	     
	     @Override
	     protected void onPostExecute(String result) {
	    	 if (downloadProgressDialog != null) {
					downloadProgressDialog.dismiss();
					downloadProgressDialog = null;
		     }
	    	 
	    	 noOfRunningAsyncTasks--;
	    	 downloadFileFinished(result);
	     }
	     
	     /**
	      * After cancel, AsyncTask skips onPostExecute. Force-disconnecting the client is what
	      * interrupts a transfer that is still running.
	      */
	     @Override
	     protected void onCancelled() {
	    	 super.onCancelled();
	    	 ftp.forceDisconnect();
	     }
	 }
	
	/**
	 * Hands itself to the visitor so that the folder download can report each file. The public
	 * publishProgress() wraps AsyncTask's protected final publishProgress, so the visitor can call
	 * it.
	 */
	public class FTPDownloadFolderTask extends AsyncTask<String, String, String>  {
		private FTPSynchronizer.DownloadVisitor downloadVisitor = new FTPSynchronizer.DownloadVisitor();
	     protected String doInBackground(String... folders) {
	    	 noOfRunningAsyncTasks++;
	         downloadVisitor.asyncTask = this;
	         return downloadFolder(ftp, downloadVisitor);
	     }
	     
	     public void publishProgress() {
	    	 publishProgress("");
	     }
	     
	     @Override
	     protected void onPostExecute(String result) {
	    	 if (downloadProgressDialog != null) {
					downloadProgressDialog.dismiss();
					downloadProgressDialog = null;
		     }
	    	 
	    	 downloadFileFinished(result);
	    	 
	    	 Toast.makeText(FTPBrowserActivity.this, "Finished downloading directory", Toast.LENGTH_SHORT).show(); 
	    	 noOfRunningAsyncTasks--;
	     }
	     
	     /**
	      * Shows the file the visitor is currently on; the published value itself is not used.
	      */
	     @Override
	     protected void onProgressUpdate(String... values) {
	    	 if (downloadProgressDialog != null) {
	    		 downloadProgressDialog.setMessage("Downloading file:" + downloadVisitor.currentFile);
	    	 }
	     }
	     
	     /**
	      * Sets the visitor's stop flag so that the folder walk can end; the client stays
	      * connected.
	      */
	     @Override
	     protected void onCancelled() {
	    	 Log.i(TAG, "Folder download cancelled");
	    	 downloadVisitor.isStop = true;
	    	 super.onCancelled();
	     }
	 }
	
	
	/**
	 * Stops at the first failed upload and returns a non-null marker, while null means every
	 * upload succeeded. onPostExecute shows a toast on failure but always finishes with RESULT_OK.
	 */
	private class FTPUploadFileTask extends AsyncTask<String, Void, Object>  {
	     protected Object doInBackground(String... files) {
	    	 noOfRunningAsyncTasks++;
	         int count = files.length;
	         for (int i = 0; i < count; i++) {
	        	 boolean uploadSuccessful = uploadFile(files[i]);
	        	 if (!uploadSuccessful) {
	        		 return new Object();
	        	 }
	         }
	         return null;
	     }
	     
	     @Override
	     protected void onPostExecute(Object result) {
	    	 if (uploadProgressDialog != null) {
	    		 uploadProgressDialog.dismiss();
	    		 uploadProgressDialog = null;
	    	 }
	    	 
	    	 if (result != null) {
	    		 Toast.makeText(FTPBrowserActivity.this, "Problem uploading file - could not find credentials or problem connecting to server.", Toast.LENGTH_LONG).show();
	    	 }
	    	 
	    	 noOfRunningAsyncTasks--;
	    	 
	    	 setResult(RESULT_OK);
	    	 finish();
	    	 
	     }
	 }
	
	/**
	 * Fetches on a background thread and shows the rows on the UI thread.
	 */
	public class AsyncListFilesTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			return fetchFileList();
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
			super.onPostExecute(result);
			showFileList(result);
			
			// The dialog is dismissed only after showFileList, because showFileList updates the
			// rows only while this field is still set.
			if (listFilesProgressDialog != null) {
     	    	listFilesProgressDialog.dismiss();
     	    	listFilesProgressDialog = null;
     	    }
		}
	}
}
