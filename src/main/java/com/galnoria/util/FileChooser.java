/*
 * Runs a list screen in one of two modes. It can list every file found below a start directory,
 * flattened and sorted by name ignoring case, or the recently opened files, newest first. onCreate
 * calls parseIntent to pick the mode, then initialize to fill the lists, and displayFiles to bind
 * mFileList to an adapter. onListItemClick maps the clicked position back into mFiles or
 * filesHistory, so those lists must stay in displayed order. It then returns the file's absolute
 * path, plus its saved position for history entries, through setResult.
 */
package com.galnoria.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnoria.editor.FileHistoryHandler;
import com.galnoria.editor.FileHistoryInfo;
import com.galnoria.editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class FileChooser extends ListActivity
{

	public static final String DEFAULT_DIRECTORY_EXTRA_IN = "com.galnoria.util.FileChooser.START_DIRECTORY_EXTRA_IN";
	public static final String FILE_SOURCE_EXTRA_IN = "com.galnoria.util.FileChooser.FILE_SOURCE_EXTRA_IN";
	public static final String PICKED_FILEPATH_EXTRA_OUT = "com.galnoria.util.FileChooser.PICKED_FILEPATH_EXTRA_OUT";
	public static final String FILE_POSITION_EXTRA_OUT = "com.galnoria.util.FileChooser.FILE_POSITION_EXTRA_OUT";
	
	
	public static final String FILE_HISTORY_SOURCE = "@openedFileHistory";
	
	private FileHistoryHandler fileHistoryHandler;
	/**
	 * Entry i matches label i in mFileList; onListItemClick depends on that.
	 */
	private LinkedList<FileHistoryInfo> filesHistory;

	protected File mRoot; //set in getDirectory
	protected ArrayList<String> mFileList; //filled in getFiles
	protected ArrayList<File> mFiles; //the files behind mFileList, in its order

	private final String windowTitle = "File Chooser";
	private String initialPath = "";
	private boolean loadFileHistory = false;
	private boolean mRadio;  //set in initialize

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelister);

		parseIntent();
		initialize("", initialPath, false);
	}

	public void parseIntent()
	{
		// A missing or empty extra falls back to "/sdcard"; the FILE_HISTORY_SOURCE marker
		// switches to history mode instead of naming a directory.
		initialPath = getIntent().getStringExtra(DEFAULT_DIRECTORY_EXTRA_IN);
		if (initialPath == null || "".equals(initialPath))
		{
			initialPath = "/sdcard";
		}
		else
			if (initialPath.equals(FILE_HISTORY_SOURCE))
			{
				loadFileHistory = true;
				
			}
				

	}

	public void initialize(String title, String path, Boolean radio)
	{
		setTitle(getString(R.string.app_name) + " Recent Files" +  " > " + title);
		// onCreate always passes false, so the plain single-line layout is used.
		mRadio = radio;
		mFileList = new ArrayList<String>();
		mFiles = new ArrayList<File>();
		
		if (loadFileHistory)
		{
			fileHistoryHandler = new FileHistoryHandler(this);
			
			filesHistory = fileHistoryHandler.getRecentFilesNewestFirst();

			for (FileHistoryInfo fileInfo : filesHistory)
			{				
				String fileName = fileInfo.file.getName() + " (" + fileInfo.file.getParent() + ")";
				
				// Labels over 42 characters keep their first 43 characters and get "...)" so the
				// closing parenthesis reappears; a 60-character label becomes 47 characters.
				if (fileName.length() > 42)
					fileName = fileName.substring(0, 43) + "...)";
				
				mFileList.add(fileName);
			}
			
			displayFiles();
			
		}
		else if (getDirectory(path))
		{
			getFiles(mRoot);
			displayFiles();
		}
		
	}

	public void refreshRoot()
	{
		getFiles(mRoot);
		displayFiles();
	}

	private boolean getDirectory(String path)
	{
		TextView tv = (TextView)findViewById(R.id.filelister_message);

		boolean success;

		String cardstatus = Environment.getExternalStorageState();

		// handle errors
		if (cardstatus.equals(Environment.MEDIA_REMOVED) ||
				cardstatus.equals(Environment.MEDIA_UNMOUNTABLE))
		{
			tv.setText(getString(R.string.sdcard_error));
			success = false;
		}
		else if (cardstatus.equals(Environment.MEDIA_UNMOUNTED))
		{
			tv.setText(getString(R.string.sdcard_error));
			success = false;
		}
		else if (cardstatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			tv.setText(getString(R.string.sdcard_error));
			success = false;
		}
		else
		{
			// For any other storage state, mRoot is pointed at path without checking that it
			// exists; if it is not a directory, getFiles lists path itself as the only entry.
			boolean made = true;

			// use root directory:
			mRoot = new File (path);
			if (!made)
			{
				tv.setText(getString(R.string.directory_error, path));
				success = false;
			}
			else
			{
				success = true;
			}
		}
		return success;
	}

	/**
	 * Walks the tree depth first and adds only non-directory files, so folders never appear and
	 * equal names from different folders show up as separate, indistinguishable entries.
	 */
	private void getFiles(File file)
	{
		if(file.isDirectory())
		{
			File[] listFile = file.listFiles();
			// null when the directory cannot be read
			if (listFile != null)
			{
				for(File fil : listFile)
				{
					this.getFiles(fil);
				}
			}
		}
		else
		{
			mFileList.add(file.getName());
			mFiles.add(file);
		}
	}

	private void displayFiles()
	{

		// History entries skip sorting so they keep newest-first order, which filesHistory shares.
		if (!loadFileHistory) {
			Collections.sort(mFileList, String.CASE_INSENSITIVE_ORDER);
			// the same stable sort by name keeps mFiles in mFileList's order
			Collections.sort(mFiles, new Comparator<File>() {
				public int compare(File a, File b) {
					return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
				}
			});
		}
		
		ArrayAdapter<String> fileAdapter;

		if(mRadio)
		{
			getListView().setItemsCanFocus(false);
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			fileAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mFileList);
		}
		else
		{
			fileAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFileList);
		}

		setListAdapter(fileAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file;
		
		// position indexes the list that matches the current mode, which is why both lists must
		// share the adapter's order.
		if (!loadFileHistory)
			 file = mFiles.get(position);
		else
			 file = filesHistory.get(position).file;
			
		Intent resultIntent = new Intent();
		resultIntent.putExtra(PICKED_FILEPATH_EXTRA_OUT, file.getAbsolutePath());
		
		if (loadFileHistory)
			resultIntent.putExtra(FILE_POSITION_EXTRA_OUT, filesHistory.get(position).filePosition);

		setResult(RESULT_OK, resultIntent);
		finish();

	}
}
