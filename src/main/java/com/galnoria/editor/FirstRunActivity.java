/*
 * Runs a first-run tutorial as a sequence of string-resource steps that the Next and Prev buttons
 * move through. currStep is the step on screen, pastSteps holds the steps already passed and
 * futureSteps the steps still ahead. The count of past steps is the position: it picks the caption
 * and the side effects, and it is the only value saved across restarts. onCreate must fill the
 * lists through initTutorial before its first nextStep.
 */
package com.galnoria.editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

public class FirstRunActivity extends Activity {
	public static String HELP_ONLY_EXTRA = "com.galnoria.editor.FirstRunActivity.helpOnly";
	private LinkedList<Integer> pastSteps = new LinkedList<Integer>();
	private LinkedList<Integer> futureSteps = new LinkedList<Integer>();
	private ArrayList<CharSequence> captions = new ArrayList<CharSequence>();
	private TextView captionText, tutorialText;
	private LinearLayout sampleButtonsLayout;
	/**
	 * Null only before the first nextStep, so that call adds nothing to pastSteps.
	 */
	private Integer currStep = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.first_time_tutorial);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		captionText = (TextView) findViewById(R.id.txtCaption);
		tutorialText = (TextView) findViewById(R.id.TutorialTextView);
		sampleButtonsLayout = (LinearLayout) findViewById(R.id.SampleButtonsLayout);
		
		Button btnNext = (Button) findViewById(R.id.btnTutorialNext);
		btnNext.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				nextStep();
			}
		});

		Button btnPrev = (Button) findViewById(R.id.btnTutorialPrev);
		btnPrev.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				previousStep();
			}
		});
		
		initTutorial();
		nextStep();

		if (getIntent() != null) {
			boolean helpOnly = getIntent().getBooleanExtra(HELP_ONLY_EXTRA, false);
			if (helpOnly && savedInstanceState == null) {
				// Lands on the fourth step with three past steps. goToStep passes false, so
				// neither keyboard settings nor the input method picker opens. A restart goes
				// back to its saved step instead, in onRestoreInstanceState.
				goToStep(4);
			}
		}
	}
	
	/**
	 * Everything depends on pastSteps.size(), not on currStep. Size 2 is the third step, which
	 * opens input method settings, and size 3 opens the input method picker. Size 5 is reached by
	 * Next on the fifth step and closes the activity. Going back or jumping passes false, so those
	 * system screens open only when Next reaches the step.
	 */
	public void updateTutorialText(boolean doExternalActions) {
		if (pastSteps.size() < captions.size()) {
			captionText.setText(captions.get(pastSteps.size()));
		}
		
		switch(pastSteps.size()) {
		case 2:
			if (doExternalActions) {
				showKeyboardSettings();
			}
			sampleButtonsLayout.setVisibility(View.GONE);
			break;
		case 3:
			if (doExternalActions) {
				InputMethodManager imm =
						(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.showInputMethodPicker();
			}
			sampleButtonsLayout.setVisibility(View.VISIBLE);
			break;
		case 4:
			sampleButtonsLayout.setVisibility(View.GONE);
			break;
		case 5:
			this.finish();
			break;
		}
		
		// currStep is a string resource id, so the text comes from resources; Linkify then turns
		// web addresses in it into links.
		tutorialText.setText(currStep);
		Linkify.addLinks(tutorialText, Linkify.WEB_URLS);
	}

	public void updateTutorialText() {
		updateTutorialText(true);
	}
	
	public void nextStep() {
		moveNextStep();
		updateTutorialText();
	}

	/**
	 * Whenever futureSteps is empty the step becomes tutorial_step_6, so Next never runs out of
	 * steps.
	 */
	public void moveNextStep() {
		if (currStep != null) {
			pastSteps.addLast(currStep);
		}
		
		if (futureSteps.size() > 0) {
			currStep = futureSteps.removeFirst();
		} else {
			currStep = R.string.tutorial_step_6;
		}
	}
	
	public void showKeyboardSettings() {
		// If no activity handles this action, a long toast asks the user to enable the keyboard by
		// hand instead of crashing.
		Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, 
					"Opening settings failed. Please manually go to Settings->Locale and Text " +
							"and enable Galnoria keyboard", Toast.LENGTH_LONG)
							.show();
		}
	}

	/**
	 * Putting currStep back at the front of futureSteps keeps the original order, so Next replays
	 * the same step. On the first step nothing moves and the screen is only redrawn.
	 */
	public void previousStep() {
		if (pastSteps.size() > 0) {
			futureSteps.addFirst(currStep);
			currStep = pastSteps.removeLast();
		}
		updateTutorialText(false);
	}
	
	/**
	 * The five steps and the five captions pair up by position.
	 */
	public void initTutorial() {
		futureSteps.add(R.string.tutorial_step_1);
		futureSteps.add(R.string.tutorial_step_2);
		futureSteps.add(R.string.tutorial_step_3);
		futureSteps.add(R.string.tutorial_step_4);
		futureSteps.add(R.string.tutorial_step_5);
		
		captions.add(getString(R.string.tutorial_caption_1));
		captions.add(getString(R.string.tutorial_caption_2));
		captions.add(getString(R.string.tutorial_caption_3));
		captions.add(getString(R.string.tutorial_caption_4));
		captions.add(getString(R.string.tutorial_caption_5));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("com.galnoria.editor.FirstRunAcitivity.tutorialStep", pastSteps.size());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int step = savedInstanceState.getInt("com.galnoria.editor.FirstRunAcitivity.tutorialStep");
		// the saved value counts past steps, goToStep takes a 1-based step number
		goToStep(step + 1);
	}

	/**
	 * Only moves forward: if step - 1 past steps already exist, the current step is just redrawn.
	 * Example: goToStep(4) from the first step calls moveNextStep three times, which leaves
	 * tutorial_step_4 on screen.
	 */
	protected void goToStep(int step) {
		while (pastSteps.size() < step - 1) {
			moveNextStep();
		}
		updateTutorialText(false);
	}
}
