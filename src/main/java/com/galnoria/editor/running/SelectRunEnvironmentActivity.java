/*
 * Lets the user pick how to run an edited source file (on the ideone service, in WebViewActivity,
 * or through SL4A) and can remember that pick for each language. Intent extras read in onCreate
 * set the file path, the language model, which of the three buttons are shown, and whether a
 * remembered pick may fire on its own. Each choose method first records the pick when the checkbox
 * is ticked. It then either launches the run directly or shows a managed dialog (ideone terms,
 * temp-file consent, install help) whose buttons complete or abandon the run. Remembered picks are
 * stored as one preference string of tab-separated name/code lines, loaded lazily into
 * defaultChoiceMap.
 */
package com.galnoria.editor.running;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.galnoria.editor.CodeEditorActivity;
import com.galnoria.editor.EditorEngine;
import com.galnoria.editor.R;
import com.galnoria.editor.WebViewActivity;
import com.galnoria.editor.languages.BaseLanguageModel;
import com.galnoria.editor.languages.HTMLLanguageModel;
import com.galnoria.editor.languages.JavaScriptLanguageModel;
import com.galnoria.editor.languages.LanguageModelFactory;
import com.galnoria.global.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectRunEnvironmentActivity extends Activity {

	/**
	 * Dialog ids passed to showDialog; this one and the two declared further down must all differ
	 * so onCreateDialog's switch builds the right dialog.
	 */
	private static final int DIALOG_INSTALL_SCRIPTING_LAYER = 11;	
	
	/**
	 * Extra keys; the file path and language-name keys are reused when forwarding to
	 * IdeoneConsoleActivity, so that activity reads the same names.
	 */
	public static String INTENT_WEB_BROWSER = "tqSelectRunEnv_webBrowser";
	public static String INTENT_SL4A = "tqSelectRunEnv_SL4A";
	public static String INTENT_IDEOne = "tqSelectRunEnv_IDEOne";
	public static String INTENT_FILE_PATH = "tqSelectRunEnv_filePath";
	public static String INTENT_LANGUAGE_MODEL_NAME = "tqSelectRunEnv_languageModelName";
	public static String INTENT_OVERRIDE_DEFAULT = "tqSelectRunEnv_overrideDefault";
	
	private static String TRACKER_URL_IDEONE = "/run/ideone";
	private static String TRACKER_URL_LOCAL_BROWSER_HTML = "/run/localBrowserHTML";
	private static String TRACKER_URL_LOCAL_BROWSER_JS = "/run/localBrowserJS";
	private static String TRACKER_URL_SL4A = "/run/sl4a";
	
	/**
	 * Each allow flag stays false when its extra is absent, which hides the matching button in
	 * onCreate.
	 */
	private boolean allowIdeOne = false;
	private boolean allowSL4A = false;
	private boolean allowWebBrowser = false;
	/**
	 * When true, a remembered choice is not run automatically, so the user always sees the picker.
	 */
	private boolean overrideDefault = false;
	private String filePath = null;
	private BaseLanguageModel languageModel = null;
	private CheckBox chbRememberForFileType;
	
	private static String JS_TEST_SUFFIX = ".tq_tmp_tst"; // suffix of the temp file used to run JS
	private static String TEMPLATE_FILE_NAME_PLACEHOLDER = "<tq_testing_file_name/>"; // placeholder for the file name in the HTML template
	/**
	 * Maps language name to choice code; null until parseDefaultChoices first loads it, after
	 * which the same map is updated in place and written back whole.
	 */
	private Map<String, Integer> defaultChoiceMap = null;
	
	/**
	 * These codes are persisted in preferences, so changing a value would make stored choices
	 * launch a different method or none.
	 */
	public static int CHOICE_CODE_IDEONE = 1;
	public static int CHOICE_CODE_LOCAL_BROWSER = 2;
	public static int CHOICE_CODE_SL4A = 3;
	
	// Google Analytics tracking
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.run_select_environment);
	    
	    chbRememberForFileType = (CheckBox) findViewById(R.id.chbRememberForFileType);
	    
	    // Set the listeners for the buttons
	    Button button = (Button) findViewById(R.id.btnIdeone);
	    button.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        chooseIdeone();
	      }
	    });
	
	    button = (Button) findViewById(R.id.btnLocalBrowser);
	    button.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        chooseLocalBrowser();
	      }
	    });
	
	    button = (Button) findViewById(R.id.btnScriptingLayer);
	    button.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        chooseScriptingLayer();
	      }
	    });
	        
	    TextView textView = (TextView) findViewById(R.id.tvFileName);
        
        // Read intent
        readIntent();
           
        // readIntent must have run first, since filePath is only set there; when the file doesn't
        // exist the label keeps its layout text.
        File realFile = new File(filePath);
        if(realFile.exists()) {
        	textView.setText("File: "+realFile.getName());
        }

        // Hide execution methods that are not allowed
        if(!allowIdeOne) {
        	button = (Button) findViewById(R.id.btnIdeone);
        	button.setVisibility(View.GONE);
        }
        
        if(!allowWebBrowser) {
        	button = (Button) findViewById(R.id.btnLocalBrowser);
        	button.setVisibility(View.GONE);
        }
        
        if(!allowSL4A) {
        	button = (Button) findViewById(R.id.btnScriptingLayer);
        	button.setVisibility(View.GONE);
        }
        
        // The map is loaded before the lookup. A remembered code for this language starts that run
        // straight from onCreate with no click; for example, a stored 2 calls chooseLocalBrowser.
        // The comparisons unbox the Integer, so they compare values, not references.
        parseDefaultChoices();
        Integer defaultChoiceCode = defaultChoiceMap.get(languageModel.getName());
        if (defaultChoiceCode != null && overrideDefault == false) {
        	if (defaultChoiceCode == CHOICE_CODE_IDEONE) {
        		chooseIdeone();
        	} 
        	else if(defaultChoiceCode == CHOICE_CODE_LOCAL_BROWSER) {
        		chooseLocalBrowser();
        	}
        	else if(defaultChoiceCode == CHOICE_CODE_SL4A) {
        		chooseScriptingLayer();
        	}
        }
	}

	/**
	 * Each string field is only replaced when the intent carries its extra; missing extras leave
	 * filePath and languageModel null.
	 */
	private void readIntent() {

        Intent i = getIntent();
        if(i!= null) {
	        allowIdeOne = i.getBooleanExtra(INTENT_IDEOne, false);
	        allowWebBrowser = i.getBooleanExtra(INTENT_WEB_BROWSER, false);
	        allowSL4A = i.getBooleanExtra(INTENT_SL4A, false);
	        overrideDefault = i.getBooleanExtra(INTENT_OVERRIDE_DEFAULT, false);
        }
        
        if (i != null && i.getStringExtra(INTENT_FILE_PATH) != null) {
            filePath = i.getStringExtra(INTENT_FILE_PATH);
        }
        
        if(i != null && i.getStringExtra(INTENT_LANGUAGE_MODEL_NAME) != null) {        	
        	String languageModelName = i.getStringExtra(INTENT_LANGUAGE_MODEL_NAME);
            LanguageModelFactory lmf = new LanguageModelFactory(this);
        	languageModel = lmf.getLanguageModelForName(languageModelName);        	
        }
	}

	/**
	 * The pick is remembered before the terms check, so it is stored even if the user then rejects
	 * the terms. Once acceptance is stored, later runs skip the dialog and finish at once.
	 */
	public void chooseIdeone() {
		saveDialogPreferences(CHOICE_CODE_IDEONE);
		
		SharedPreferences settings = getSharedPreferences("MobileCodeEditorPreferences", 0);
		boolean accepted = settings.getBoolean("IdeOneAccepted", false);
		
		if (!accepted) {
			showDialog(DIALOG_CONFIRM_ACCEPT_IDEONE_LICENCE);
		} else {
			runIdeone();
			finish();
		}
	}
	
	/**
	 * Hands the path and the language name to IdeoneConsoleActivity, which performs the run; this
	 * screen does not wait for a result.
	 */
	private void runIdeone() {
		trackGoogleAnalytics(TRACKER_URL_IDEONE);
		Intent i = new Intent(this,
				IdeoneConsoleActivity.class);
		i.putExtra(INTENT_FILE_PATH, filePath);
		i.putExtra(INTENT_LANGUAGE_MODEL_NAME, languageModel.getName());
		startActivity(i);
	}
	
	private static final int DIALOG_CONFIRM_TEMP_JS_RUN_FILES = 100;
	private static final int DIALOG_CONFIRM_ACCEPT_IDEONE_LICENCE = 101;

	 /**
	  * With the managed-dialog API this runs once per id and the same Dialog is reused on later
	  * showDialog calls; an unknown id yields null.
	  */
	 @Override
	 protected Dialog onCreateDialog(int id) {
	
	   Dialog dialog = null;
	   switch (id) {
	   case DIALOG_INSTALL_SCRIPTING_LAYER:
		   dialog = createInstallAndroidScriptingDialog();
		   break;
	   case DIALOG_CONFIRM_TEMP_JS_RUN_FILES:
	   	   dialog = createConfirmTempJSRunFilesDialog();
	   	   break;
	   case DIALOG_CONFIRM_ACCEPT_IDEONE_LICENCE:
	   	   dialog = createConfirmAcceptIdeoneLicence();
	   	   break;
	   }
	
	   return dialog;
	 }
	 
	 /**
	  * Web addresses in the message string are linkified, and the movement method makes them
	  * tappable inside the dialog; Close only dismisses, leaving this screen open.
	  */
	 public Dialog createInstallAndroidScriptingDialog() {
			// Text view with clickable links as the dialog message
			TextView message = new TextView(this);
			
			final SpannableString s =
					new SpannableString(this.getText(R.string.no_scripting_layer_text));
			Linkify.addLinks(s, Linkify.WEB_URLS);
			message.setText(s);
			message.setMovementMethod(LinkMovementMethod.getInstance());
				
			return new AlertDialog.Builder(SelectRunEnvironmentActivity.this)
					.setTitle(R.string.no_scripting_layer_title)
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("Close", null)
					.setView(message)
					.create();
			
		}

	/**
	 * Accept commits the flag before running, so chooseIdeone goes straight to runIdeone next
	 * time. Reject or cancel just dismisses and leaves the picker open for another method.
	 */
	public Dialog createConfirmAcceptIdeoneLicence() {


		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.run_accept_ideone_terms);		
		dialog.setTitle("IDEOne Terms");

		TextView textView = (TextView) dialog.findViewById(R.id.tvIdeoneTermsExplained);
		SpannableString txt = new SpannableString("Selected method uses an external service to run the code. Code will be uploaded to the service via internet which may result in increased internet quota usage.\n\nThe ideone service has its own terms and conditions which can be found at http://ideone.com/terms .\n\nDo you accept these terms?");
		Linkify.addLinks(txt, Linkify.ALL);
		textView.setText(txt);

		Button button = (Button) dialog.findViewById(R.id.btnAccept);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("MobileCodeEditorPreferences", 0);
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("IdeOneAccepted", true);
				edit.commit();
				// and run the file at the selected language!
				runIdeone();
				dialog.dismiss();
				finish();
			}
		});
		
		button = (Button) dialog.findViewById(R.id.btnReject);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setCancelable(true);
		
		return dialog;
	}
	 

	/**
	 * Yes builds the temp file and opens it; No shows a toast and closes the screen without
	 * running.
	 */
	public Dialog createConfirmTempJSRunFilesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage("To run your code in browser a temp file has to be created in the same directory as the file you wish to run. Do you agree?")
		       .setCancelable(true)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   runJSInLocalBrowser();
		        	   dialog.dismiss();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Toast.makeText(SelectRunEnvironmentActivity.this, "Run code cancelled!", Toast.LENGTH_SHORT).show();
		                dialog.dismiss();
		                finish();
		           }
		       });
		return builder.create();
	}
	
	/**
	 * The class checks are exact, so a subclass of either model falls to the unsupported branch,
	 * which leaves the screen open. For JavaScript, an existing temp file counts as earlier
	 * consent and is reused without asking.
	 */
	public void chooseLocalBrowser() {
		saveDialogPreferences(CHOICE_CODE_LOCAL_BROWSER);
		if(languageModel != null && HTMLLanguageModel.class.equals(languageModel.getClass())) {
			trackGoogleAnalytics(TRACKER_URL_LOCAL_BROWSER_HTML);
			showHtml(filePath);
			finish();
		} else if(languageModel != null && JavaScriptLanguageModel.class.equals(languageModel.getClass())) {
			File tmpFile = runJSInLocalBrowserTempFile();
			if(tmpFile.exists()) {
				runJSInLocalBrowser();
			} else {
				showDialog(DIALOG_CONFIRM_TEMP_JS_RUN_FILES);
			}
		} else {
			Toast.makeText(this, "File extension not supported.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only computes the path and creates nothing; e.g. /sdcard/code/app.js maps to
	 * /sdcard/code/app.js.tq_tmp_tst, beside the source.
	 */
	private File runJSInLocalBrowserTempFile() {
		// temp file next to the original file
		File realFile = new File(filePath);
		String tmpFileName = realFile.getName()+JS_TEST_SUFFIX;
		String tmpFilePath = realFile.getParentFile().getPath()+File.separator+tmpFileName;
		return new File(tmpFilePath);
	}

	/**
	 * Copies the raw HTML template into the temp file, overwriting it, with each placeholder
	 * replaced by the bare source name. Because the temp file sits in the source's directory, that
	 * name resolves to the source when the page loads.
	 */
	private void runJSInLocalBrowser() {
		trackGoogleAnalytics(TRACKER_URL_LOCAL_BROWSER_JS);
		File realFile = new File(filePath);
		String tmpFilePath = this.runJSInLocalBrowserTempFile().getPath();
		// create temp file
		File tmpFile = new File(tmpFilePath);
		
		boolean success = false;
		BufferedReader templateIn = null;
		FileWriter tempOut = null;
		try {   		
    		templateIn = new BufferedReader(new InputStreamReader(this.getResources().openRawResource(R.raw.run_javascript_in_html_template)));
    		tempOut = new FileWriter(tmpFile, false);
    		String line = templateIn.readLine();
    		while(line != null) {
    			String newLine = line.replace(TEMPLATE_FILE_NAME_PLACEHOLDER, realFile.getName());
    			tempOut.write(newLine);
    			line = templateIn.readLine();
    		}
    		// closing writes the last buffered part, so its failure counts too
    		tempOut.close();
    		success = true;
		} catch(IOException ex) {
			// On failure nothing is opened, but the screen still finishes below after the toast.
			success = false;
			Toast.makeText(this, "Failed to prepare files!", Toast.LENGTH_LONG).show();
		} finally {
			// These closes cover the path where an exception skipped the close in the try block.
			if(templateIn != null) {
				try { templateIn.close(); } catch(IOException ex) {	}
			}
			if(tempOut != null) {
				try { tempOut.close(); } catch(IOException ex) {	}
			}			
		}
		
		if(success) {
			showHtml(tmpFilePath);
		}
		finish();
	}
	
	private String showHtml(String localPath) {
		
    	Intent i = new Intent(this, WebViewActivity.class);
    	i.putExtra(WebViewActivity.TARGET_URL_EXTRA, "file://"+localPath);
    	startActivity(i);

		return "";
	}
	
	public void chooseScriptingLayer() {
		saveDialogPreferences(CHOICE_CODE_SL4A);
		
		String extension = EditorEngine.getExtension(filePath);

		
		// Tracking happens once an interpreter is found and before the launch is attempted, so a
		// launch that fails is still counted.
		if(this.hasInterpreterForScript(extension)) {
			trackGoogleAnalytics(TRACKER_URL_SL4A);
	    	Intent launchIntent = this.getLaunchSl4aScriptIntent(filePath);
	    	try {
	    		startActivity(launchIntent);
	    	} catch(ActivityNotFoundException ex) {
	    		// the screen stays open to show the install help
	    		this.showDialog(DIALOG_INSTALL_SCRIPTING_LAYER);
	    		return;
	    	}
		} else {
			Toast.makeText(this, "Could not find SL4A interpreter for your file with extension:"+extension, Toast.LENGTH_LONG).show();
		}
		// Runs on every path but the install dialog's, including after the no-interpreter toast.
		finish();	
	}
	
	/**
	 * Queries for activities answering the discovery action with MIME type "script/" plus the
	 * extension; an extension x gives "script/x". The three listed extensions pass even when
	 * nothing matches.
	 */
	private boolean hasInterpreterForScript(String scriptExtension) {
		Intent fileInfo = new Intent(CodeEditorActivity.SL4A_DISCOVER_INTERPRETERS);
		fileInfo.addCategory(Intent.CATEGORY_LAUNCHER);	
		fileInfo.setType("script/"+scriptExtension);
	 
		final PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(fileInfo, 0);
	
		return list.size() > 0 || ".html".equals(scriptExtension)|| ".htm".equals(scriptExtension) || ".sh".equals(scriptExtension);
	}

	
	/**
	 * Targets the launcher component directly with the foreground-script action and the path
	 * extra. The new-task flag lets the script start in its own task.
	 */
	public Intent getLaunchSl4aScriptIntent(String scriptName) {
		final ComponentName componentName =
			CodeEditorActivity.SL4A_SERVICE_LAUNCHER_COMPONENT_NAME;
		final Intent intent = new Intent();
		intent.setComponent(componentName);
		intent.setAction(CodeEditorActivity.ACTION_LAUNCH_FOREGROUND_SCRIPT);
		intent.putExtra(CodeEditorActivity.ASL_SCRIPT_PATH_EXTRA, scriptName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	/**
	 * Does nothing unless the checkbox is ticked, and nothing when the language model is null.
	 * Otherwise it overwrites any earlier code for this language and saves the whole map.
	 */
	private void saveDialogPreferences(int choiceCode) {
		boolean saveThisForTheFileExtension = chbRememberForFileType.isChecked();
		if (saveThisForTheFileExtension == true) {
			parseDefaultChoices();
			if (languageModel != null) {
				defaultChoiceMap.put(languageModel.getName(), choiceCode);
				writeDefaultChoices();
			}
		}
	}
	
	/**
	 * The tracker is started lazily on the first tracked run, and each page view is dispatched at
	 * once rather than left pending.
	 */
	private void trackGoogleAnalytics(String pageUrl) {
		if(Settings.isTrackingEnabled) {
			if(tracker == null) {		
				// init google analytics for the first time
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.start(CodeEditorActivity.analyticsId, 120, this);
			}
			tracker.trackPageView(pageUrl);
			tracker.dispatch();
		}
	}
	
	/**
	 * Loads only once per activity instance; later calls keep the in-memory map. With no stored
	 * value, "" splits into one empty item with a single part, which is skipped, giving an empty
	 * map. An item "X\t2" stores X→2.
	 */
	private void parseDefaultChoices() {
		if (defaultChoiceMap == null) {
			String defaultChoices = 
					this.getSharedPreferences("MobileCodeEditorPreferences", 0).getString("RunningDefaultChoice", "");
			defaultChoiceMap = new HashMap<String, Integer>();
			if (defaultChoices != null) {
				String[] choiceItems = defaultChoices.split("\n");
				for (String choice : choiceItems) {
					String[] itemParts = choice.split("\t");
					if(itemParts != null && itemParts.length >= 2) {
						defaultChoiceMap.put(itemParts[0], Integer.parseInt(itemParts[1]));
					}
				}
			}
		}
	}
	
	/**
	 * Inverse of parseDefaultChoices: entries become key, tab, code, joined by newlines with no
	 * trailing separator. For example, X→1 and Y→3 give "X\t1\nY\t3", in the map's iteration
	 * order.
	 */
	private void writeDefaultChoices() {
		// initialise empty string
		String defaultChoicesAsStr = "";
		// write those defaults as string!
		String sep = "";
		for (Map.Entry<String, Integer> choiceItem : defaultChoiceMap.entrySet()) {
			defaultChoicesAsStr += sep+choiceItem.getKey()+"\t"+choiceItem.getValue();
			sep="\n";
		}

		SharedPreferences settings = this.getSharedPreferences("MobileCodeEditorPreferences", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("RunningDefaultChoice", defaultChoicesAsStr);
		edit.commit();

		
	}
	
	/**
	 * Sends any pending hits and stops the tracker, only if a run started it.
	 */
	@Override
	protected void onDestroy() {
		// call superclass
		super.onDestroy();

		// clean up Google Analytics
		if(tracker != null) {
			tracker.dispatch();
			tracker.stop();
		}
	}	

}
