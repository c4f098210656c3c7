package com.galnoria.editor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Scanner;

/**
 * Keeps recently opened files oldest first, capped at MAX_FILE_HISTORY_LENGTH. They are stored one
 * line per entry in an app-private file.
 */
public class FileHistoryHandler {
	
	private static int MAX_FILE_HISTORY_LENGTH = 15;
	private static String fileHistoryFile = "fileHistory.txt";
	
	private Context context;
	private LinkedList<FileHistoryInfo> fileHistory;
	private LinkedList<FileHistoryInfo> fileHistoryNewestFirst;
	private boolean loaded = false;
	private boolean saveAlways = true;

	public FileHistoryHandler(Context context) {
		this.context = context;
		this.fileHistory = new LinkedList<FileHistoryInfo>();
		this.fileHistoryNewestFirst = new LinkedList<FileHistoryInfo>();
	}
	
	public void load() {
	    // Lock file history file access only one can access it at a time.
  	  	synchronized (fileHistoryFile) {
  	  		FileInputStream is = safeOpenHistoryFile();
  	  		fileHistory.clear();
  	  		fileHistoryNewestFirst.clear();
  			Scanner scanner = new Scanner(is);
  			while (scanner.hasNextLine()){
  				final String currLine = scanner.nextLine();
  				FileHistoryInfo fileInfo = FileHistoryInfo.loadFromString(currLine);
  				fileHistory.add(fileInfo);
  				fileHistoryNewestFirst.addFirst(fileInfo);
  			}
  			loaded = true;
  			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}		
	}
	
	public void save() {
		try {
	    	// Lock file history file access only one can access it at a time.
	  	  	synchronized (fileHistoryFile) {
	  	  		// MODE_PRIVATE truncates the file, so the whole list is rewritten. Each entry
	  	  		// string already ends in "\n".
	  	  		FileOutputStream os = context.openFileOutput(fileHistoryFile, Context.MODE_PRIVATE);
	  	  		try {
		  	  		for(FileHistoryInfo fileInfo : fileHistory) {
		  	  			String fileInfoString = fileInfo.saveToString();
		  	  			os.write(fileInfoString.getBytes());
		  	  		}
	  	  		} finally {
	  	  			os.close();
	  	  		}
	  	  	}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Opens the history file, creating an empty one first if it does not exist yet.
	public FileInputStream safeOpenHistoryFile() {
		FileInputStream is = null;
  		try {
			is = context.openFileInput(fileHistoryFile);
		} catch (FileNotFoundException e) {
			try {
				//write an empty string to file.
				context.openFileOutput(fileHistoryFile, Context.MODE_PRIVATE).close();
				is = context.openFileInput(fileHistoryFile);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
  		// Returns null if the file could neither be opened nor created.
  		return is;
	}

	public LinkedList<FileHistoryInfo> getRecentFiles() {
		if(!loaded) {
			load();
		}
		return fileHistory;
	}
	
	public LinkedList<FileHistoryInfo> getRecentFilesNewestFirst() {
		if(!loaded) {
			load();
		}
		return fileHistoryNewestFirst;
	}

	/**
	 * An entry with the same absolute path is moved to the end with the new selection position.
	 * Adding a 16th entry drops the oldest, and the list is saved immediately.
	 */
	public void addRecentFile(File file, int selectionStart) {
		if(!loaded) {
			load();
		}
		// Check if we have the file so we can remove it from list to put it on top
		int i = 0;
		int removeFileAt = -1;
		for(FileHistoryInfo fileInfo : fileHistory) {
			if(fileInfo.file.getAbsolutePath().equals(file.getAbsolutePath())) {
				removeFileAt = i;
				break;
			}
			i++;
		}
		if(removeFileAt >= 0) {
			fileHistoryNewestFirst.remove(fileHistory.remove(removeFileAt));
		}
		
		FileHistoryInfo newFileInfo = new FileHistoryInfo();
		newFileInfo.file = new File(file.getAbsolutePath());
		newFileInfo.fileOpenedDate = new Date();
		newFileInfo.filePosition = selectionStart;
		
		fileHistory.add(newFileInfo); // We will add it as last and we will read from end.
		fileHistoryNewestFirst.addFirst(newFileInfo);
		if(fileHistory.size() > MAX_FILE_HISTORY_LENGTH) {
			fileHistory.removeFirst(); // remove the old one.
			fileHistoryNewestFirst.removeLast();
		}
		
		if(this.saveAlways) {
			save();
		}
	}	
}
