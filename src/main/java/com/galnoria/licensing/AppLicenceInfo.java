/*
 * Compares the licence version the user accepted, stored as a float under LicenceAcceptedVersion,
 * with the current version parsed from a string resource. A missing entry reads as 0, so it fails
 * any positive version. After updateLicenceToCurrent stores the current version,
 * isCurrentLicenceValid returns true until the resource version increases.
 */
package com.galnoria.licensing;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.galnoria.editor.R;

public class AppLicenceInfo {

	public static float getLicenceVersion(Resources res) {
		return Float.valueOf(res.getString(R.string.licence_version));
	}

	public static String getLicenceText(Resources res) {
		return res.getString(R.string.licence_text);
	}
	
	public static boolean isCurrentLicenceValid(SharedPreferences settings, Resources res) {
		float acceptedLicenceVersion = settings.getFloat("LicenceAcceptedVersion", 0);
		return acceptedLicenceVersion >= getLicenceVersion(res);
	}
	
	public static void updateLicenceToCurrent(SharedPreferences settings, Resources  res) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("LicenceAcceptedVersion", getLicenceVersion(res));
		editor.commit();
	}
}
