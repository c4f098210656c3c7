/*
 * Hosts a landscape, fullscreen code editor built from an EditText (cast to CodeEditorComponent),
 * an EditorEngine that does searching, line highlighting and saving, and a Highlighter driven by a
 * Java language model. onCreate looks up the editor, builds the engine around it, lays a
 * ScrollTouchOverlay over the screen and loads a starting file. Files picked through the Load menu
 * come back in onActivityResult and end in loadFile(String), which replaces the editor text,
 * records the path in the engine and colors the whole text. The search and editor wiring fill the
 * engine's result list, then scroll the editor's ScrollView to the line of the first result.
 */
package com.galnoria.editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoria.editor.components.CodeEditorComponent;
import com.galnoria.editor.components.ScrollTouchOverlay;
import com.galnoria.editor.components.SearchResultsNavigation;
import com.galnoria.editor.languages.JavaLanguageModel;
import com.galnoria.util.FileChooser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class TestCodeEditorActivity extends Activity implements CodeEditorComponent.SelectionChangedListener
{
    /**
     * onActivityResult passes every result to both pick handlers, and each one acts only on its
     * own request code, so these two values must stay distinct.
     */
    public static final int PICK_FILE_REQUEST_CODE = 1;
    public static final int INTERNAL_PICKER_PICK_FILE_REQUEST_CODE = 2;
    /**
     * These ids are offsets from Menu.FIRST. onCreateOptionsMenu uses them as item ids and
     * onMenuItemSelected switches on them, so the two places must agree.
     */
    private static final int MENU_LOAD_ID = Menu.FIRST;
    private static final int MENU_SAVE_ID = Menu.FIRST + 1;
    private static final int MENU_BACK_ID = Menu.FIRST + 2;

    private EditText editor = null;
    private EditorEngine editorEngine = null;
    private ScrollView verticalScrollView = null;
   
    private LinearLayout searchTab = null;
    private ListView codeSuggestions = null;
    private SearchResultsNavigation searchResultsNavigation = null;
    private InputMethodManager imm = null;
    private Highlighter highlighter = null;
 
    /**
     * A filter array that freezes a field's text once it is set on that field.
     */
    private InputFilter[] rejectInputFilters = new InputFilter[] {
            new InputFilter() {
                    
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // A deletion has an empty source, so the removed slice of dest is
                            // returned and put back. An insertion returns "", so nothing is added.
                            // For example, deleting "x" at 3..4 returns "x", and typing "a"
                            // returns "".
                            return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
                    }

            }
    };
    /**
     * An empty filter array, so setting it on a field removes every filter and allows any input.
     */
    private InputFilter[] acceptInputFilters = new InputFilter[]{};
    /**
     * Fixed words that showSuggestions loads into the suggestions list.
     */
    private String[] SUGGESTIONS = new String[] {
            "for",
            "int",
            "while",
            "public",
            "private"
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise
        // requestWindowFeature throws, so this call has to come first.
        adjustWindowProperties();
        setContentView(R.layout.testlayout);
        // Colors the full text each time loadFile replaces it.
        this.highlighter = new Highlighter(new JavaLanguageModel());
        initUIComponentVariables();
        // Built only after initUIComponentVariables, because the engine is given the editor
        // reference and that is null before then.
        editorEngine = new EditorEngine((LinearLayout) findViewById(R.id.TestEditorLayout), editor, this);
       
        // The overlay fills the whole content area and gets both scroll views, so it can drive
        // horizontal and vertical scrolling from touches.
        ScrollTouchOverlay touchOverlay = new ScrollTouchOverlay(this);
        addContentView(touchOverlay,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        touchOverlay.horizontalScrollView = (HorizontalScrollView)findViewById(R.id.EditorScrollerH);
        touchOverlay.verticalScrollView = (ScrollView)findViewById(R.id.EditorScroller);

        // Runs last because loadFile writes to the editor, the engine and the highlighter, which
        // all exist by this point.
        loadFile("/sdcard/code/CodeEditor.java");
    }


    

    private void initUIComponentVariables()
    {
        this.editor = (EditText)findViewById(R.id.EditText01);
    }
    
    /**
     * Takes the launching intent's data URI as a string and has the engine load it synchronously.
     * It does nothing when there is no intent or no data.
     */
    private void handleIntent()
    {
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null)
        {
                String filePath = intent.getData().toString();
                this.editorEngine.loadFileSync(filePath);
        }
    }
    
    /**
     * Maps a touch on the navigation bar to the same fraction of the editor height. Example: y=50
     * on a 200px bar with a 4000px editor scrolls to 1000.
     */
    private void scrollByScreenTouch(MotionEvent event)
    { 
            // Handle touch event
            float y = event.getY();
            float targetPosition = (y / searchResultsNavigation.getHeight())*editor.getHeight();
            this.verticalScrollView.scrollTo(0, Math.round(targetPosition));
    }
    
    private void scrollToLineNo(int lineNo)
    {
            float lineRelativePosition = ((float) lineNo / ((float) editor.getLineCount()));
            float targetPosition = lineRelativePosition*editor.getHeight();
            this.verticalScrollView.scrollTo(0, Math.round(targetPosition) - 4*this.editor.getLineHeight());
    }
    
  /**
   * Set whenever moveToSearchResult scrolls the view to a match.
   */
  private boolean selectionMovedBySearch = false;
  private void moveToSearchResult(SearchResult searchResult)
  {
	  selectionMovedBySearch = true;
	  scrollToLineNo(searchResult.getLineNumber());
  }
  
  private void initInputManager()
  {
      this.imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 	
  }
  
  private void otherInits()
  { 
  }
  
  private int MIN_INCREMENTAL_SEARCH_LENGTH = 1;
  private EditText searchText = null;
  /**
   * Shows no message for an empty term, so clearing the search field does not pop up "No occurence
   * found".
   */
  private void nothingFound(String searchTerm)
  {
      if (!"".equals(searchTerm))
      {
              Toast.makeText(this, "No occurence found",Toast.LENGTH_SHORT).show();       
      }
  }
  private void initSearch()
  {
      Button btnNext = (Button)findViewById(R.id.btnFindNext);
      Button btnClear = (Button)findViewById(R.id.btnClearSearch);
      Button btnClose = (Button)findViewById(R.id.btnCloseSearch);

      // Each edit of the search field reruns the incremental search. When there are matches, it
      // scrolls to element 0 of the results and redraws, so the marks update as the user types.
      this.searchText.addTextChangedListener(new TextWatcher() {
              
              public void onTextChanged(CharSequence s, int start, int before, int count) {
              }
              
              public void beforeTextChanged(CharSequence s, int start, int count,int after) {
              }
              
              public void afterTextChanged(Editable s) {
                      String searchStr = s.toString();
                      if (searchStr != null)
                      {
                              editorEngine.incrementalSearch(searchStr);
                              if (editorEngine.getSearchResults().size() > 0)
                              {
                                      SearchResult currSearchResult = editorEngine.getSearchResults().get(0);
                                      moveToSearchResult(currSearchResult);
                                      refreshSearchResults();
                              }
                              else
                              {
                                      nothingFound(searchStr);
                              }
                      }
              }
      });
      
      // Asks the engine for the next match of the current term. Like the watcher, it then scrolls
      // to element 0 of the result list, or reports that nothing was found.
      btnNext.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                      TestCodeEditorActivity.this.editorEngine.incrementalSearchNext(TestCodeEditorActivity.this.searchText.getText().toString());
                      if (TestCodeEditorActivity.this.editorEngine.getSearchResults().size() > 0)
                      {
                              SearchResult currSearchResult = TestCodeEditorActivity.this.editorEngine.getSearchResults().get(0);
                              moveToSearchResult(currSearchResult);
                              refreshSearchResults();
                        }
                        else { nothingFound(TestCodeEditorActivity.this.searchText.getText().toString());  }
                }
        });
        
        // Setting the text to "" fires the search watcher with an empty term. If that finds
        // nothing, nothingFound stays silent.
        btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        TestCodeEditorActivity.this.searchText.setText("");
                }
        });
        
        btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        setSearchTabVisible(false);
                }
        });
        
  }


	/**
	 * The cast throws ClassCastException unless the layout's EditText01 really is a
	 * CodeEditorComponent.
	 */
	private void initEngine() {
		((CodeEditorComponent) this.editor).setEditorEngine(editorEngine);
	}
    
    private void adjustWindowProperties()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                        WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        getWindow().setWindowAnimations(-1);
    }
    
    /**
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly. hideKeyboard uses the
     * editor's window token to close it.
     */
    private void showKeyboard()
    {
            imm.showSoftInput(this.editor, InputMethodManager.SHOW_FORCED);
    }
    
    private void hideKeyboard()
    {
            imm.hideSoftInputFromWindow(this.editor.getWindowToken(), 0);
    }

 
    
    /**
     * Uses GONE rather than INVISIBLE, so both views give their space back to the editor when
     * hidden.
     */
    private void setSearchTabVisible(boolean visible)
    {
            if (visible)
            {
                    this.searchResultsNavigation.setVisibility(View.VISIBLE);
                    this.searchTab.setVisibility(View.VISIBLE);
            }
            else
            {
                    this.searchResultsNavigation.setVisibility(View.GONE);
                    this.searchTab.setVisibility(View.GONE);
            }
    }

    /**
     * Builds a new adapter on each call and hides the keyboard, so the list is not covered.
     */
    private void showSuggestions()
    {
          codeSuggestions.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,SUGGESTIONS));
          this.hideKeyboard();
          this.codeSuggestions.setVisibility(View.VISIBLE);
  }
    
    /**
     * Every text change calls highlightLine with the full Editable. The key listener returns
     * false, so a space still reaches the editor after the suggestions are shown.
     */
    public void initEditor()
    {
            ((CodeEditorComponent)this.editor).setSelectionChangedListener(this);
             this.editor.addTextChangedListener(new TextWatcher() {
                     
                     public void onTextChanged(CharSequence s, int start, int before,int count) {
                     	editorEngine.highlightLine(editor.getText());
                     }
                     
                     public void beforeTextChanged(CharSequence s, int start,int count, int after) {
                     }
                     
                     public void afterTextChanged(Editable s) {
                     }
             });
             
             editor.setOnKeyListener(new View.OnKeyListener() {
                     @Override
                     public boolean onKey(View v, int keyCode, KeyEvent event) {
                             if (keyCode == KeyEvent.KEYCODE_SPACE)
                             {
                                     showSuggestions();
                             }
                             return false;
                     }
             });
          
             // View mode switches the engine to VIEW and hides both the search tab and the
             // keyboard.
             ImageButton btnView = (ImageButton)findViewById(R.id.btnView);
             btnView.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                             editorEngine.setEditorState(EditorEngine.EditorState.VIEW);
                             setSearchTabVisible(false);
                             hideKeyboard();
                     }
             });
             
             ImageButton btnEdit = (ImageButton)findViewById(R.id.btnEdit);
             btnEdit.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                             // Clears the selection span and resets the word bounds to -1 before
                             // the engine enters EDIT mode.
                             removeLastSelectionSpan();
                             editorEngine.setEditorState(EditorEngine.EditorState.EDIT);
                             setSearchTabVisible(false);
                             showKeyboard();
                     }
             });
             
             ImageButton btnSearch = (ImageButton)findViewById(R.id.btnSearch);
             btnSearch.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                             // Clearing the field fires the search watcher, and requesting focus
                             // sends typing to the search field rather than the editor.
                             editorEngine.setEditorState(EditorEngine.EditorState.VIEW);
                             setSearchTabVisible(true);
                             searchText.setText("");
                             searchText.requestFocus();
                     }
             });
    }
   
    /**
     * Searches for every occurrence of the text between currWordStart and currWordEnd. It runs
     * only when a selection span exists, since the bounds are -1 otherwise.
     */
    private void findLastSelection()
    {
            if (lastSelectionSpan != null)
            {
                    String selectedText;
                    selectedText = this.editor.getText().subSequence(currWordStart, currWordEnd).toString();
                    this.editorEngine.searchAll(selectedText);
                    refreshSearchResults();
            }
    }
    
    /**
     * Forces both views to redraw, so they paint the engine's current results.
     */
    private void refreshSearchResults()
    {
            this.editor.invalidate();
            this.searchResultsNavigation.invalidate();
    }

    
    public void loadFile() {
        String filepath = null;
        String startDir = "/sdcard/code";
        if (filepath != null && !filepath.equals("")) {
                startDir = (new File(filepath)).getParent();
        }

        // Asks a generic pick-file action to open at the start directory, which is passed as a
        // file: URI.
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        intent.setData(Uri.fromFile(new File(startDir)));
        try {
            startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
        	// When no activity handles that action, it falls back to the bundled FileChooser. The
        	// start directory goes in as an extra, and the answer comes back under the internal
        	// request code.
        	Toast.makeText(TestCodeEditorActivity.this, "Could not find file picker. Please install OI File Manager application from market.",Toast.LENGTH_LONG).show();
            startActivityForResult((new Intent(TestCodeEditorActivity.this,FileChooser.class)).putExtra(FileChooser.DEFAULT_DIRECTORY_EXTRA_IN,startDir),INTERNAL_PICKER_PICK_FILE_REQUEST_CODE);
        }
	}
    
    /**
     * Reads the chosen path from the FileChooser extra. A null or empty path is ignored, and a
     * path that is missing or unreadable produces a toast instead of a load.
     */
    private void handleInternalPickerLoadFilePicked(int requestCode, int resultCode,Intent data) {
    	if (requestCode == INTERNAL_PICKER_PICK_FILE_REQUEST_CODE && data != null) {
    		String filePath = data.getStringExtra(FileChooser.PICKED_FILEPATH_EXTRA_OUT);
    		if (filePath != null && !"".equals(filePath)) {
    			File f = new File(filePath);
    			if (f.exists() && f.canRead()) {
    				loadFile(filePath);
    			} else {
    				Toast.makeText(TestCodeEditorActivity.this,"Cannot open file:"+filePath, Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
    	
	}

    /**
     * Appends the platform line separator after every line read, including the last. Example: a
     * file "a\nb" becomes "a" + sep + "b" + sep. If reading throws, whatever was read up to that
     * point is still shown.
     */
    public void loadFile(String filePath) {
        File f = new File(filePath);
        StringBuilder contents = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        
        try {
            BufferedReader input = new BufferedReader(new FileReader(f));
            String line = null;
            while ((line = input.readLine()) != null) {
                contents.append(line).append(newLine);
            }
            input.close();
        } catch (IOException e) {
        }
        // SPANNABLE lets the highlighter and the selection span attach styles to getText().
        editor.setText(contents, TextView.BufferType.SPANNABLE);
        editorEngine.setCurrentFilePath(filePath);
        // Places the cursor after the first character, or at 0 for an empty file, so the index
        // never exceeds the length.
        editor.setSelection(Math.min(1, editor.length()));
        this.highlighter.highlight(editor.getText());
    }

    /**
     * Parses the returned data string as a URI. A malformed string is logged and the result is
     * dropped. Otherwise the file must exist and be readable before it is loaded.
     */
    private void handleLoadFilePicked(int requestCode, int resultCode,Intent data) {
        if (requestCode == PICK_FILE_REQUEST_CODE && data != null){
        	String filepath = data.getDataString();
			if (filepath != null) {
				URI filepathURI;
				try {
					filepathURI = new URI(filepath);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					return;
				}
				File f = new File(filepathURI);
				if (f.exists() && f.canRead()) {
					loadFile(f.getAbsolutePath());
				} else {
					Toast.makeText(TestCodeEditorActivity.this,
							"Cannot open file:" + f.getAbsolutePath(),
							Toast.LENGTH_SHORT).show();
				}

			}
		}

    }
    
    /**
     * The engine saves to the path that loadFile stored with setCurrentFilePath.
     */
    public void saveFile() {
        this.editorEngine.saveFile();
    }

    /**
     * Only the three ids defined here are handled. Any other item is passed to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
    		case MENU_LOAD_ID:
    		loadFile();
    		processed=true;
    		break;
   			 case MENU_SAVE_ID:
    		saveFile();
    		processed=true;
    		break;
      		case MENU_BACK_ID:
    		// Closes the options menu panel.
    		getWindow().closePanel(Window.FEATURE_OPTIONS_PANEL);
    		processed=true;
    		break;
    		default:
    		break;
        }
        return processed ? processed : super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three items share group Menu.FIRST. Their order values put Load, Save and Close in
        // that sequence.
        MenuItem loadItem = menu.add(Menu.FIRST, MENU_LOAD_ID, Menu.FIRST,"Load");
        loadItem.setIcon(android.R.drawable.ic_menu_edit);
        
        MenuItem saveItem = menu.add(Menu.FIRST, MENU_SAVE_ID, Menu.FIRST + 1,"Save");
        saveItem.setIcon(android.R.drawable.ic_menu_save);
        
        MenuItem backItem = menu.add(Menu.FIRST, MENU_BACK_ID, Menu.FIRST + 2,"Close menu");
        backItem.setIcon(android.R.drawable.ic_menu_revert);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both handlers run on every result, and each checks its own request code, so at most one
        // of them loads a file.
        handleLoadFilePicked(requestCode, resultCode, data);
        handleInternalPickerLoadFilePicked(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The current selection styling and its word bounds. A value of -1 means no word is selected.
     */
    private CharacterStyle lastSelectionSpan = null;
    int currWordStart = -1;
    int currWordEnd = -1;
 
    private void removeLastSelectionSpan()
    {
	    this.editor.getText().removeSpan(lastSelectionSpan); 
	    this.lastSelectionSpan = null;
	    currWordStart = -1;
	    currWordEnd =-1;
    }

	
	/**
	 * Callback from CodeEditorComponent, registered in initEditor. The empty body means selection
	 * changes have no effect here.
	 */
	public void onSelectionChanged(int selStart, int selEnd) 
    {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
	    // Removes the selection span from the text before the superclass saves state, and clears
	    // the reference. currWordStart and currWordEnd are left as they are.
	    if (lastSelectionSpan != null)
	    {
	        editor.getText().removeSpan(lastSelectionSpan); 
	        lastSelectionSpan = null;
	    }
	    super.onSaveInstanceState(outState);
    }


    /** Handle "BACK" key. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Returns true without passing BACK to the superclass, so the default back handling never
    	// starts and the key does not close the activity.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		return true;
    	}
        return super.onKeyDown(keyCode, event);
    }

}
