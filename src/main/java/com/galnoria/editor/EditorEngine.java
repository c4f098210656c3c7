/*
 * Ties an Android EditText to a language model, a syntax highlighter, an autocomplete engine and
 * an incremental searcher, and loads, saves and autosaves the text the widget holds. A load runs
 * either synchronously or through an AsyncFileLoader whose completion is posted to a UI handler.
 * loadFileAsyncFinished then picks a language model from the extension and the text length, starts
 * async highlighting and, for Java models, builds autocomplete metadata. The editorState field is
 * shared by these paths: it is LOADING while a load runs, which mutes selection events, and VIEW
 * or EDIT set the widget's input options. setLanguageModel is the only place the model field is
 * assigned, and it rewires the highlighter, autocomplete and any multi-language interval updater.
 * onPause drops the language model factory and keeps the model's class name, and onResume rebuilds
 * both and restores a retained selection.
 */
package com.galnoria.editor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnoria.editor.autocomplete.AutocompleteEngine;
import com.galnoria.editor.autocomplete.PrefixTree;
import com.galnoria.editor.components.AsyncFileLoader;
import com.galnoria.editor.components.AsyncTaskFinishedListener;
import com.galnoria.editor.components.SimpleLayout;
import com.galnoria.editor.languages.BaseLanguageModel;
import com.galnoria.editor.languages.JavaLanguageModel;
import com.galnoria.editor.languages.LanguageModelFactory;
import com.galnoria.editor.languages.MultiLanguageModel;
import com.galnoria.editor.languages.NoOpLanguageModel;
import com.galnoria.editor.undo.EventHistoryHandler;
import com.galnoria.global.Constants;
import com.galnoria.global.Settings;
import com.galnoria.util.TextEditorUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditorEngine {

	private static final String TAG = "EditorEngine";
	/** Enum for current state of the editor. */
	public enum EditorState {
		/** View and navigate */
		VIEW,
		/** Edit */
		EDIT,
		/**
		 * COPY_PASTE and LOADING cause no input-option change in updateEditorInputOptions. LOADING
		 * is set while a file loads and makes onSelectionChanged skip autocomplete.
		 */
		COPY_PASTE,
		LOADING;
	}
	
	/** Current editor state. */
	private EditorState editorState = EditorState.VIEW;
	/** Parent layout. */
	private LinearLayout editorLayout = null;
	/** Reference to editor widget. */
	private EditText editor = null;
	/** Current language model. */
	private BaseLanguageModel languageModel = null;
	/** Language model class. */
	private Class<? extends BaseLanguageModel> languageModelClass;
	/** Language model class name. */
	public String languageModelClassName = null;
	/** Autocomplete engine. */
	private AutocompleteEngine autocomplete;
	/** Syntax highlighter. */
	private Highlighter highlighter = null;
	/** Currently open file path. */
	private String currentFilePath = null;
	/** Factory that contains all registered language models, handles dispatch of language model for file types. */
	private LanguageModelFactory languageModelFactory = null;
	/** List of search results with offsets and lengths. */
	private List<SearchResult> searchResults = new ArrayList<SearchResult>();
	/** Event history. */
	private EventHistoryHandler eventHistoryHandler = new EventHistoryHandler();
	/** Saved before pause states. */
	private int retainSelectionStart = -1;	
	/**
	 * -1 marks an unset retained value. onResume restores the selection only when
	 * retainSelectionStart is at least 0, then sets all three back to -1.
	 */
	private int retainSelectionEnd = -1;
	private int retainLinePos = -1;
	
	/** Incremental searcher. */
	private IncrementalSearcher incrementalSearcher;
	/** Offset of word start position preceding cursor. */
	private int currentWordStart = -1;
	
	/** Sdcard directory. */
	private String sdcardDirectory = "/sdcard";
	
	/** Autosave path. */
	private String autosavePath = Constants.GALNORIA_HOME_DIR;
	/** Autosave file name. */
	private String autosaveFileName = Constants.GALNORIA_HOME_DIR + "autosave.tmp";
	/** Disable autosave on unrecoverable errors such as full sdcard. */
	private boolean disableAutosave = false;
	/** Asynchronous file loader. */
	AsyncFileLoader fileLoader;
	/** Temporary ui handler. */
	Handler tmpUiHandler;
	/** Temporary current file path. */
	String tmpFilePath;
	/** Temporary file Uri. */
	Uri tmpFileUri;
	/** Temporary current editor state. */	
	EditorState tmpCurrState;
	
	/** Default load position in source. */
	private int filePositionAfterLoad = 1;

	/**
	 * The highlighter and autocomplete engine are created before setLanguageModel runs, because it
	 * calls into both. editor and editorLayout are stored first because updateEditorInputOptions
	 * touches them. The engine starts on the no-op extension's model in VIEW state.
	 */
	public EditorEngine(LinearLayout editorLayout, EditText editor, Context context) {		
		
		languageModelFactory = new LanguageModelFactory(context);
		this.editorLayout = editorLayout;
		this.editor = editor;
		highlighter = new Highlighter(null);
		incrementalSearcher =  new IncrementalSearcher();
		autocomplete = new AutocompleteEngine(context);
		autocomplete.registerForEvents(editor);
		
		// initial default 
		setLanguageModel(languageModelFactory.getLanguageModelForExtension(LanguageModelFactory.NO_OP_EXTENSION));
		updateEditorInputOptions();
	}

	
	/**
	 * Only the widget references are rebound. onResume registers autocomplete with whatever editor
	 * is stored here at that time.
	 */
	public void initAfterConfigChange(LinearLayout editorLayout, EditText editor, Context context) {
		
		this.editorLayout = editorLayout;
		this.editor = editor;
	}
	
	/**
	 * @return the highlighter
	 */
	public Highlighter getHighlighter() {
		return highlighter;
	}
	
	/** 
	 * Set language model for miscellaneous uses.
	 * @param languageModel language model to set
	 */
	public void setLanguageModel(BaseLanguageModel languageModel) {
		
		// The outgoing multi-language model's interval updater is unregistered from the current
		// editor before the swap, and the incoming one is registered after it, so the old updater
		// stops reacting to edits of this widget.
		if (this.languageModel instanceof MultiLanguageModel) {
			((MultiLanguageModel)this.languageModel).getIntervalUpdater().unregisterForEvents(editor);
		}
		
		this.languageModel = languageModel;
		
		// init additional language model references to highlighter, autocomplete should get resources
		highlighter.setLanguageModel(languageModel);
		autocomplete.setLanguageModel(languageModel);
		
		if (this.languageModel instanceof MultiLanguageModel) {
			((MultiLanguageModel)this.languageModel).getIntervalUpdater().registerForEvents(editor);
		}		
	}
	
	public BaseLanguageModel getLanguageModel() {
		return languageModel;
	}

	public void refreshFile(String string) {
		
	}
	
	/**
	 * Shared setup for both async loads. tmpCurrState is always VIEW, so every async load ends in
	 * VIEW whatever state it started from. The finished callback does not call
	 * loadFileAsyncFinished directly; it posts it to uiHandler, so the finish step runs on that
	 * handler's thread.
	 */
	private void prepareLoadFileAsync(final Handler uiHandler) {

		
		tmpUiHandler = uiHandler;
		
		tmpCurrState = EditorState.VIEW;
		editorState = EditorState.LOADING;
		editor.beginBatchEdit();
		
		fileLoader = new AsyncFileLoader(uiHandler, editor, this, new AsyncTaskFinishedListener() {
			
			@Override
			public void onAsyncTaskFinished() {
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						loadFileAsyncFinished();
					}
				});
			}
		});
	}
	
	public void loadFileAsync(BufferedReader reader, final Handler uiHandler, Uri sourceUri) {
		
		prepareLoadFileAsync(uiHandler);
		fileLoader.loadFile(reader, true);
		// A reader has no path, so tmpFilePath is left empty and loadFileAsyncFinished takes the
		// extension from sourceUri instead.
		tmpFilePath = "";
		tmpFileUri = sourceUri;
	}
	
	public void loadFileAsync(String filePath, final Handler uiHandler) {

		prepareLoadFileAsync(uiHandler);
		fileLoader.loadFile(filePath, true);
		// A path load clears tmpFileUri, so the extension comes from the path.
		tmpFilePath = filePath;
		tmpFileUri = null;
	}

	/**
	 * Returns the text after the last '/', e.g. "/sdcard/a/Main.java" gives "Main.java". A path
	 * with no '/' (index -1), a path ending in '/', or null all give the empty string.
	 */
	public static String getFileName(String filePath) {
		
		String file = "";
	
		if (filePath != null) {
		    int filenameIndex = filePath.lastIndexOf("/");
		    if (filenameIndex >= 0 && filenameIndex < filePath.length()-1) {
		    	file = filePath.substring(filenameIndex+1);
			} else {
				file = "";
			}
		}
		
		return file;
	}
	
	
	public static String getExtension(Uri uri) {
		
		// Uses the Uri's full string form, so the extension is taken from the last '.' anywhere in
		// that string.
		return EditorEngine.getExtension(uri.toString());
		
	}	
	
	/**
	 * Returns the suffix from the last '.', including the dot, e.g. "x/Main.java" gives ".java"
	 * and "a.tar.gz" gives ".gz". No dot, or null, gives "".
	 */
	public static String getExtension(String filePath) {
		
		String extension = "";
	
		if (filePath != null) {
			int extensionIndex = filePath.lastIndexOf(".");
		    if (extensionIndex >= 0) {
			    extension = filePath.substring(extensionIndex);
			} else {
				extension = "";
			}
		}
		
		return extension;
	}
	
	public void loadFileAsyncFinished() {
		
		// Runs on the UI handler once the async loader finishes. It commits the path, restores the
		// state held in tmpCurrState so the VIEW input options apply, and then chooses a model
		// from the extension and the loaded length.
		String filePath = tmpFilePath;
		final Uri fileUri = tmpFileUri;
		
		// after a failed read no file is open, so a save cannot write the part read over the file
		currentFilePath = fileLoader.failed ? null : filePath;
		
		editorState = tmpCurrState;
		
		updateEditorInputOptions();
		
		final String extension;		
		// An empty tmpFilePath marks a reader load, so the Uri supplies the extension.
		if (filePath != null && !"".equals(filePath)) {
			extension = EditorEngine.getExtension(filePath);
		} else {
			extension = getExtension(fileUri);
		}
		
	    // The size rules are checked in order. Above fastModeThreshold, the no-op extension's
	    // model replaces the extension's model. Above noHighlightingThreshold, the extension's
	    // model stays but the highlighter is disabled. Otherwise the highlighter is re-enabled,
	    // undoing an earlier large file. With thresholds of 500000 and 100000, a 200000-character
	    // file keeps its model without highlighting.
	    String specialExtension = extension;
		if (editor.getText().length() > Settings.fastModeThreshold) {
			tmpUiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(editor.getContext(), "File is too large. Turning autocomplete and highlighting off. Set threshold in Menu>Settings>No autocomplete threshold", Toast.LENGTH_SHORT).show();
				}
			});
			specialExtension = LanguageModelFactory.NO_OP_EXTENSION;
		} else if (editor.getText().length() > Settings.noHighlightingThreshold) {
			tmpUiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(editor.getContext(), "File is too large. Turning highlighting off. Set threshold in Menu>Settings>No highlighting threshold", Toast.LENGTH_SHORT).show();
				}
			});
			highlighter.setEnabled(false);
		} else {
			highlighter.setEnabled(true);
		}
		// languageModelFactory is null between onPause and onResume. In that case only a no-op
		// model is set and no highlighting starts.
		if (languageModelFactory != null) {
			setLanguageModel(languageModelFactory.getLanguageModelForExtension(specialExtension));
			
			// reset incremental search
			incrementalSearcher.reset("");
			
			// The cursor goes to filePositionAfterLoad only when the text is at least that long,
			// so an empty file leaves the selection alone. The position persists across loads, so
			// a direct loadFileAsync call reuses the last value given to a loadFile overload (1 by
			// default).
			if (editor.length() >= filePositionAfterLoad) {
				editor.setSelection(filePositionAfterLoad);
			}
			
			// The completion callback posts back through this handler. There it restores the
			// editor state again, redraws, and for Java models builds autocomplete metadata from a
			// snapshot of the full text.
			highlighter.uiHandler = tmpUiHandler;
			highlighter.highlightAsync(editor.getText(), 0, editor.getText().length(), editor.getLayout(), tmpUiHandler, new AsyncTaskFinishedListener() {
				@Override
				public void onAsyncTaskFinished() {
					
					highlighter.uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							editorState = tmpCurrState;
							editor.invalidate();
							
							if (languageModel instanceof JavaLanguageModel) {
								String source = editor.getText().toString();
								
								SimpleLayout layout = new SimpleLayout(source);
								autocomplete.buildSourceMetadataAsync(source, layout);
							}
						}
					});	
				}
			});
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			editor.requestLayout();
			editor.invalidate();
			// The loader reference is dropped here; its failed flag was already read at the start
			// of this method.
			fileLoader = null;
			
			// When the editor's Context implements AsyncTaskFinishedListener, it is told the load
			// is done.
			if (editor.getContext() instanceof AsyncTaskFinishedListener) {
				((AsyncTaskFinishedListener)editor.getContext()).onAsyncTaskFinished();
			}
		} else {
			setLanguageModel(new NoOpLanguageModel());
			
			// reset incremental search
			incrementalSearcher.reset("");
			fileLoader = null;
		}
	}
	
	public void loadFile(String filePath, final Handler uiHandler) {
		// Loads with the cursor placed at offset 1.
		loadFile(filePath, uiHandler, 1);
	}
	
	public void loadFile(String filePath, final Handler uiHandler, int filePosition) {
		// Stores the cursor position that loadFileAsyncFinished applies, then starts the async
		// path load.
		filePositionAfterLoad = filePosition;
		loadFileAsync(filePath, uiHandler);
	}
	
	public void loadFile(BufferedReader reader, final Handler uiHandler, int filePosition, Uri sourceUri) {
		filePositionAfterLoad = filePosition;
		loadFileAsync(reader, uiHandler, sourceUri);
	}

	
	public void loadFile(String filePath) {
		// This overload loads synchronously on the calling thread, unlike the ones taking a
		// Handler.
		loadFileSync(filePath);
	}
	
	/**
	 * Synchronous load. Every line gets the platform line separator appended, so the text always
	 * ends with one and the file's own separators are replaced. If reading fails, a toast says so
	 * and the editor keeps its text and currentFilePath, so a later save cannot write a part of
	 * this file over the open one.
	 */
	public void loadFileSync(String filePath) {
		
		File file = new File(filePath);
		StringBuilder stringBuilder = new StringBuilder();
		String newline = System.getProperty("line.separator");
		// The old state is saved so that LOADING is undone both on the error return and at the
		// normal end.
		EditorState currState = editorState;
		editorState = EditorState.LOADING;
		
		
		try {
			FileReader fileReader = new FileReader(file);
	        BufferedReader in = new BufferedReader(fileReader);
	        String line;
	        
			try {
				while ((line = in.readLine()) != null) {
					
					stringBuilder.append(line).append(newline);
				}
			} finally {
				in.close();
				fileReader.close();
			}
			currentFilePath = filePath;
		} catch (IOException e) {
			Toast.makeText(editor.getContext(), "Cannot open file:" + filePath, Toast.LENGTH_SHORT).show();
			editorState = currState;
			return;
		}

		editor.setText(stringBuilder);
		editorState = currState;
		updateEditorInputOptions();
		
		String extension;
		// Unlike getExtension, a dot at index 0 is not taken as an extension, so ".bashrc" maps to
		// "".
		int extensionIndex = filePath.lastIndexOf(".");
		if (extensionIndex > 0) {
			extension = filePath.substring(extensionIndex);
		} else {
			extension = "";
		}
		
		setLanguageModel(languageModelFactory.getLanguageModelForExtension(extension));

		// Java text is tokenized against the widget layout; every other model gets the plain
		// highlight pass.
		if (languageModel instanceof JavaLanguageModel) {
			highlighter.highlightTokens(editor.getText(), 0, editor.getText().length(), editor.getLayout());
		} else {
			highlighter.highlight(editor.getText());
		}
		
		// reset incremental search
		incrementalSearcher.reset(stringBuilder.toString());
		
		// The cursor lands on offset 1 whenever there is at least one character.
		if (editor.length() >= 1) {
			editor.setSelection(1);
		}

		// Marks the parent for a fresh layout pass and redraws the editor.
		editorLayout.forceLayout();
		editor.invalidate();
	}

	/**
	 * Writes the editor text to the autosave file.
	 */
	public synchronized void autosave() {
		// Once a write fails, disableAutosave is set and nothing in this class clears it, so
		// autosave stays off for this engine. The directory is created only when the file itself
		// is missing, and each write replaces the whole file with the current text. Because the
		// method is synchronized, concurrent calls on one engine write one at a time.
		if (!disableAutosave) {
			File file = new File(autosaveFileName);
			if (file.exists() == false) {
				File autosaveDir = new File(autosavePath);
				autosaveDir.mkdirs();
			}
		    FileWriter fileWriter;
			try {
				fileWriter = new FileWriter(file);

				BufferedWriter out = new BufferedWriter(fileWriter);
				try {
			        out.write(editor.getText().toString());
				} finally {
			        out.close();
			        fileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				disableAutosave = true;
			}
		}
	}
	
	/**
	 * Saves the editor text to the given path.
	 * @param filePath target file path
	 */
	public void saveFile(String filePath) 
	{
		// Autosave runs first, even when the path is null or empty and the method then returns
		// without saving.
		autosave();
		
		if ( filePath == null || "".equals(filePath)) {
			return;
		}
		
		File file = new File(filePath);
		String editorText = editor.getText().toString();
		
	    FileWriter fileWriter;
		try {
			
			// FileWriter creates or truncates the target, so on success the file holds exactly the
			// editor text.
			fileWriter = new FileWriter(file);

	        BufferedWriter out = new BufferedWriter(fileWriter);
	        try {
		        out.write(editorText);
	        } finally {
		        out.close();
		        fileWriter.close();
	        }
	        
		} catch (IOException e) {
			Toast.makeText(editor.getContext(), "Cannot save file:" + filePath, Toast.LENGTH_SHORT).show();
		}
		
		// Rebuild autocomplete metadata after save.
		if (languageModel instanceof JavaLanguageModel) {
			// The rebuild runs on this thread, also after a failed write, and uses the text
			// snapshot taken before writing.
			SimpleLayout layout = new SimpleLayout(editorText);
			autocomplete.buildSourceMetadata(editorText, layout);
		}
	}
	
	/**
	 * Saves file under the path that is set in currentFilePath.
	 */
	public void saveFile() {
		// With no file open, currentFilePath is null, so only the autosave happens.
		saveFile(currentFilePath);
	}
	
	public void highlightLine(Spannable editorText) {
		
		int selectionStart = editor.getSelectionStart();
		
		// Rehighlights only the span from the start to the end of the cursor's line, as the
		// language model defines those bounds.
		int lineStart = languageModel.findPrevLineStart(editorText, selectionStart);
		int lineEnd = languageModel.findNextLineEnd(editorText, selectionStart);
		
		highlighter.rehighlight(editorText, lineStart, lineEnd);
	}
	
	/**
	 * Stores the start offset of the word at the cursor.
	 */
	public void refreshCurrentWord() {	
		
		int selectionStart = editor.getSelectionStart();
		currentWordStart = languageModel.findWordStart(editor.getText(), selectionStart);
	}
	
	public EditorState getEditorState() {
		return editorState;
	}

	/**
	 * @param editorState the editorState to set
	 */
	public void setEditorState(EditorState editorState) {
		
		this.editorState = editorState;
		// Every state change reapplies the input options, so the keyboard behaviour follows the
		// state.
		updateEditorInputOptions();
	}

	public void updateEditorInputOptions() {
		
		// Build.VERSION.SDK holds the API level as a string, hence the parse.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		
		// Only VIEW and EDIT change anything; both use a multi-line text input type.
		if (editorState == EditorState.VIEW) {

			// Set view...
			editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editor.setImeOptions(EditorInfo.IME_NULL);
			// For older devices
			if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
				// Below Honeycomb, the raw input type is set to TYPE_NULL in both states.
				editor.setRawInputType(InputType.TYPE_NULL);
			}

			editorLayout.invalidate();
		} else if (editorState == EditorState.EDIT) {
	
			// Set edit..
			editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			editor.setImeOptions(EditorInfo.IME_NULL);
			// This second call replaces IME_NULL. EDIT differs from VIEW only here, asking for no
			// action key and no full-screen extract UI.
			editor.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
				editor.setRawInputType(InputType.TYPE_NULL);
			}
			editorLayout.invalidate();
		}
	}
	
	public void clearSearchResults(Spannable editorSpannable) {
		
		// Each result's match span is removed from the given text before the list is emptied. This
		// relies on every result carrying the span that was set when it was highlighted.
		for (int i=0; i<searchResults.size(); i++) {
			SearchResult currSearchResult = searchResults.get(i);
			editorSpannable.removeSpan(currSearchResult.getMatchSpan());
		}
		
		searchResults.clear();
	}
	
	/**
	 * Incremental search next.
	 * @param searchPattern search pattern
	 */
	public void incrementalSearchNext(String searchPattern) {
		
		// A null or empty pattern resets the searcher to the current text and clears the
		// highlights. Otherwise the searcher is reset only when the pattern changed, so repeated
		// calls with one pattern keep the searcher's state. At most one result is kept and
		// highlighted.
		if ("".equals(searchPattern) || searchPattern == null) {
			
			incrementalSearcher.setHighlighter(highlighter);
			incrementalSearcher.reset(editor.getText().toString());
			clearSearchResults(editor.getText());
		} else {
			if (incrementalSearcher.isPatternChanged(searchPattern)) {
				incrementalSearcher.setHighlighter(highlighter);

				incrementalSearcher.reset(editor.getText().toString());
			}

			clearSearchResults(editor.getText());

			SearchResult result = incrementalSearcher.findNextForced(searchPattern);

			if (result != null) {
				searchResults.add(result);
				CharacterStyle matchSpan = highlighter.highlightFoundText(editor.getText(), result);
				result.setMatchSpan(matchSpan);
			}
		}
	}
	
	/**
	 * Incremental search,
	 * @param searchPattern search pattern
	 */
	public void incrementalSearch(String searchPattern) {
		
		if ("".equals(searchPattern) || searchPattern == null) {
			
			incrementalSearcher.setHighlighter(highlighter);
			incrementalSearcher.reset(editor.getText().toString());
			clearSearchResults(editor.getText());
		} else {
			// Same flow as incrementalSearchNext, but the step uses findNextNoLine with false
			// instead of findNextForced.
			if (incrementalSearcher.isPatternChanged(searchPattern)) {
				incrementalSearcher.setHighlighter(highlighter);

				incrementalSearcher.reset(editor.getText().toString());
			}
			clearSearchResults(editor.getText());

			SearchResult result = incrementalSearcher.findNextNoLine(searchPattern, false);

			if (result != null) {
				searchResults.add(result);
				CharacterStyle matchSpan = highlighter.highlightFoundText(editor.getText(), result);
				result.setMatchSpan(matchSpan);
			}
		}
	}
	
	/**
	 * Searches for all occurences of the given search pattern and adds them to the search
	 * results list. 
	 * @param searchPattern search pattern 
	 */
	public void searchAll(String searchPattern) {
		// A null or empty pattern returns at once, leaving earlier results and their highlights in
		// place.
		if (searchPattern == null || searchPattern.equals("")) {
			return;
		}
		
		if ("".equals(searchPattern) || searchPattern == null) {

			incrementalSearcher.setHighlighter(highlighter);
			incrementalSearcher.reset(editor.getText().toString());
			clearSearchResults(editor.getText());
		} else {

			incrementalSearcher.setHighlighter(highlighter);

			// The searcher always restarts on the current text. The first match comes from
			// findNext and each later one from findNextForced, until that returns null. Every
			// match is added and highlighted.
			incrementalSearcher.reset(editor.getText().toString());
			clearSearchResults(editor.getText());

			SearchResult result = incrementalSearcher.findNext(searchPattern);

			while (result != null) {

				searchResults.add(result);
				CharacterStyle matchSpan = highlighter.highlightFoundText(editor.getText(), result);
				result.setMatchSpan(matchSpan);
				
				result = incrementalSearcher.findNextForced(searchPattern);
				
			}
		} 
	}

	public List<SearchResult> getSearchResults() {	
		return searchResults;
	}

	public void setSearchResults(List<SearchResult> searchResults) {
		// After a replacement, clearSearchResults removes the spans of the new list, not those of
		// the old one.
		this.searchResults = searchResults;
	}
	
	public String getCurrentFilePath() {
		return currentFilePath;
	}
	public void setCurrentFilePath(String currentFilePath) {
		this.currentFilePath = currentFilePath;
	}
	
	/**
	 * Inserts a newline and takes care of indents.
	 * @param editable 
	 * @param offset 
	 * @param tabCount 
	 * @param spaceCount 
	 */
	private void insertNewline(Editable editable, int offset, int tabCount, int spaceCount) 
	{
		// Builds the newline followed by the indent, e.g. tabCount 1 and spaceCount 2 give a
		// newline, a tab and two spaces, and inserts it in one edit at offset.
		StringBuilder sb = new StringBuilder();
		sb.append('\n');
		
		for (int i=0; i<tabCount; i++) {
			sb.append('\t');
		}
		
		for (int i=0; i<spaceCount; i++) {
			sb.append(' ');
		}

		editable.insert(offset, sb);
	}
	
	/**
	 * Adds a newline at the cursor position and takes care of indents. 
	 */
	public void addNewline() 
	{
		int offset = editor.getSelectionStart();
		final Editable text = editor.getText();
		
		// getLayout returns null until the widget has had a layout pass, so this method needs one
		// to have happened.
		final Layout layout = editor.getLayout();
		final int currLine = layout.getLineForOffset(offset);
		
		// The first line gets no indent copied.
		if (currLine == 0) {
			insertNewline(text, offset, 0, 0);
			return;
		}
		
		final int offsetLineStart = layout.getLineStart(currLine);
		
		char currChar;
		int spaceCount = 0;
		int tabCount = 0;
		// Counts tabs and spaces from the line start up to the cursor, stopping at the first other
		// character. The new indent puts all tabs before all spaces: a line of two spaces, a tab
		// and x, with the cursor after x, gives tabCount 1 and spaceCount 2. Layout lines are
		// display lines, so on a wrapped line only that segment is scanned.
		int currOffset = offsetLineStart;
		boolean whiteSpace = true;
		
		while (whiteSpace && currOffset < offset) {
			
			currChar = text.charAt(currOffset);
			
			switch (currChar) {
			case '\t':
				tabCount++;
				whiteSpace = true;
				break;
			case ' ':
				spaceCount++;
				whiteSpace = true;
				break;
			default:
				// leaving whitespace
				whiteSpace = false;
			}
			
			currOffset++;
		}
		
		insertNewline(text, offset, tabCount, spaceCount);
	}
	
	public List<String> getSuggestions() 
	{
		final int offset = editor.getSelectionStart();
		final Layout layout = editor.getLayout();

		final int currLine = layout.getLineForOffset(offset);
		final int lineStart = layout.getLineStart(currLine);
		final int lineEnd = layout.getLineEnd(currLine);

		// The current display line is cut out including any trailing newline, and the cursor
		// becomes an in-line offset, e.g. lineStart 40 and cursor 47 give offsetInLine 7.
		final String line = editor.getText().subSequence(lineStart, lineEnd).toString();
		final int offsetInLine = offset - lineStart;
		List<String> ret;
		
		// Java models go through the autocomplete engine with the absolute cursor. Multi-language
		// models also get the line bounds, and any other model answers from the line alone.
		if (languageModel instanceof JavaLanguageModel) {
			
			final String relevantPrefix = languageModel.getRelevantPrefix(line, offsetInLine);
			ret = autocomplete.getSuggestions(relevantPrefix, editor.getSelectionStart());
		} else {
			
			if (languageModel instanceof MultiLanguageModel) {
				ret = ((MultiLanguageModel)languageModel).getSuggestions(line, offsetInLine, lineStart, lineEnd);
			} else {
				ret = languageModel.getSuggestions(line, offsetInLine);
			}
		}
		
		return ret;
	}
	
	public List<PrefixTree.PTreeNode> getWeightedSuggestions() 
	{
		final int offset = editor.getSelectionStart();
		final Layout layout = editor.getLayout();

		final int currLine = layout.getLineForOffset(offset);
		final int lineStart = layout.getLineStart(currLine);
		final int lineEnd = layout.getLineEnd(currLine);
		
		final String line = editor.getText().subSequence(lineStart, lineEnd).toString();
		final int offsetInLine = offset - lineStart;
		
		// Unlike getSuggestions, this always asks the autocomplete engine, whatever type the
		// language model is.
		final String relevantPrefix = languageModel.getRelevantPrefix(line, offsetInLine);
		
		return autocomplete.getWeightedSuggestions(line, offsetInLine,  relevantPrefix);
	}
	
	public void startAutocomplete() 
	{
		final int offset = editor.getSelectionStart();
		final Layout layout = editor.getLayout();

		final int currLine = layout.getLineForOffset(offset);
		final int lineStart = layout.getLineStart(currLine);
		final int lineEnd = layout.getLineEnd(currLine);
		
		final String line = editor.getText().subSequence(lineStart, lineEnd).toString();
		final int offsetInLine = offset - lineStart;
		
		final String relevantPrefix = languageModel.getRelevantPrefix(line, offsetInLine);
		
		// Passes the model's prefix before the cursor and the absolute cursor offset.
		autocomplete.startAutocomplete(relevantPrefix, editor.getSelectionStart());
	}
	
	public void acceptSuggestion(CharSequence suggestion)
	{
		final int offset = editor.getSelectionStart();
		final Editable text = editor.getText();
		
		int wordStartOffset = languageModel.findWordStart(text, offset);
		
		// With no word before the cursor, the suggestion is inserted; otherwise it replaces the
		// text from the word start to the cursor.
		if (wordStartOffset == offset) {
			text.insert(wordStartOffset, suggestion);
		} else {
			// We cannot have a single newline as a word
			if (wordStartOffset < text.length() && text.charAt(wordStartOffset) == '\n') {
				// A word start on a newline is moved one past it, so the line break is kept: a
				// start of 3 on a newline with the cursor at 6 replaces offsets 4 to 6.
				wordStartOffset++;
			}
			text.replace(wordStartOffset, offset, suggestion);
		}
	}

	public EventHistoryHandler getEventHistoryHandler() {
		return eventHistoryHandler;
	}

	public void setEventHistoryHandler(EventHistoryHandler eventHistoryHandler) {
		this.eventHistoryHandler = eventHistoryHandler;
	}

	public void onSelectionChanged(int start, int end) {
		
		// Selection changes made while a load fills the widget are not passed to autocomplete.
		if (editorState != EditorState.LOADING) {
			autocomplete.onSelectionChanged(start, end);
		}
	}

	public AutocompleteEngine getAutocomplete() {
		return autocomplete;
	}


	public void onPause() {
		// Autocomplete stops listening and pauses. The model's canonical class name is kept for
		// onResume, and a no-op model takes its place, which also unregisters any multi-language
		// interval updater. The factory is paused and dropped, which sends loadFileAsyncFinished
		// down its no-op branch until onResume.
		autocomplete.unregisterForEvents(editor);
		autocomplete.pause();
		if (languageModel != null) {
			languageModelClassName = languageModel.getClass().getCanonicalName();
			setLanguageModel(new NoOpLanguageModel());
		}
		
		if (languageModelFactory != null) {
			languageModelFactory.pause();
		}
		languageModelFactory = null;
	}

	private void initLanguageModelFactory(Context context) 
	{
		// Pauses any old factory, builds a new one and restores the model recorded by onPause
		// through its class name.
		if (languageModelFactory != null) {
			languageModelFactory.pause();
		}
		
		languageModelFactory = new LanguageModelFactory(context);
		BaseLanguageModel lastLanguageModel = languageModelFactory.getLanguageModelForClassName(languageModelClassName);
		setLanguageModel(lastLanguageModel);
	}
	
	public void onResume(Context context) {
		// The factory is rebuilt only when onPause dropped it.
		if (languageModelFactory == null) {
			initLanguageModelFactory(context);
		}
		
		if (languageModel != null) {
			languageModel.onResume(context);
		}
		
		autocomplete.resume(context);
		autocomplete.registerForEvents(editor);
		
		if (retainSelectionStart >= 0) {
			
			// The stored offsets pass through TextEditorUtils.getSelectionToLimit with the editor
			// before use. The reset below keeps a later resume from restoring them again.
			int selStart = TextEditorUtils.getSelectionToLimit(editor, retainSelectionStart);
			int selEnd = TextEditorUtils.getSelectionToLimit(editor, retainSelectionEnd);
			
			editor.setSelection(selStart, selEnd);
			
			retainSelectionStart = -1;
			retainSelectionEnd = -1;
			retainLinePos = -1;
		}
	}

	public int getRetainSelectionStart() {
		return retainSelectionStart;
	}

	public void setRetainSelectionStart(int retainSelectionStart) {
		this.retainSelectionStart = retainSelectionStart;
	}

	public int getRetainSelectionEnd() {
		return retainSelectionEnd;
	}

	public void setRetainSelectionEnd(int retainSelectionEnd) {
		this.retainSelectionEnd = retainSelectionEnd;
	}

	public int getRetainLinePos() {
		return retainLinePos;
	}

	public void setRetainLinePos(int retainLinePos) {
		this.retainLinePos = retainLinePos;
	}

	public LanguageModelFactory getLanguageModelFactory() {
		return languageModelFactory;
	}

}
