/*
 * Sends the file chosen for running, plus optional standard input, to the Ideone online compiler
 * and shows the outcome. The language model named in the launching intent is mapped by its class
 * name to an Ideone language code. runCode hands the file, input and code to an IdeoneRunner on a
 * new thread. A Handler on the UI thread then reads the runner's status every 200 ms and updates
 * the buttons and result fields when the run succeeds, fails or is interrupted. Input can be typed
 * or loaded from a file picked in FileBrowserActivity, capped at MAX_INPUT_SIZE characters. The
 * last input sent is kept in a static field for the next time the screen opens.
 */
package com.galnoria.editor.running;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoria.editor.EditorEngine;
import com.galnoria.editor.FileBrowserActivity;
import com.galnoria.editor.R;
import com.galnoria.editor.languages.BaseLanguageModel;
import com.galnoria.editor.languages.CPPLanguageModel;
import com.galnoria.editor.languages.CSharpLanguageModel;
import com.galnoria.editor.languages.HTMLLanguageModel;
import com.galnoria.editor.languages.JavaLanguageModel;
import com.galnoria.editor.languages.JavaScriptLanguageModel;
import com.galnoria.editor.languages.LanguageModelFactory;
import com.galnoria.editor.languages.PhpLanguageModel;
import com.galnoria.editor.languages.PythonLanguageModel;
import com.galnoria.editor.languages.RubyLanguageModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.TimerTask;

/**
 * Runs a current buffer's file through the Ideone API.
 */
public class IdeoneConsoleActivity extends Activity {
	
	/**
	 * Language identifiers passed to IdeoneRunner, reached through languageToIdeoneCodeMap rather
	 * than read directly.
	 */
	public static int IDEONE_LANGUAGE_CODE_CPP = 1;
	public static int IDEONE_LANGUAGE_CODE_CSHARP = 27;
	public static int IDEONE_LANGUAGE_CODE_JAVA = 10;
	public static int IDEONE_LANGUAGE_CODE_JAVASCRIPT = 35;
	public static int IDEONE_LANGUAGE_CODE_PHP = 29;
	public static int IDEONE_LANGUAGE_CODE_PYTHON = 4;
	public static int IDEONE_LANGUAGE_CODE_RUBY = 17;
	
	/**
	 * Lets onActivityResult recognise the file browser's result.
	 */
	private static final int ACTIVITY_REQUEST_CODE = 100;

	private Button btnRun;
	private Button btnCancel;
	private EditText etInputText;
	private LinearLayout llRunResults;
	private TextView tvConnectionStatus;
	private Button btnClearInputText;
	private Button btnChooseInputFile;
	private TextView tvCodeFilename;
	private EditText etRunResult;
	private EditText etCompilationInfo;
	private EditText etStdOut;
	private EditText etStdErr;
	private TextView tvIDEOneCopy;
	
	private String filePath;
	private File inputFile;
	
	/**
	 * Upper limit, in characters, for input loaded from a file.
	 */
	private static final int MAX_INPUT_SIZE = 300;
	/**
	 * Static, so the input of the last run is restored into etInputText when the activity is
	 * created again in the same process.
	 */
	private static String LastInputText = "";
	/**
	 * The last input file chosen, which sets the starting folder the next time the browser opens.
	 * It is null until a file is chosen.
	 */
	private File runInputTextFile = null;
	private BaseLanguageModel languageModel = null;
	
	/**
	 * Keyed by a language model's fully qualified class name, so only these exact classes match,
	 * not subclasses.
	 */
	private static final HashMap<String, Integer> languageToIdeoneCodeMap = new HashMap<String, Integer>();
	
	/**
	 * Set by runCode. Cancel stays disabled until then, so cancelCode only runs once a runner
	 * exists.
	 */
	private IdeoneRunner ideoneRunner = null;
	private Thread ideoneRunThread = null;
	private Handler checkRunHandler = null;
	/**
	 * Polling task posted through checkRunHandler. It posts itself again until the run ends.
	 */
	private TimerTask checkRunTask = null;

