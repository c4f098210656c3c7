package com.galnoria.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.galnoria.editor.FileBrowserActivity;
import com.galnoria.global.Settings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;

public class FilePickerWrapper {

	private int ROOT_REQUEST_CODE = 9000;
	private int maxRequestCode = this.ROOT_REQUEST_CODE;
	private int REQUEST_CODE_ADD_STEP = 5;

	private LinkedList<Integer> availableRequestCodes = new LinkedList<Integer>();
	private HashMap<Integer, FilePickedListener> usedRequestCodes = new HashMap<Integer, FilePickedListener>();

	private String preferredFilePickerIntent = null;
	private String PICK_FILE_INTENT_ESTRONGS = "com.estrongs.action.PICK_FILE";
	private String PICK_FILE_INTENT_OI = "org.openintents.action.PICK_FILE";

	public interface FilePickedListener {
		public void onFilePicked(File fileToLoad);

		public void onNoFilePicker();
	}

	/*
	 * This method initiates the file picker system by starting file picker
	 * activity automatically keeping all the request codes in pool and waiting
	 * for file pick event to be triggered.
	 */
	public void pickFile(FilePickedListener listener, String defaultDirectory, Activity activity) {

		Integer requestCode = this.getNextRequestCode();

		this.usedRequestCodes.put(requestCode, listener);

		PickFileSpecification pickFileSpec = new PickFileSpecification();

		pickFileSpec.activity = activity;
		pickFileSpec.requestCode = requestCode;


		
		
		if (Settings.isUseInternalBrowser)
		{
			//Check if we can inform the user that the file browser can be accessed through settings
			
			SharedPreferences settings = activity.getSharedPreferences("MobileCodeEditorPreferences", 0);
			boolean isFirstInternalFileBrowserAccess = settings.getBoolean("HasFirstInternalFileBrowserAccess", false);
			
			if (!isFirstInternalFileBrowserAccess) {
				
				Toast.makeText(activity, "Go to settings to use external browser.",Toast.LENGTH_LONG).show();
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("HasFirstInternalFileBrowserAccess", true);
				editor.commit();
			}
			
			Intent intent = new Intent(activity, FileBrowserActivity.class);
			
			
			intent.setData(Uri.fromFile(new File(defaultDirectory)));
			
			pickFileSpec.activity.startActivityForResult(intent, pickFileSpec.requestCode);
			
		} else
			this.pickFileWithExternalPicker(defaultDirectory, pickFileSpec);

		
	}

	/**
	 * This method handles the control after file picker activity returns.
	 * 
	 * @param uniqueRequestCode
	 *            This identifies the request that initiated the file pick.
	 * 
	 * @param data
	 *            The intent which carries the picked file.
	 */
	public void handleFilePicked(int uniqueRequestCode,
			int uniqueResultCode,
			Intent data) {

		Integer requestCodeInteger = uniqueRequestCode;

		if (this.usedRequestCodes.containsKey(uniqueRequestCode)) {

			FilePickedListener listener = this.usedRequestCodes
					.remove(requestCodeInteger);

			File pickedFile = FilePickerWrapper.extractFileFromIntent(data);

			listener.onFilePicked(pickedFile);

			this.availableRequestCodes.addLast(requestCodeInteger);

		}

	}

	/**
	 * This method handles the control when no file picker application is
	 * available for the scenario.
	 * 
	 * @param uniqueRequestCode
	 *            This identifies the request that initiated the file pick.
	 */
	public void handleNoFilePicker(int uniqueRequestCode) {

		Integer requestCodeInteger = uniqueRequestCode;

		if (this.usedRequestCodes.containsKey(uniqueRequestCode)) {

			FilePickedListener listener = this.usedRequestCodes
					.remove(requestCodeInteger);

			listener.onNoFilePicker();

			this.availableRequestCodes.addLast(requestCodeInteger);

		}

	}

	/**
	 * This method is used to extract the picked file from the intent passed.
	 * 
	 * @param data
	 *            The intent which carries the picked file information.
	 * @return pickedFile The file picked by the user.
	 */
	public static File extractFileFromIntent(Intent data) {
		File pickedFile = null;

		if (data == null) {

			return pickedFile;

		}

		String dataString = data.getDataString();

		if (dataString == null) {

			return pickedFile;

		}

		URI pickedFileURI;

		try {

			pickedFileURI = new URI(dataString);

		} catch (URISyntaxException e) {

			e.printStackTrace();
			return null;

		}

		pickedFile = new File(pickedFileURI);

		return pickedFile;
	}

	public Integer getNextRequestCode() {

		if (this.availableRequestCodes.size() == 0) {

			for (int requestCode = this.maxRequestCode; requestCode < this.maxRequestCode
					+ this.REQUEST_CODE_ADD_STEP; requestCode++) {

				this.availableRequestCodes.addLast(requestCode);

			}

			this.maxRequestCode += this.REQUEST_CODE_ADD_STEP;

		}

		return this.availableRequestCodes.removeFirst();

	}

	/*
	 * This method will try to initiate Pick File Activity using the intent list
	 * provided. In case a Pick File Activity is not present, it moves to the
	 * next intent in the list.
	 */
	protected void pickFileWithExternalPicker(String defaultDirectory,
			LinkedList<String> intentList, PickFileSpecification pickFileSpec) {

		if (intentList.size() == 0) {

			this.handleNoFilePicker(pickFileSpec.requestCode);
			return;

		}

		String currIntentName = intentList.removeFirst();

		Intent currIntent = new Intent(currIntentName);
		Uri uri = Uri.fromFile(new File(defaultDirectory));
		currIntent.setData(uri);

		try {
			
			pickFileSpec.activity.startActivityForResult(
					currIntent,
					pickFileSpec.requestCode);
			
			this.preferredFilePickerIntent = currIntentName;

		} catch (ActivityNotFoundException e) {
			
			this.pickFileWithExternalPicker(defaultDirectory, intentList,
					pickFileSpec);
			
		}

	}

	protected void pickFileWithExternalPicker(String defaultDirectory,
			PickFileSpecification pickFileSpec) {

		if (this.preferredFilePickerIntent == null) {

			LinkedList<String> intentList = new LinkedList<String>();

			intentList.addLast(PICK_FILE_INTENT_OI);
			intentList.addLast(PICK_FILE_INTENT_ESTRONGS);
			
			this.pickFileWithExternalPicker(defaultDirectory, intentList,
					pickFileSpec);
			
		} else {
			
			Intent currIntent = new Intent(this.preferredFilePickerIntent);
			Uri uri = Uri.fromFile(new File(defaultDirectory));
			currIntent.setData(uri);
			try {
				
				pickFileSpec.activity.startActivityForResult(currIntent, pickFileSpec.requestCode);
				
			} catch (ActivityNotFoundException e) {

				this.preferredFilePickerIntent = null;
				this.pickFileWithExternalPicker(defaultDirectory, pickFileSpec);
				
			}
			
		}

	}

	public static class PickFileSpecification {

		public Activity activity;
		public int requestCode;

	}

}
