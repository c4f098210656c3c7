package com.galnoria.remotebrowser.credentials;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Store and load credentials from the credential store on Disk
 *
 */
public class CredentialStore{
	
	private static String TAG = "CredentialStore";
	/**
	 * Each tag is written on a line of its own, and the reader matches lines by prefix, so these
	 * strings mark where a credential begins and ends.
	 */
	private static String credentialStartTag = "<credential>";
	private static String credentialEndTag = "</credential>";
	
	public static String CREDENTIALS_KEY_PASSWORD = "password";
	public static String CREDENTIALS_KEY_USER = "user";
	public static String CREDENTIALS_KEY_SERVER = "server";
	public static String CREDENTIALS_KEY_DESCRIPTION = "description";
	public static String CREDENTIALS_KEY_CONNECTION_TYPE = "connection_type";

	/**
	 * This name is opened through openFileOutput and openFileInput, so it refers to a file in the
	 * app's private files directory and must not contain a path separator.
	 */
	private String credentialStoreFile = "CredentialStore";
	protected Context context;
	
	
	public CredentialStore(Context context) {
		this.context = context;
	}


	/**
	 * Remove a credential from the credential store
	 */
	public void remove(HashMap<String, String> credentialToRemove)
	{
		// A stored credential matches when every key it holds has the same value in
		// credentialToRemove. Extra keys in credentialToRemove are ignored, and empty stored maps
		// never match.
		ArrayList<HashMap<String,String>> credentials = getCredentials();
		HashMap<String, String> credFromListToRemove = null;
		
		for(HashMap<String,String> credentialMap: credentials)
		{
			boolean delete = true;
			for(Map.Entry<String, String> entry : credentialMap.entrySet())
			{
				// Once one entry differs, delete stays false for the rest of this map.
				if(delete && entry.getValue().equals(credentialToRemove.get(entry.getKey())))
				{
					delete = true;
				}
				else{
					delete = false;
				}
			}
			
			if(delete && credentialMap.size() > 0)
				credFromListToRemove = credentialMap;
		}
		
		if(credFromListToRemove != null)
		{
			// ArrayList.remove uses equals, so the first map with equal contents is removed.
			credentials.remove(credFromListToRemove);
			// The whole file is rewritten without append, so the removed credential is dropped
			// from disk.
			store(credentials, false);
		}
	}
	
	