	static {
		languageToIdeoneCodeMap.put(
				CPPLanguageModel.class.getName(), 
				IDEONE_LANGUAGE_CODE_CPP);
		languageToIdeoneCodeMap.put(
				CSharpLanguageModel.class.getName(), 
				IDEONE_LANGUAGE_CODE_CSHARP);
		languageToIdeoneCodeMap.put(
				JavaLanguageModel.class.getName(), 
				IDEONE_LANGUAGE_CODE_JAVA);
		languageToIdeoneCodeMap.put(
				JavaScriptLanguageModel.class.getName(), 
				IDEONE_LANGUAGE_CODE_JAVASCRIPT);
		languageToIdeoneCodeMap.put(
				PhpLanguageModel.class.getName(), 
				IDEONE_LANGUAGE_CODE_PHP);
		// HTML shares the PHP code. runCode lets HTML through only when the file has a PHP
		// extension.
		languageToIdeoneCodeMap.put(
				HTMLLanguageModel.class.getName(), 
				IDEONE_LANGUAGE_CODE_PHP);
		languageToIdeoneCodeMap.put(
				PythonLanguageModel.class.getName(), 
				IDEONE_LANGUAGE_CODE_PYTHON);
		languageToIdeoneCodeMap.put(
				RubyLanguageModel.class.getName(), 
				IDEONE_LANGUAGE_CODE_RUBY);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.run_ideone_console);
		
