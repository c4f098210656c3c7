/*
 * Shows a title-less screen with three choice buttons and hands the choice back to the activity
 * that started it as a result code: RESULT_OK for yes, 100 for later, 101 for never. onCreate sets
 * the layout before initChoiceButtons runs, because findViewById finds the buttons only after
 * setContentView.
 */
package com.galnoria.editor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class FeedbackActivity extends Activity {

	/**
	 * These values differ from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell all
	 * three choices apart.
	 */
	public int RESULT_LATER = 100;
	public int RESULT_NEVER = 101;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// window features must be requested before the content view is set
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_layout);
		this.initChoiceButtons();
		
	}

	protected void initChoiceButtons()
	{
		Button btn = (Button) this.findViewById(R.id.btnFeedbackYes);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				// Sets the code the caller receives in onActivityResult, and closes.
				setResult(Activity.RESULT_OK);
				finish();
			}
			
		});
		
		btn = (Button) this.findViewById(R.id.btnFeedbackLater);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_LATER);
				finish();
			}
			
		});
		
		btn = (Button) this.findViewById(R.id.btnFeedbackNo);
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_NEVER);
				finish();
			}
			
		});
	}
}
