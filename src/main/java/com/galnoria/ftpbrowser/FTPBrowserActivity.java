/*
 * Subclasses Activity without overrides, so it sets no layout of its own.
 */
package com.galnoria.ftpbrowser;

import android.app.Activity;

public class FTPBrowserActivity extends Activity {
}