		btnRun = (Button) findViewById(R.id.btnRun);
		btnRun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runCode();
			}
		});
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelCode();
			}
		});
		btnCancel.setEnabled(false);
		
		btnChooseInputFile = (Button) findViewById(R.id.btnChooseInputFile);
		btnChooseInputFile.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				openChooseFileDialog();
			}
		});
		
		btnClearInputText = (Button) findViewById(R.id.btnClearInputText);
		btnClearInputText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearInputText();
			}
		});

		etInputText = (EditText) findViewById(R.id.etInputText);
		etInputText.setText(LastInputText);
		llRunResults = (LinearLayout) findViewById(R.id.llRunResults);
		etRunResult = (EditText) findViewById(R.id.etRunResult);
		etCompilationInfo = (EditText) findViewById(R.id.etCompilationInfo);
		etStdOut = (EditText) findViewById(R.id.etStdOut);
		etStdErr = (EditText) findViewById(R.id.etStdErr);
		
		tvCodeFilename = (TextView) findViewById(R.id.tvCodeFilename);
		tvConnectionStatus = (TextView) findViewById(R.id.tvConnectionStatus);
		tvIDEOneCopy = (TextView) findViewById(R.id.tvIDEOneCopy);
		
		llRunResults.setVisibility(View.GONE);
		tvConnectionStatus.setVisibility(View.GONE);
		
		// Must run before the filename label below, which reads inputFile.
		readIntent();
		
		tvCodeFilename.setText("File: " + inputFile.getName());

		SpannableString copyTxt = new SpannableString("galnoria uses Ideone API (go to http://ideone.com) (c) by Sphere Research Labs (go to http://sphere-research.com)");
		Linkify.addLinks(copyTxt, Linkify.ALL);
		tvIDEOneCopy.setText(copyTxt);
		tvIDEOneCopy.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Takes the file path and, when present, the language model name. Without a name,
	 * languageModel stays null and runCode refuses to run.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			filePath = intent.getStringExtra(SelectRunEnvironmentActivity.INTENT_FILE_PATH);
			inputFile = new File(filePath);
		}
		if (intent != null && intent.getStringExtra(SelectRunEnvironmentActivity.INTENT_LANGUAGE_MODEL_NAME) != null) {
			String languageModelName = intent.getStringExtra(SelectRunEnvironmentActivity.INTENT_LANGUAGE_MODEL_NAME);
			
			LanguageModelFactory lmf = new LanguageModelFactory(this);
			languageModel = lmf.getLanguageModelForName(languageModelName);
		}
	}
	
	private void runCode() {
		if (languageModel == null) {
			Toast.makeText(this, "Programming language not recognized.", Toast.LENGTH_LONG).show();		
		} else {
			String fileExt = EditorEngine.getExtension(inputFile.getAbsolutePath());
			// Tests the model's exact class name, matching the keys of the static map.
			if (!languageToIdeoneCodeMap.containsKey(languageModel.getClass().getName())) {
				Toast.makeText(this, "Programming language not supported.", Toast.LENGTH_LONG).show();
			} else if (languageModel instanceof HTMLLanguageModel && !PhpLanguageModel.isPHPExtension(fileExt)) {
				Toast.makeText(this, "Use local browser option for html.", Toast.LENGTH_LONG).show();
			} else {
				int languageCode = languageToIdeoneCodeMap.get(languageModel.getClass().getName());
				
				// A missing editor text gives empty input.
				String inputTxt = "";
				if (etInputText.getText() != null) {
					inputTxt = etInputText.getText().toString();
				}
				// Stored before the run starts, so it is kept even if the run is cancelled.
				LastInputText = inputTxt;
				ideoneRunner = new IdeoneRunner(inputFile, inputTxt, languageCode);
				ideoneRunThread = new Thread(ideoneRunner);
				
				// Input, Run and file choice stay disabled for the whole run, so the runner being
				// polled is not replaced. Cancel becomes the only action.
				etInputText.setEnabled(false);
				tvConnectionStatus.setVisibility(View.VISIBLE);
				llRunResults.setVisibility(View.GONE);
				btnCancel.setEnabled(true);
				btnRun.setEnabled(false);
				btnChooseInputFile.setEnabled(false);
				ideoneRunThread.start();
				
				// The Handler is created from the click on the UI thread, so the polling task also
				// runs there and may update views.
				if (checkRunHandler == null) {
					checkRunHandler = new Handler();
				}
				// Drops any polling task still queued from an earlier run, so only one polling
				// chain exists.
				checkRunHandler.removeCallbacks(checkRunTask);
				checkRunTask = new TimerTask() {
					@Override
					public void run() {
						updateByRunThreadStatus();
					}
				};
				checkRunHandler.postDelayed(checkRunTask, 200);
			}
		}
	}
	
	private void cancelCode() {
		// Asks the runner to stop. The controls are released here only if the runner already
		// reports interruption or is still attempting to connect; otherwise the status text stays
		// until a poll handles the runner's state.
		ideoneRunner.setInterrupted(true);
		tvConnectionStatus.setText("Canceling..");
		if (ideoneRunner.isInterrupted() || IdeoneRunner.CONNECTION_STATUS.ATTEMPTING.equals(ideoneRunner.getRunStatus())) {
			tvConnectionStatus.setText("Cancelled.");
			etRunResult.setText(ideoneRunner.getReturnedResult());
			etInputText.setEnabled(true);
			btnCancel.setEnabled(false);
			btnRun.setEnabled(true);
			btnChooseInputFile.setEnabled(true);
		}
	}
	
	private void updateByRunThreadStatus() {
		if (ideoneRunner != null) {
			// The status text is refreshed on every poll, whatever the state.
			tvConnectionStatus.setText(ideoneRunner.getRunStatusDesc());
			// Interruption is checked before the done states. Status and results are hidden, and
			// polling stops because the task is not posted again.
			if (ideoneRunner.isInterrupted()) {
				checkRunTask.cancel();
				tvConnectionStatus.setVisibility(View.GONE);
				llRunResults.setVisibility(View.GONE);
			} else if (IdeoneRunner.CONNECTION_STATUS.DONE_SUCCESS.equals(ideoneRunner.getRunStatus())) {
				etRunResult.setText(ideoneRunner.getReturnedResult());
				etStdErr.setText(ideoneRunner.getReturnedStdErr());
				etStdOut.setText(ideoneRunner.getReturnedStdOut());
				etCompilationInfo.setText(ideoneRunner.getCompilationInfo());
				etInputText.setEnabled(true);
				tvConnectionStatus.setVisibility(View.GONE);
				llRunResults.setVisibility(View.VISIBLE);
				btnCancel.setEnabled(false);
				btnRun.setEnabled(true);
				btnChooseInputFile.setEnabled(true);
				checkRunTask.cancel();
			} else if (IdeoneRunner.CONNECTION_STATUS.DONE_FAILED.equals(ideoneRunner.getRunStatus())) {
				// A failed Java run also gets a hint about how the class must be declared.
				if (JavaLanguageModel.class.equals(languageModel.getClass())) {
					Toast.makeText(this, "Class must not be inside a package and be neither public, nor private!", Toast.LENGTH_LONG).show();
				}
				etRunResult.setText(ideoneRunner.getReturnedResult());
				etStdErr.setText(ideoneRunner.getReturnedStdErr());
				etStdOut.setText(ideoneRunner.getReturnedStdOut());
				etCompilationInfo.setText(ideoneRunner.getCompilationInfo());
				etInputText.setEnabled(true);
				btnCancel.setEnabled(false);
				btnRun.setEnabled(true);
				btnChooseInputFile.setEnabled(true);
				checkRunTask.cancel();
			} else {		
				// Still running, so check again in 200 ms.
				checkRunHandler.postDelayed(checkRunTask, 200);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
		
	}
	
	private void clearInputText() {
		etInputText.setText("");
	}
	
	/**
	 * Opens the file browser to pick an input file.
	 */
	private void openChooseFileDialog() {
		Intent intent = new Intent(this, FileBrowserActivity.class);
		// Opens in the folder of the previous input file, or else in the browser's default folder.
		if (runInputTextFile != null) {
			intent.setData(Uri.parse(FileBrowserActivity.URI_FILE_PROTOCOL_PREFIX + runInputTextFile.getParentFile().getPath()));
		} else {
			intent.setData(Uri.parse(FileBrowserActivity.URI_FILE_PROTOCOL_PREFIX + FileBrowserActivity.DEFAULT_OPEN_PATH));
		}
		startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Handles activity results from Activities
	 */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Ignores results from other requests and cancelled picks.
    	if (requestCode == ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
    		// get input text from file
    			readInputFile(data);    		
    	}
    }
    
    private void readInputFile(Intent intent) {
    	if (intent != null) {
    		String selectedFileName = intent.getStringExtra(FileBrowserActivity.INTENT_SELECTED_FILE);
			File fileToOpen = new File(selectedFileName);
			// Stored before the existence check, so even a missing file sets the folder for the
			// next browse.
			runInputTextFile = fileToOpen;
			if (fileToOpen.exists()) {
				FileReader fileReader = null;
				try {
					fileReader = new FileReader(fileToOpen);
					char[] cbuf = new char[MAX_INPUT_SIZE];
					int totalReadCnt = 0;
					int readCnt = 0;
					StringBuilder stringBuilder = new StringBuilder();
					// Reads in chunks of MAX_INPUT_SIZE and stops once more than that has been
					// read. A 700-character file stops after the second read with 600 characters
					// buffered.
					while ((readCnt = fileReader.read(cbuf)) > 0) {
						stringBuilder.append(cbuf, 0, readCnt);
						totalReadCnt += readCnt;
						
						if (totalReadCnt > MAX_INPUT_SIZE) {
							break;
						}
					}
					
					String inputText;
					// Cuts the text to exactly MAX_INPUT_SIZE characters and shows a warning. A
					// file of exactly 300 characters is kept whole without a warning.
					if (stringBuilder.length() > MAX_INPUT_SIZE) {
						inputText = stringBuilder.substring(0, MAX_INPUT_SIZE);
						Toast.makeText(this, "Truncating. Max " + MAX_INPUT_SIZE + " chars.", 
								Toast.LENGTH_SHORT).show();
					} else {
						inputText = stringBuilder.toString();
					}
					etInputText.setText(inputText);
					
				} catch (FileNotFoundException e) {
					Toast.makeText(this, "Failed to open file. " + e.getMessage(), Toast.LENGTH_LONG).show();
				} catch (IOException e) {
					Toast.makeText(this, "Failed to open file. " + e.getMessage(), Toast.LENGTH_LONG).show();
				} finally {
					// The reader is closed whether reading succeeded or failed, and any error on
					// closing is ignored.
					if (fileReader != null) {
						try {
							fileReader.close();
						} catch (IOException e) {}
					}
				}
			}
    	}
    }

}
