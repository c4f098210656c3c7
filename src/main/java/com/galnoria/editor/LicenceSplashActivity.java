/*
 * Shows the licence text with a link line appended and asks the user to accept it. The result code
 * tells the launching activity the choice, RESULT_OK for agree and RESULT_CANCELED for reject, and
 * either button closes the screen.
 */
package com.galnoria.editor;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnoria.licensing.AppLicenceInfo;

public class LicenceSplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.licence_splash);
		
		TextView licenceMsgView = (TextView) findViewById(R.id.LicenceTextView);
		SpannableString txt = new SpannableString(AppLicenceInfo.getLicenceText(getResources()) + getText(R.string.licence_link_txt));
		// Linkify turns URLs and similar text into clickable spans. LinkMovementMethod is what
		// makes taps on those spans open them; without it the links show but do nothing.
		Linkify.addLinks(txt, Linkify.ALL);
		licenceMsgView.setText(txt);
		licenceMsgView.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button btnReject = (Button) findViewById(R.id.btnLicenceReject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Button btnAgree = (Button) findViewById(R.id.btnLicenceAgree);
		btnAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
	}
}
