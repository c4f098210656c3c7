package com.galnoria.sync;

import android.util.Log;

import com.galnoria.remotebrowser.FTPBrowserActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPSynchronizer extends RemoteFileClient{

	private final static String TAG = "FTPSynchronizer";
	FTPClient ftpClient = null;

	public FTPSynchronizer(ConnectionErrorHandler errorHandler)
	{
		super(errorHandler);
	}
	
	public FTPSynchronizer(ConnectionErrorHandler errorHandler, SessionStore.SessionInfo session)
	{
		super(errorHandler, session);
	}
	
	@Override
	public boolean startSession()
	{
		boolean result = false;
		ftpClient = null;
		serverPath.clear();
		
		try {
			
			ftpClient = new FTPClient();
		
			 
			String hostName = getHostname(server);
			int port = getPort(server, FTP.DEFAULT_PORT);

			
			InetAddress address = InetAddress.getByName(hostName);
		
			ftpClient.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);

			ftpClient.connect(address, port);
			if (ftpClient.login(user, password) == false) {
				
				if(errorHandler != null)
					errorHandler.handleLoginFailed();
			} else {
				result = true;
				
				// These are set only after a successful login. Binary type sends file bytes
				// unchanged, and passive mode makes the client open the data connections.
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();

				if(reconnect)
				{
					//Go to the original path where we disconnected
			    	String origPath = getServerPathToString(); 
			    	ftpClient.changeWorkingDirectory(origPath);
				}
			}
		} catch (UnknownHostException uhe) {

			if(errorHandler != null)
				errorHandler.handleUnknownHost();
			
		} catch (IOException e) {
			e.printStackTrace();
			// endSession nulls ftpClient, so the next checkClient starts a fresh session instead
			// of reusing a broken one.
			endSession();
			
			
			if(errorHandler != null)
				errorHandler.handleIOException();
		}

		return result;
	}

	/**
	 * This method will force the connection to disconnect. Unlike endSession it does not
	 * log out and does not clear the server path.
	 */
	@Override
	public void forceDisconnect()
	{
		if (ftpClient != null) {
			try {
				if (ftpClient.isConnected()) {
					//Don't logout, just disconnect
					//This is just a simulated disconnect so that the user doesn't have to
					//provide credentials if they want to reconnect to the server
					ftpClient.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// serverPath is left as it is here, unlike in endSession when reconnect is false.
			ftpClient = null;
		}
	}
	
	
	
	/**
	 * End the session. If reconnect flag was set to true then the path will not be cleared, 
	 * otherwise it will be.
	 * 
	 */
	@Override
	public void endSession() {
		if (ftpClient != null) {
			try {
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			ftpClient = null;
		}
		
		// With reconnect set, the path survives so that a later session can return to it.
		if(this.reconnect == false)
			this.serverPath.clear();
	}
	
	@Override
	protected boolean goToParentDirectory() throws IOException{
		return ftpClient.changeToParentDirectory();
	}

	@Override
	protected boolean changeWorkingDirectory(String dir) throws IOException {
		return ftpClient.changeWorkingDirectory(dir);
	}
	
	/**
	 * If the FTP client has not been created this method will create it and start a session.
	 *
	 * If the ftp client has been created but is no longer connected the method will reconnect.
	 */
	@Override
	public boolean checkClient()
	{
		// A null client means no session was ever started or it was ended, so a full startSession
		// is needed. A client that exists but has dropped goes through reconnect.
		boolean result = true;
		if (ftpClient == null) {
			result = startSession();
		} else {
			if (ftpClient.isConnected() == false)
				result = reconnect();
		}
		return result;
	}
	
	public float getSizeMB(long sizeB)
	{
		// This gives decimal megabytes rounded to one place, for example 1234567 B → 12.34567 → 12
		// → 1.2.
		return Math.round(10.0f * ((float)sizeB/1000000.0f))/10.0f;
	}
	
	/**
	 * List the files in the current directory, return null if the listing failed.
	 */
	@Override
	public ArrayList<HashMap<String, String>> listFiles()
	{
		return listFiles(0);
	}

	
	/**
	 * List the files in the current directory, return null if the listing failed.
	 */
	protected ArrayList<HashMap<String, String>> listFiles(int attempt)
	{
		//Try 3 times then give up
		if(attempt >= 3)
			return null;
		
		if(checkClient() == false)
			return null;

		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		try {

			FTPFile[] files = null;

			try
			{
				files = ftpClient.listFiles();	
			}
			catch(NullPointerException npe)
			{
				//No files found at this location, just return the empty list of files
				return result;
			}

			for (int i = 0; i < files.length; i++) {

				HashMap<String, String> tmpMap = new HashMap<String, String>();
				tmpMap.put(FILEMAP_NAME_KEY, files[i].getName());
				tmpMap.put(FILEMAP_DESC_KEY, files[i].getName()
						+ (files[i].isDirectory() ? " (DIR)"
								: " " + getSizeFormatted(files[i].getSize())));

				tmpMap.put(FILEMAP_IS_DIR_KEY, String.valueOf(files[i].isDirectory()));
				tmpMap.put(FILEMAP_IS_DIR_DESC_KEY, (files[i].isDirectory() ? "(DIR)" : ""));
				tmpMap.put(FILEMAP_SIZE_DESC_KEY, getSizeFormatted(files[i].getSize()));
				// FILEMAP_SIZE_KEY holds the raw byte count, and the size description holds the
				// formatted text.
				tmpMap.put(FILEMAP_TIMESTAMP_KEY, getTimestampFormatted(files[i].getTimestamp()));
				tmpMap.put(FILEMAP_SIZE_KEY, String.valueOf(files[i].getSize()));
				result.add(tmpMap);
			}

		} catch (SocketException se)
		{
			// Only SocketException is retried after a reconnect. Any other IOException returns
			// null at once.
			if(reconnect())
				return listFiles(attempt+1);
			else
				return null;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}

		return result;
	}
	
	/**
	 * Given the file name (may include the full path) this method will parse and return
	 * the extension of the file.(i.e. filename.html → ".html", filename → "", /a/b/c/d.php → ".php")
	 * Note: All characters after the last period will be considered the extension. This includes
	 * characters that are non-alphanumeric.
	 *
	 * @param file
	 */
	public static String getExtension(String file)
	{
		//If the String is not valid
		//return an empty string
		if(file == null)
			return "";
		
		String result = "";
		int lastPeriodIndex = file.lastIndexOf(".");
		//If there is no ext
		if(lastPeriodIndex < 0)
			result = "";
		else
			result = file.substring(lastPeriodIndex);
		
		return result;
	}
	
	@Override
	public void downloadFile(String remoteFileName, String localPath) {
		downloadFile(remoteFileName, localPath, 0);
		
	}

	@Override
	protected void retrieveFile(String remoteFileName,
			BufferedOutputStream buffOut) throws IOException {
		
		// a refused or broken transfer answers false, with the server's reply saying why
		if (!ftpClient.retrieveFile(remoteFileName, buffOut))
			throw new IOException(ftpClient.getReplyString());
		
		
	}


	/**
	 * Download the file named remoteFileName into the local path provided.
	 *
	 * @param remoteFileName
	 * @param localPath
	 */
	@Override
	protected void downloadFile(String remoteFileName, String localPath, int attempt) {
		Log.i(TAG, "downloading file:" + remoteFileName + " to path:" + localPath
				+ " attempt:" + attempt);
		
		//Try 3 times then give up
		if(attempt >= 3)
			return;
		
		if(checkClient() == false)
			return;
		
		try {
			//Make sure the local folder exists
			File localFile = new File(localPath);
			File parentDir = localFile.getParentFile();
			// getParentFile returns null when localPath has no directory part, so there is nothing
			// to create.
			if(parentDir != null)
			{
				parentDir.mkdirs();
			}
			
			// With append false, an existing file is overwritten, so a retry starts the download
			// from an empty file.
			BufferedOutputStream buffOut = new BufferedOutputStream(new FileOutputStream(
					localPath, false));
			
			try {
				retrieveFile(remoteFileName, buffOut);
			} finally {
				buffOut.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (SocketException se)
		{
			// The retry count is carried in attempt, so repeated socket failures stop after three
			// tries.
			if(reconnect())
				downloadFile(remoteFileName, localPath, attempt+1);
		}
		catch (IOException e) {
			e.printStackTrace();
			if(errorHandler != null)
				errorHandler.handleIOException();
		}
	}
	
	/**
	 * Store a file from the provided input stream, using the remoteFileName as the name of the file
	 * on the server.
	 *
	 * @param remoteFileName
	 * @param buffIn
	 */
	@Override
	public void storeFile(String remoteFileName, BufferedInputStream buffIn)throws IOException
	{
		// There is no checkClient call here, so a session must already be open; ftpClient is null
		// after endSession or forceDisconnect.
		ftpClient.storeFile(remoteFileName, buffIn);
	}

	public static class DownloadVisitor
	{
		public boolean isStop = false;
		public String currentFile = "";
		public FTPBrowserActivity.FTPDownloadFolderTask asyncTask = null;
	}
	
	public static void test()
	{
		String server = "ftp.example";
		String user = "ftp.example";
		String password = "YOUR_PASSWORD";

		FTPClient ftpClient = null;
		try {
			ftpClient = new FTPClient();
			ftpClient.enterLocalPassiveMode();
			ftpClient.connect(InetAddress.getByName(server));
			ftpClient.login(user, password);
			
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient.enterLocalPassiveMode();


			String[] files = ftpClient.listNames();
			for(String f : files)
			{
				Log.i(TAG, "file on ftp: " + f);				
			}
			
			ftpClient.changeWorkingDirectory("web");
			FTPFile[] files2 = ftpClient.listFiles();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			for(FTPFile f : files2)
			{
				Log.i(TAG, "file on ftp: " + f.getName() + " "+ f.getSize() + " " + dateFormat.format(f.getTimestamp().getTime()));				
			}
		} catch (IOException e) {

			e.printStackTrace();
		} finally {

			if (ftpClient != null) {
				try {
					ftpClient.logout();
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
