/*
 * Runs a full-screen, landscape code editor screen. onCreate wires the views, an EditorEngine, the
 * search controls, the navigation buttons and the key handlers. It then either opens the file
 * named by the launching intent or first shows a licence screen, and that screen's result decides
 * whether the editor stays open. In view state, each selection change is widened to the whole word
 * under the cursor and recorded as a SelectionCommand in the engine's event history. The flags
 * selectionMovedBySearch and selectionMovedByUndo tell onSelectionChanged which moves to record as
 * they are and which not to record. Files picked in either of two pickers reach loadFile through
 * onActivityResult and are loaded only while the activity is resumed.
 */
package com.galnoria.editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoria.editor.EditorEngine.EditorState;
import com.galnoria.editor.components.CodeEditorComponent;
import com.galnoria.editor.components.ScrollTouchOverlay;
import com.galnoria.editor.components.SearchResultsNavigation;
import com.galnoria.editor.undo.SelectionCommand;
import com.galnoria.licensing.AppLicenceInfo;
import com.galnoria.util.FileChooser;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Registered in onCreate as the editor component's selection listener, so onSelectionChanged hears
 * every caret or selection move.
 */
public class CodeEditorActivity extends Activity implements CodeEditorComponent.SelectionChangedListener{
	/**
	 * Request codes that onActivityResult routes: 1 goes to the external picker handler, 2 to the
	 * internal FileChooser handler and 3 to the licence check.
	 */
	public static final int PICK_FILE_REQUEST_CODE = 1;
	public static final int INTERNAL_PICKER_PICK_FILE_REQUEST_CODE = 2;
	public static final int LICENCE_REQUEST_CODE = 3;

	/** The scripting layer's published intent interface. */
	public static final String SL4A_DISCOVER_INTERPRETERS = "com.googlecode.android_scripting.DISCOVER_INTERPRETERS";
	public static final ComponentName SL4A_SERVICE_LAUNCHER_COMPONENT_NAME = new ComponentName(
			"com.googlecode.android_scripting", "com.googlecode.android_scripting.activity.ScriptingLayerServiceLauncher");
	public static final String ACTION_LAUNCH_FOREGROUND_SCRIPT = "com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT";
	public static final String ASL_SCRIPT_PATH_EXTRA = "com.googlecode.android_scripting.extra.SCRIPT_PATH";
	/** The analytics account the run screen reports page views to. */
	public static final String analyticsId = "UA-00000000-1";

	private int MIN_INCREMENTAL_SEARCH_LENGTH = 1;

	private LinearLayout editorLayout = null;
	private EditText editor = null;
	private EditorEngine editorEngine = null;
	private ScrollView verticalScrollView = null;
	private EditText searchText = null;
	private LinearLayout searchTab = null;
	private ScrollView codeSuggestionsPane = null;
	private LinearLayout codeSuggestionsContainer = null;
	private SearchResultsNavigation searchResultsNavigation = null;
	private LinearLayout secondaryViewPane = null;

	private InputMethodManager imm = null;
	
	/**
	 * Built during field initialisation with this activity; loadFile adds each file it opens here,
	 * passing 0 as the second argument.
	 */
	private FileHistoryHandler fileHistoryHandler = new FileHistoryHandler(this);
	
	// 0 == default view
	// 1 == secondary pane
	private int viewSubState = 0;
	
	/**
	 * Set by moveToSearchResult before it moves the caret, so the next view-state selection
	 * callback records the match as it is instead of widening it to a word, and then clears the
	 * flag.
	 */
	private boolean selectionMovedBySearch = false;
	
	/**
	 * While true, addSelectionCommand records nothing; history back and forward set it so that
	 * replaying a step does not push a new one.
	 */
	private boolean selectionMovedByUndo = false;
	
