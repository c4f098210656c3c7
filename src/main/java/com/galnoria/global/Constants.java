/*
 * Builds the app's storage paths once, at class load, by appending fixed subfolders to the
 * external storage root, with samples nested under the galnoria folder.
 */
package com.galnoria.global;

import android.os.Environment;

/**
 * Unmodifiable constants.
 *
 */
public class Constants {

	public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String GALNORIA_HOME_DIR = SDCARD_DIR + "/galnoria/";
	
	public static final String GALNORIA_URL = "www.codeeditor.example";
	
	public static final String SAMPLES_HOME_DIR = GALNORIA_HOME_DIR + "samples/";
	
}