	/**
	 * Write the array of credentials to the file store
	 */
	public void store(ArrayList<HashMap<String,String>> credentials, boolean append)
	{
		try {
			// MODE_PRIVATE alone truncates the existing file. Adding MODE_APPEND keeps it and
			// writes at the end.
			int writeOption = Context.MODE_PRIVATE;
			if(append)
			{
				//If append we have to add the MODE_APPEND to the open file command
				writeOption = writeOption | Context.MODE_APPEND;
			}
			
			FileOutputStream os = context.openFileOutput(credentialStoreFile, writeOption);
			OutputStreamWriter fileWriter = new OutputStreamWriter(os);
			BufferedWriter out = new BufferedWriter(fileWriter);
			
			for(HashMap<String,String> credentialMap: credentials)
			{
				//Write the start credential tag
				out.write(credentialStartTag + "\n");
				//Write all keys and values
				for(Map.Entry<String, String> entry : credentialMap.entrySet())
					out.write(entry.getKey() + ":" + entry.getValue() + "\n");
				
				//Write the end credential tag
				out.write(credentialEndTag + "\n");
			}
			
			// Closing the BufferedWriter flushes its buffer. IOExceptions are only printed, so the
			// caller cannot tell that a write failed.
			out.close();
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 *  Returns true if the provided credential maps represent equal credentials (user name and server)
	 *
	 * @param credential1
	 * @param credential2
	 */
	public static boolean isEqualCredentials(HashMap<String,String> credential1, HashMap<String,String> credential2)
	{
		// Identity is user plus server only, so different passwords or descriptions still count as
		// equal. A missing user or server in credential1 throws NullPointerException.
		String    user1Str = credential1.get(CREDENTIALS_KEY_USER);
		String    server1Str = credential1.get(CREDENTIALS_KEY_SERVER);
		
		String    user2Str = credential2.get(CREDENTIALS_KEY_USER);
		String    server2Str = credential2.get(CREDENTIALS_KEY_SERVER);
		
		return (user1Str.equals(user2Str) && server1Str.equals(server2Str));
	}
	
	/**
	 * Store a new credential into the credential store.
	 *
	 * @param newCredential
	 */
	public void store(HashMap<String,String> newCredential)
	{
		ArrayList<HashMap<String,String>> credentials = getCredentials();
		
		boolean isUpdateStore = false;
		
		//Check if any of the existing credentials have the same user name and server
		//If they do then just replace the credential
		for(int i = 0; i < credentials.size(); i++)
		{
			HashMap<String,String> currCred = credentials.get(i);
			if(isEqualCredentials(newCredential, currCred))
			{
				//Update the current credential
				currCred.clear();
				// Clearing first drops keys that are absent from newCredential, so the map ends up
				// as an exact copy. It is the same object held in the list, so the rewrite below
				// sees the change.
				currCred.putAll(newCredential);
			
				isUpdateStore = true;
				break;
			}
		}
		
		if(isUpdateStore)
		{
			//If we are updating an existing credential then
			//overwrite the whole file, don't append
			this.store(credentials, false);
		}
		else
		{		
			//Store the credential as an append
			this.store(newCredential, true);
		}
	}
	
	/**
	 * Write out just one credential to the file store
	 *
	 * @param newCredential
	 * @param append
	 */
	public void store(HashMap<String,String> newCredential, boolean append)
	{
		try {
			int writeOption = Context.MODE_PRIVATE;
			if(append)
			{
				//If append we have to add the MODE_APPEND to the open file command
				writeOption = writeOption | Context.MODE_APPEND;
			}
			
			FileOutputStream os = context.openFileOutput(credentialStoreFile, writeOption);
			OutputStreamWriter fileWriter = new OutputStreamWriter(os);
			BufferedWriter out = new BufferedWriter(fileWriter);
			

			//Write the start credential tag
			out.write(credentialStartTag + "\n");
			//Write all keys and values
			for(Map.Entry<String, String> entry : newCredential.entrySet())
				out.write(entry.getKey() + ":" + entry.getValue() + "\n");
			
			//Write the end credential tag
			out.write(credentialEndTag + "\n");
			
			out.close();
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Load the credential store and return an array of Credentials from the store
	 */
	public ArrayList<HashMap<String,String>> getCredentials()
    {
		final ArrayList<HashMap<String,String>> credentials = new ArrayList<HashMap<String,String>>();

		loadFile(new LineVisitor()
		{
			private HashMap<String, String> currCredential = null;
			
			@Override
			public void visitLine(String line)
			{
				if(line.startsWith(credentialStartTag))
				{
					currCredential = new HashMap<String,String>();
					// The map is added as soon as the start tag is seen, so a block with no end
					// tag is still returned. Lines outside any block are ignored.
					credentials.add(currCredential);
				}
				else if(line.startsWith(credentialEndTag))
				{
					currCredential = null;
				}
				else if(line.length() > 0 && currCredential != null)
				{
					// Only the first colon splits, so "password:a:b" gives the value "a:b". A
					// non-empty line without a colon makes substring throw.
					int separatorIndex = line.indexOf(":");
					
					String key = line.substring(0, separatorIndex);
					String value = line.substring(separatorIndex+1);
					
					currCredential.put(key, value);
				}
			}
		});

		// If the file does not exist yet, the result is empty, because loadFile only prints
		// FileNotFoundException.
		return credentials;
    }


	/**
	 * Generic, reusable mechanism for loading lines from a credential store.
	 *
	 * @param visitor
	 */
	public void loadFile(LineVisitor visitor)
	{
		FileInputStream inputStream = null;

	     try {
	      StringBuilder stringBuilder = new StringBuilder();
	      String newline = System.getProperty("line.separator");

	      inputStream = context.openFileInput(credentialStoreFile);
	      BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
	      String line = null;

	      while((line = in.readLine()) != null)
	      {
	    	  stringBuilder.append(line).append(newline);
	    	  // Lines are passed to the visitor as they are read, so a read error part-way through
	    	  // leaves the visitor holding the lines read before it.
	    	  visitor.visitLine(line);
	      }

	     }
	     catch(FileNotFoundException fnfe)
	     {
	    	 fnfe.printStackTrace();
	     }
	     catch(IOException ioe)
	     {
	    	 ioe.printStackTrace();
	     }
	     finally
	     {
	    	 if(inputStream != null)
	    	 {
	    		try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				};
	    	 }
	     }
	}

	
	private interface LineVisitor
	{
		/**
		 * Visit lines of a credential file.
		 *
		 * @param line
		 */
		public void visitLine(String line);
	}
}