	ScrollTouchOverlay touchOverlay = null;
	
	
	/**
	 * Refuses every change. An insertion (non-empty src) becomes an empty string, and a deletion
	 * (empty src) returns the replaced part of dst, which keeps it. Example: deleting "ab" passes
	 * src "" and gets "ab" back.
	 */
	private InputFilter[] rejectInputFilters = new InputFilter[] { new InputFilter() {

		public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
			if (src.length() < 1) {
				return dst.subSequence(dstart, dend);
			}
			return "";
		}
	} };
	private InputFilter[] acceptInputFilters = new InputFilter[] {};

	private boolean searchTabVisible = false;

	/**
	 * Sentinel placed first in each suggestion list; tapping it closes the pane without inserting
	 * anything.
	 */
	private String BACK_SUGGESTION_PLACEHOLDER = "##BACK##";

	/**
	 * Highlight span and the word bounds it covers; removeLastSelectionSpan resets all three
	 * together.
	 */
	private CharacterStyle lastSelectionSpan = null;
	int currWordStart = -1;
	int currWordEnd = -1;
	/**
	 * Word bounds of the last widened view-state selection; a callback reporting exactly this
	 * range is ignored.
	 */
	private int lastStart = -1;
	private int lastEnd = -1;
	
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature inside this call must run before setContentView, or the platform
		// throws.
		adjustWindowProperties();
		setContentView(R.layout.editor);
		// Views must be looked up before initEngine, which receives editorLayout and editor, and
		// before initSearch, which hands the engine's result list to the navigation strip.
		initUIComponentVariables();
		initEngine();
		initInputManager();
		initSearch();
		initSecondaryViewPane();
		initOthers();
		initEditor();
		((CodeEditorComponent) editor).setSelectionChangedListener(this);
		// With a valid stored licence the intent is opened now; otherwise the splash runs first,
		// and onActivityResult either opens the intent or finishes.
		if (AppLicenceInfo.isCurrentLicenceValid(PreferenceManager.getDefaultSharedPreferences(this), getResources())) {
			handleIntent();
		} else {
			startActivityForResult(new Intent(this, LicenceSplashActivity.class), LICENCE_REQUEST_CODE);
		}
	}
	
	/**
	 * True only between onResume and onPause; loadFile defers its work while this is false.
	 */
	private boolean isActive = false;
	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// Completes a load requested while paused, such as one from onActivityResult, which the
		// platform calls before onResume when returning from a picker.
		if (loadFileAfterResume != null) {
			loadFile(loadFileAfterResume);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}
	
	private void initUIComponentVariables() {
		editorLayout = (LinearLayout) findViewById(R.id.EditorLayout);
		editor = (EditText) findViewById(R.id.CodeEditArea);
		verticalScrollView = (ScrollView) findViewById(R.id.EditorScroller);
		searchText = (EditText) findViewById(R.id.SearchText);
		searchTab = (LinearLayout) findViewById(R.id.SearchTab);
		codeSuggestionsPane = (ScrollView) findViewById(R.id.CodeSuggestionsPane);
		codeSuggestionsContainer = (LinearLayout) findViewById(R.id.CodeSuggestionsContainer);
		searchResultsNavigation = (SearchResultsNavigation) findViewById(R.id.SearchResultsView);
		secondaryViewPane = (LinearLayout) findViewById(R.id.SecondaryViewPane);
	}

	/**
	 * Converts the intent's data string through java.net.URI into a File, so it expects a file:
	 * URI; a malformed string is only logged and no file loads.
	 */
	private void handleIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getData() != null) {
				String fileUri = intent.getDataString();
				URI uri;
				try {
					uri = new URI(fileUri);
					File file = new File(uri);
					String filePath = file.getAbsolutePath();
					loadFile(filePath);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Maps the touch height on the results strip proportionally onto the editor: touching y=150 on
	 * a 300-pixel strip beside a 6000-pixel editor scrolls to 3000, the middle.
	 */
	private void scrollByScreenTouch(MotionEvent event) {
		float y = event.getY();
		float targetPosition = y / searchResultsNavigation.getHeight() * editor.getHeight();
		verticalScrollView.scrollTo(0, Math.round(targetPosition));
	}
	
	private void scrollToLineNo(int lineNumber) {
		float lineRelativePosition = lineNumber / (float)editor.getLineCount();
		float targetPosition = lineRelativePosition * editor.getHeight();
		verticalScrollView.scrollTo(0, Math.round(targetPosition) - (editor.getLineHeight() * 4));
	}
	
	private void scrollToSelection() {
		int selectionStart = editor.getSelectionStart();
		Layout layout = editor.getLayout();
		// Converts the selection start offset into its layout line, which scrollToLineNo then
		// positions.
		int lineNo = layout.getLineForOffset(selectionStart);
		scrollToLineNo(lineNo);
	}
	
	private void moveToSearchResult(SearchResult searchResult) {
		// Set before setSelection so the selection callback that follows sees it.
		selectionMovedBySearch = true;
		scrollToLineNo(searchResult.getLineNumber());
		editor.setSelection(searchResult.getMatchFrom());
	}

	private void initInputManager() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	private void initCodeSuggest() {
		
	}
	
	private void initSecondaryViewPane() {
		Button btn = (Button)findViewById(R.id.btnGoBack);
		btn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Marks the replayed selection as coming from history, so it is not recorded again
				// as a new step.
				selectionMovedByUndo = true;
				editorEngine.getEventHistoryHandler().goBack();
				scrollToSelection();
			}
		});
		btn = (Button) findViewById(R.id.btnGoForward);
		btn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				selectionMovedByUndo = true;
				editorEngine.getEventHistoryHandler().goForward();
				scrollToSelection();
			}
		});
		btn = (Button) findViewById(R.id.btnGoHome);
		btn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Home and End leave selectionMovedByUndo false, so these jumps are recorded in
				// the history.
				editor.setSelection(0);
				scrollToSelection();
			}
		});
		btn = (Button)findViewById(R.id.btnGoEnd);
		btn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				editor.setSelection(editor.length());
				scrollToSelection();
			}
		});
		btn = (Button)findViewById(R.id.btnFindCurrentWord);
		btn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				findOccurences();
			}
		});
		btn = (Button)findViewById(R.id.btnCloseSecondaryViewPane);
		btn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Only hides the pane; viewSubState is reset directly without calling
				// viewSubstateChanged, so editor state and the search tab stay as they are.
				secondaryViewPane.setVisibility(View.GONE);
				viewSubState = 0;
			}
		});
	}
	
	private void initOthers() {
		touchOverlay = (ScrollTouchOverlay) findViewById(R.id.ScrollTouchOverlay);
		touchOverlay.horizontalScrollView = (HorizontalScrollView)findViewById(R.id.EditorScrollerH);
		touchOverlay.verticalScrollView = (ScrollView) findViewById(R.id.EditorScroller);
		
		touchOverlay.editor = editor;
		// Touches on the vertical scroller are also passed to the overlay; returning false lets
		// the ScrollView still handle them itself.
		touchOverlay.verticalScrollView.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("CodeEditorActivity", "onTouch");
				Log.i("CodeEditorActivity", "onTouch forwarded");
				touchOverlay.onTouchEvent(event);
				return false;
			}
		});
	}
	
	private void nothingFound(String search) {
		// An empty search gives no toast, which keeps clearing the search box silent.
		if (!"".equals(search)) {
			Toast.makeText(this, "No occurence found", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initSearch() {
		Button findNextButton = (Button) findViewById(R.id.btnFindNext);
		Button findAllButton = (Button) findViewById(R.id.btnFindAll);
		Button clearSearchButton = (Button) findViewById(R.id.btnClearSearch);
		Button closeSearchButton = (Button) findViewById(R.id.btnCloseSearch);

		searchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Every edit of the search box reruns the incremental search and jumps to the match
			// the engine puts at index 0.
			public void afterTextChanged(Editable s) {

				String search = s.toString();
				if (search != null) {
					editorEngine.incrementalSearch(search);
					if (editorEngine.getSearchResults().size() > 0) {
						SearchResult currSearchResult = editorEngine.getSearchResults().get(0);
						moveToSearchResult(currSearchResult);
						refreshSearchResults();
					} else {
						nothingFound(search);
					}
				}
			}
		});
		
		findNextButton.setOnClickListener(new OnClickListener() {

			

			public void onClick(View v) {

				// Next also reads index 0, so the order of the engine's result list decides which
				// hit becomes current.
				editorEngine.incrementalSearchNext(searchText.getText().toString());
				if (editorEngine.getSearchResults().size() > 0) {
					SearchResult currSearchResult = editorEngine.getSearchResults().get(0);
					moveToSearchResult(currSearchResult);					
					refreshSearchResults();
				} else {
					nothingFound(searchText.getText().toString());
				}
			}
		});
		findAllButton.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {

				// Find all only marks and redraws the matches; unlike the other search paths it
				// does not move the caret.
				editorEngine.searchAll(searchText.getText().toString());
				if (editorEngine.getSearchResults().size() > 0) {
					refreshSearchResults();
				} else {
					nothingFound(searchText.getText().toString());
				}
			}
		});
		clearSearchButton.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {

				// Clearing the text first fires afterTextChanged with "", whose no-result path
				// shows no toast; the engine then clears its results against the editor text.
				searchText.setText("");
				editorEngine.clearSearchResults(editor.getText());
			}
		});
		
		
		closeSearchButton.setOnClickListener(new OnClickListener() {

			

			public void onClick(View v) {
				setSearchControlsVisible(false);
				hideKeyboard();
			}
		});
		
		// The strip keeps the list getSearchResults returns now, and refreshSearchResults only
		// invalidates it, so the strip draws from what it holds.
		searchResultsNavigation.setSearchResults(editorEngine.getSearchResults());
		searchResultsNavigation.setEditor(editor);
		searchResultsNavigation.setOnTouchListener(new OnTouchListener() {
			
			
			public boolean onTouch(View v, MotionEvent event) {
				// Down and move events scroll; returning true consumes every touch, so the strip
				// takes no other touch handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					scrollByScreenTouch(event);
				}
				return true;
			}
		});
	}

	private void initEngine() {
		editorEngine = new EditorEngine(editorLayout, editor, this);
	}

	private void adjustWindowProperties() {
		// Set orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Eliminate extra GUI elements
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void scrollOffsetToUpperHalf(int offset) {
		DynamicLayout layout = (DynamicLayout) editor.getLayout();
		int currLine = layout.getLineForOffset(offset);
		int scrollY = verticalScrollView.getScrollY();
		int currScrollLine = scrollY / editor.getLineHeight();
		int lineOnScreen = currLine - currScrollLine;

		if ((editor.getLineHeight() * lineOnScreen) > (verticalScrollView.getHeight() / 2)) {
			verticalScrollView.scrollBy(0, verticalScrollView.getHeight() / 2);
		}
	}

	private void showKeyboard() {
		// Scrolling first keeps the caret in the upper half, above the area the keyboard covers.
		scrollOffsetToUpperHalf(editor.getSelectionStart());
		imm.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
	}

	private void hideKeyboard() {
		imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	}

	private void setSearchControlsVisible(boolean isVisible) {
		if (isVisible) {
			searchTab.setVisibility(View.VISIBLE);
		} else {
			searchTab.setVisibility(View.GONE);
		}
	}

	private void setSearchResultsVisible(boolean isVisible) {
		if (isVisible) {
			searchResultsNavigation.setVisibility(View.VISIBLE);
		} else {
			searchResultsNavigation.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike the two setters above, this one also updates searchTabVisible, which the back key
	 * reads.
	 */
	private void setSearchTabVisible(boolean isVisible) {
		if (isVisible) {
			searchResultsNavigation.setVisibility(View.VISIBLE);
			searchTab.setVisibility(View.VISIBLE);
			searchTabVisible = isVisible;
		} else {
			searchResultsNavigation.setVisibility(View.GONE);
			searchTab.setVisibility(View.GONE);
			searchTabVisible = isVisible;
		}
	}
	
	private TextView getSuggestionView(String suggestion) {
		TextView textView = new TextView(CodeEditorActivity.this);
		textView.setText(suggestion);
		textView.setBackgroundColor(0xff000000);
		textView.setTextSize(20.0f);
		textView.setClickable(true);
		textView.setOnClickListener(new OnClickListener() {
			
			
			// Any row except the back sentinel is inserted through the engine; either way the pane
			// closes and the keyboard returns.
			public void onClick(View v) {
				CharSequence currText = ((TextView)v).getText();
				if (!currText.equals(BACK_SUGGESTION_PLACEHOLDER)) {
					editorEngine.acceptSuggestion(currText);
				}
				codeSuggestionsPane.setVisibility(View.GONE);
				showKeyboard();
			}
		});
		
		return textView;
	}
	
	private void showSuggestions() {
		codeSuggestionsContainer.removeAllViews();
		List<String> suggestions = editorEngine.getSuggestions();
		// The back entry is inserted at index 0 so it shows as the first row.
		suggestions.add(0,BACK_SUGGESTION_PLACEHOLDER);
		
		for (String currSuggestion : suggestions) {
			TextView textView = getSuggestionView(currSuggestion);
			codeSuggestionsContainer.addView(textView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		hideKeyboard();
		codeSuggestionsPane.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sub-state 0 resets to view state with no panels and no keyboard; sub-state 1 only shows the
	 * secondary pane.
	 */
	private void viewSubstateChanged() {
		switch (viewSubState) {
			case 0:
				//we go back to default view with no panels
				editorEngine.setEditorState(EditorState.VIEW);
				setSearchTabVisible(false);
				secondaryViewPane.setVisibility(View.GONE);
				hideKeyboard();
				break;
			case 1:
				secondaryViewPane.setVisibility(View.VISIBLE);
				break;
			default:
		}
	}
	
	public void initEditor() {
		editor.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change in the editor text triggers the engine's highlightLine on the whole
				// text.
				editorEngine.highlightLine(editor.getText());
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
					
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
		
		editor.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean eventHandled = false;
				// Space opens the suggestion pane and Enter goes to the engine's addNewline; both
				// are consumed, so the editor does not insert the key itself.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SPACE) {
					showSuggestions();
					eventHandled = true;
				} else  {
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
						editorEngine.addNewline();
						eventHandled = true;
					}
				}
				return eventHandled;
			}
		});
		
		ImageButton btn = (ImageButton) findViewById(R.id.btnView);
		btn.setOnClickListener(new OnClickListener() {
			
			
			public void onClick(View v) {
				// Outside view state this always returns to sub-state 0; in view state it toggles
				// 0 and 1.
				if (editorEngine.getEditorState() != EditorState.VIEW) {
					viewSubState = 0;
				} else {
					viewSubState = (viewSubState + 1) % 2;
				}
				
				viewSubstateChanged();
			}
		});
		
		btn = (ImageButton) findViewById(R.id.btnEdit);
		btn.setOnClickListener(new OnClickListener() {
			
			
			public void onClick(View v) {
				// Drops the view-mode word highlight before switching the engine into edit state.
				removeLastSelectionSpan();
				editorEngine.setEditorState(EditorState.EDIT);
				setSearchTabVisible(false);
				showKeyboard();
			}
		});
		btn = (ImageButton) findViewById(R.id.btnSearch);
		btn.setOnClickListener(new OnClickListener() {
			
			
			public void onClick(View v) {
				editorEngine.setEditorState(EditorState.VIEW);
				setSearchTabVisible(true);
				searchText.requestFocus();
				showKeyboard();
			}
		});
		
		
		btn = (ImageButton) findViewById(R.id.btnProject);
		btn.setOnClickListener(new OnClickListener() {
			
			
			public void onClick(View v) {
				showRecentFiles();
			}
		});
	
	}

	/**
	 * Searches for the selected text; with a bare caret the start and end match, so the sought
	 * text is "".
	 */
	private void findOccurences() {
		String soughtText = "";
		if (editor.getSelectionStart() >= 0 && editor.getSelectionEnd() >= 0) {
			// a selection dragged backwards starts after it ends
			soughtText = editor.getText().subSequence(Math.min(editor.getSelectionStart(), editor.getSelectionEnd()),
					Math.max(editor.getSelectionStart(), editor.getSelectionEnd())).toString();
		} else {
			if (lastSelectionSpan != null) {
				soughtText = editor.getText().subSequence(currWordStart, currWordEnd).toString();
			}
		}
		// The results are marked on the editor and strip, and the caret is not moved.
		editorEngine.searchAll(soughtText);
		setSearchResultsVisible(true);
		
		refreshSearchResults();
	}
	
	private void refreshSearchResults() {
		editor.invalidate();
		searchResultsNavigation.invalidate();
	}

	public void showRecentFiles() {
		startActivityForResult(
				new Intent(this, FileChooser.class)
				.putExtra(FileChooser.DEFAULT_DIRECTORY_EXTRA_IN, FileChooser.FILE_HISTORY_SOURCE),
				INTERNAL_PICKER_PICK_FILE_REQUEST_CODE);
	}
	
	public void openFile() {
		// Opens the picker in the folder of the current file if one is open, otherwise in this
		// fixed folder.
		String defaultDirectory = "/sdcard/code";
		String lastFilePath = editorEngine.getCurrentFilePath();
		if (lastFilePath != null && !lastFilePath.equals("")) {
			defaultDirectory = new File(lastFilePath).getParent();
		}
		Intent intent = new Intent("org.openintents.action.PICK_FILE");
		intent.setData(Uri.fromFile(new File(defaultDirectory)));
		try {
			startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Could not find file picker. Please install OI File Manager application from market.", Toast.LENGTH_LONG).show();
			startActivityForResult(new Intent(this, FileChooser.class)
				.putExtra(FileChooser.DEFAULT_DIRECTORY_EXTRA_IN, defaultDirectory),
				INTERNAL_PICKER_PICK_FILE_REQUEST_CODE);
		}
	}
	
	private String loadFileAfterResume = null;
	private void loadFile(String path) {
		if (!isActive) {
			// the file is loaded in onResume()
			loadFileAfterResume = path;
		} else {
			// Cleared before loading so onResume does not load the same file a second time.
			loadFileAfterResume = null;
			editorEngine.loadFileSync(path);
			fileHistoryHandler.addRecentFile(new File(path), 0);
			editor.invalidate();
		}
	}	
	
	private void handleInternalPickerLoadFilePicked(int requestCode, int resultCode, Intent data) {
		// Each result handler checks its own request code, so onActivityResult can call both
		// unconditionally; resultCode is not checked, and null data or an empty path does nothing.
		if (requestCode == INTERNAL_PICKER_PICK_FILE_REQUEST_CODE) {
			if (data != null) {
				String path = data.getStringExtra(FileChooser.PICKED_FILEPATH_EXTRA_OUT);
				if (path != null && !"".equals(path)) {
					File file = new File(path);
					if (file.exists() && file.canRead()) {
						loadFile(path);
					} else {
						Toast.makeText(this, "Cannot open file:" + path, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	private void handleLoadFilePicked(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_FILE_REQUEST_CODE) {
			if (data != null) {
				String fileUri = data.getDataString();
				if (fileUri != null) {
					URI uri;
					try {
						// On a malformed URI the handler returns before building a File.
						uri = new URI(fileUri);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						return;
					}
					File file = new File(uri);
					if (file.exists() && file.canRead()) {
						loadFile(file.getAbsolutePath());
					} else {
						Toast.makeText(this, "Cannot open file:" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}// end handleLoadFilePicked

	public void saveFile() {
		editorEngine.saveFile();
	}
	
	/**
	 * Menu ids run consecutively from Menu.FIRST, and onCreateOptionsMenu uses the same values for
	 * the item order.
	 */
	private final static int MENU_LOAD_ID = Menu.FIRST;

	private final static int MENU_SAVE_ID = Menu.FIRST + 1;

	private final static int MENU_BACK_ID = Menu.FIRST + 2;

	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean menuHandled = false;
		switch (item.getItemId()) {
		case MENU_LOAD_ID:
			openFile();
			menuHandled = true;
			break;
		case MENU_SAVE_ID:
			saveFile();
			menuHandled = true;
			break;
		case MENU_BACK_ID:
			getWindow().closePanel(Window.FEATURE_OPTIONS_PANEL);
			menuHandled = true;
			break;
		default:
		}
		// Items not handled here fall through to the platform's handling.
		return menuHandled ? true : super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int base = Menu.FIRST;
		menu.add(base, MENU_LOAD_ID, base, "Load")
				.setIcon(android.R.drawable.ic_menu_edit);
		menu.add(base, MENU_SAVE_ID, base + 1, "Save")
				.setIcon(android.R.drawable.ic_menu_save);
		menu.add(base, MENU_BACK_ID, base + 2,
				"Close menu").setIcon(android.R.drawable.ic_menu_revert);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LICENCE_REQUEST_CODE) {
			// Agreeing records the current licence version; anything else closes the editor.
			if (resultCode == RESULT_OK) {
				AppLicenceInfo.updateLicenceToCurrent(PreferenceManager.getDefaultSharedPreferences(this), getResources());
				handleIntent();
			} else {
				finish();
			}
		}
		// The licence request code matches neither handler, so running both after it is harmless.
		handleLoadFilePicked(requestCode, resultCode, data);
		handleInternalPickerLoadFilePicked(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the word highlight and resets its bounds to -1.
	 */
	private void removeLastSelectionSpan() {
			editor.getText().removeSpan(lastSelectionSpan);
			lastSelectionSpan = null;
			currWordStart = -1;
			currWordEnd = -1;
	}
	
	/**
	 * The flag is reset after every call, so a history-driven skip covers only one callback.
	 */
	private void addSelectionCommand(int selStart, int selEnd) {
		if (!selectionMovedByUndo) {
			editorEngine.getEventHistoryHandler().addSelectionChanged(new SelectionCommand(selStart, selEnd, editor));
		}
		selectionMovedByUndo = false;
	
	}
	
	public void onSelectionChanged(int selStart, int selEnd) {
		if (editorEngine.getEditorState() == EditorState.VIEW) {
			Log.i("CodeEditorActivity", "selStart:" + String.valueOf(selStart) + "selEnd:" + String.valueOf(selEnd)+"lastSelStart:" + String.valueOf(lastStart) + "lastSelEnd:" + String.valueOf(lastEnd));
			// Repeats of the last widened range are dropped, which includes the callback fired by
			// this method's own setSelection.
			if (selStart != lastStart || selEnd != lastEnd) {
				if (selectionMovedBySearch) {
					addSelectionCommand(selStart, selEnd);
					selectionMovedBySearch = false;
				} else {
					// expand the selection to the whole word under the cursor
					Editable editorText = editor.getText();
					// Example: a caret at 12 inside "return" at offsets 10 to 16 widens the
					// selection to 10-16, which is recorded once.
					int wordStart = editorEngine.getLanguageModel().findWordStart(editorText, selStart);
					int wordEnd = editorEngine.getLanguageModel().findWordEnd(editorText, selStart);

					// Suppresses recording for the nested callback from setSelection, then
					// restores the flag so the widened range is recorded exactly once below.
					boolean origSelMovedByUndo = selectionMovedByUndo;
					selectionMovedByUndo = true;
					editor.setSelection(wordStart,wordEnd);
					selectionMovedByUndo = origSelMovedByUndo;
					addSelectionCommand(wordStart, wordEnd);
					lastStart = wordStart;
					lastEnd = wordEnd;
				}
			}
		} else {
			// In edit state every caret move forces the keyboard open and is recorded without
			// widening.
			if (editorEngine.getEditorState() == EditorState.EDIT) {
				imm.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
				addSelectionCommand(selStart, selEnd);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The highlight span is removed before saving, so the saved text carries no highlight
		// span.
		if (lastSelectionSpan != null) {
			editor.getText().removeSpan(lastSelectionSpan);
			lastSelectionSpan = null;
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In view state, back first closes the secondary pane, then the search tab, and only then
		// gets the platform's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (editorEngine.getEditorState() == EditorState.VIEW) {
				if (viewSubState != 0) {
					viewSubState = 0;
					viewSubstateChanged();
					return true;
				} else if (searchTabVisible) {
					setSearchTabVisible(false);
					return true;
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
