package com.galnoria.editor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at the URL given in TARGET_URL_EXTRA, with JavaScript on so that a script run in
 * the local browser works.
 */
public class WebViewActivity extends Activity {
	public static String TARGET_URL_EXTRA = "com.galnoria.editor.WebViewActivity.targetUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(TARGET_URL_EXTRA));
	}
}
