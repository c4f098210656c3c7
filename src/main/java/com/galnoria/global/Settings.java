/*
 * Mirrors user preferences in mutable static fields that other code reads directly. Until
 * rereadSettings runs, the fields hold the defaults declared here. rereadSettings reloads every
 * value field from the default SharedPreferences, so changed preferences are seen only after it is
 * called again. saveFontSize stores the in-memory font size only when no stored entry exists.
 */
package com.galnoria.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
	
	//SHARED PREFERENCE KEYS
	public static String isTrackingEnabledPrefKey = "analyticsEnabled";
	/**
	 * These fields name entries in the default SharedPreferences and are not final, so reassigning
	 * one changes which entry is read.
	 */
	public static String isAutoclosePairsPrefKey = "autoclosePairs";
	public static String isShowAutocompleteButtonPairsPrefKey = "showAutocompleteButton";
	public static String isMonospaceFontPrefKey = "monospaceFont";
	public static String fontSizePrefKey = "fontSize";
	public static String colorSchemeKey = "colorScheme";
	public static String noHighlightingThresholdKey = "noHighlightingThreshold";
	public static String fastModeThresholdKey = "fastModeThreshold";
	public static String isShowExtraKeysKey = "showExtraKeys";
	public static String keyRowKindKey = "keyRowKind";
	public static String isWordWrapKey = "wordWrap";
	public static String isUseInternalBrowserKey = "useInternalBrowser";
	
	//DEFAULT VALUES
	public static boolean isTrackingEnabled = true;
	/**
	 * rereadSettings repeats these same values as its fallbacks, so a changed default must also be
	 * changed there.
	 */
	public static boolean isAutoclosePairs = true;
	public static boolean isShowAutocompleteButton = true;
	public static boolean isMonospaceFont = false;
	public static float fontSize = 18;
	public static String colorScheme = "day";
	public static int noHighlightingThreshold = 70000;
	public static int fastModeThreshold = 150000;
	public static boolean isShowExtraKeys = true;
	public static String keyRowKind = "by_language";
	public static boolean isWordWrap = false;
	public static boolean isUseInternalBrowser = true;
	
	public static void rereadSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Settings.isTrackingEnabled = prefs.getBoolean(Settings.isTrackingEnabledPrefKey, true);
		Settings.isAutoclosePairs = prefs.getBoolean(Settings.isAutoclosePairsPrefKey, true);
		Settings.isShowAutocompleteButton = prefs.getBoolean(Settings.isShowAutocompleteButtonPairsPrefKey, true);
		Settings.isMonospaceFont = prefs.getBoolean(Settings.isMonospaceFontPrefKey, false);
		Settings.isShowExtraKeys = prefs.getBoolean(Settings.isShowExtraKeysKey, true);
		// The font size and both thresholds are stored as strings and parsed here. A stored "20"
		// gives 20.0f, while "abc" throws NumberFormatException and resets the field to its
		// default.
		String fs = prefs.getString(Settings.fontSizePrefKey, "18.0");
		Settings.isWordWrap = prefs.getBoolean(Settings.isWordWrapKey, false);
		Settings.isUseInternalBrowser = prefs.getBoolean(Settings.isUseInternalBrowserKey, true);
		try {
			Settings.fontSize = Float.parseFloat(fs);
		} catch(NumberFormatException e) {
			Settings.fontSize = 18;
		}
		String nht = prefs.getString(Settings.noHighlightingThresholdKey, "70000");
		try {
			Settings.noHighlightingThreshold = Integer.parseInt(nht);
		} catch(NumberFormatException e) {
			Settings.noHighlightingThreshold = 70000;
		}
		String fmt = prefs.getString(Settings.fastModeThresholdKey, "150000");
		try {
			Settings.fastModeThreshold = Integer.parseInt(fmt);
		} catch(NumberFormatException e) {
			Settings.fastModeThreshold = 150000;
		}
		Settings.colorScheme = prefs.getString(Settings.colorSchemeKey, "day");
		Settings.keyRowKind = prefs.getString(Settings.keyRowKindKey, "by_language");
	}
	
	public static void saveFontSize(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The font size is written only when the key is absent, so a value already stored is never
		// overwritten. String.valueOf(18f) yields "18.0", which is the same string rereadSettings
		// uses as its default.
		if(!prefs.contains(Settings.fontSizePrefKey)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(Settings.fontSizePrefKey, String.valueOf(Settings.fontSize));
			// commit writes synchronously and blocks the caller until the value is stored.
			editor.commit();
		}
	}
	
}
