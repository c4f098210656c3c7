/*
 * Shows one directory as a list, with subfolders and a ".." entry first and then files, each group
 * sorted, and a row of breadcrumb buttons for the path above it. currentDirPath, pathBreadcrumb
 * and dirOrderedItems are shared state. The intent or saved bundle sets the path, refreshDirectory
 * rebuilds the list and buttons from it, and the click, menu and dialog handlers change it and
 * refresh again. Tapping a file, or typing a name and pressing the create button, finishes the
 * activity with RESULT_OK and the path. A long press offers remove and rename, and the options
 * menu offers a new folder, through managed dialogs that read contextMenuItemPos.
 */
package com.galnoria.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoria.global.Constants;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowserActivity extends Activity {
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the activity builds each dialog once
	 * and reuses it on later showDialog calls.
	 */
	private static final int REMOVE_ITEM_DIALOG = 100;
	private static final int RENAME_ITEM_DIALOG = 101;
	private static final int NEW_DIRECTORY_DIALOG = 102;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in readSavedInstance.
	 */
	private static final String STATE_CURRENT_DIR_PATH = "tqCurrentPath";
	private static final String STATE_ORIGINAL_DIR_PATH = "tqOriginalPath";
	private static final String STATE_CONTEXT_MENU_ITEM_POS = "tqContextMenuItemPos";
	
	/**
	 * Extra key under which the chosen absolute path is returned; the same path also goes into the
	 * result's data as a file URI.
	 */
	public static String INTENT_SELECTED_FILE = "tqBrowser_SelectedFile";
	/**
	 * Folder opened when the intent carries no path or one that fails to parse.
	 */
	public static String DEFAULT_OPEN_PATH = Constants.SDCARD_DIR;
	
	private String 					currentDirPath;
	private String 					originalDirPath;
	/**
	 * Backs the list adapter: the entries of directories followed by the sorted file names, so a
	 * position from a click or context menu indexes straight into it.
	 */
	private String[] 				dirOrderedItems;
	/**
	 * Path names from the root down, with the root as an empty string; one breadcrumb button is
	 * drawn per element.
	 */
	private List<String> 			pathBreadcrumb;
	/**
	 * Holds ".." plus the subfolder names, sorted; the adapter styles every position below its
	 * size as a folder.
	 */
	private List<String> 			directories;

	private HorizontalScrollView 	hsvFileBrowserPath;
	private LinearLayout 			llFileBrowserPathItems;
	private ListView 				lvFileBrowserListingItems;
	private ArrayAdapter<String> 	adapterFileBrowserListing = null;
	private Button 					btnCreateFile;
	private EditText 				etCreateFileName;
	
	private ItemClickListener 		itemClickListener;
	private PathClickListener 		pathClickListener;
	
	private Dialog 					renameItemDialog = null;
	private Dialog 					removeDialog = null;
	
	/**
	 * Together these track a double back press for leaving the browser; see onKeyDown.
	 */
	private int backPressedCount = 0;
	private long lastBackPressed = 0;
	
	/**
	 * Position of the long-pressed entry in dirOrderedItems, or -1 when no remove or rename is
	 * pending.
	 */
	private int contextMenuItemPos = -1;
	
	/**
	 * Posts work to run later on the thread that created the activity; used to scroll the
	 * breadcrumb after layout.
	 */
	private Handler handler;
	
	public static final String URI_FILE_PROTOCOL_PREFIX = "file://"; 

	/**
	 * The listeners are built once here and shared by every refresh, so the breadcrumb buttons
	 * made on each refresh all use the same path listener.
	 */
	public FileBrowserActivity() {
		super();
		pathBreadcrumb = new ArrayList<String>();
		itemClickListener = new ItemClickListener();
		pathClickListener = new PathClickListener();
		handler = new Handler();
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        
        hsvFileBrowserPath = (HorizontalScrollView) findViewById(R.id.hsvFileBrowserPath);
        llFileBrowserPathItems = (LinearLayout) findViewById(R.id.llFileBrowserPathItems);
        lvFileBrowserListingItems = (ListView) findViewById(R.id.lvFileBrowserListingItems);

        etCreateFileName = (EditText) findViewById(R.id.etCreateFileName);
        btnCreateFile = (Button) findViewById(R.id.btnCreateFile);
        btnCreateFile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseNewFile();
			}
		});
        
        // Check for saved instance and if found load data.
        if(savedInstanceState == null) {
        	// The path must be set before refreshDirectory runs, since that method lists
        	// currentDirPath. A fresh start takes it from the intent, a restart from the bundle.
        	readIntent();
        } else {
        	readSavedInstance(savedInstanceState);        	
        }
        // Passing true lets a failed listing fall back to the root once.
        refreshDirectory(true);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putString(STATE_ORIGINAL_DIR_PATH, originalDirPath);
    	outState.putString(STATE_CURRENT_DIR_PATH, currentDirPath);
    	// a dialog open for an item is made again after a restart, for the same item
    	outState.putInt(STATE_CONTEXT_MENU_ITEM_POS, contextMenuItemPos);
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Lists currentDirPath, builds dirOrderedItems and a new adapter from it, and redraws the
     * breadcrumb buttons from pathBreadcrumb. When list returns null (the path is not a directory
     * or cannot be read) and retry is true, it resets to "/" with a one-element breadcrumb and
     * calls itself once with retry false, so the recursion stops after the second attempt. The
     * failure toast is shown in either case.
     */
    private void refreshDirectory(boolean retry) {
        File currentDir = new File(currentDirPath);
        String[] diritems = currentDir.list();
        if(diritems != null) {
        	// Order directories and add them first in the items array
        	directories = new ArrayList<String>();
        	List<String> fileslist = new ArrayList<String>();
        	
        	// Must add parent directory first
            directories.add("..");        	

            // Make sure that we put directories first. If not a dir then it is a file.
            for(String currItem : diritems) {
        		// The entry name alone does not tell a file from a folder, so each one is checked
        		// on disk; an entry whose check returns false is listed as a file.
        		File currFile = new File(currentDirPath + File.separator + currItem);
        		boolean isDir = currFile.isDirectory();
        		if(isDir) {
        			directories.add(currItem);
        		} else {
        			fileslist.add(currItem);
        		}
        	}
            // Case-sensitive string order: for example, "Music" sorts before "docs".
            Collections.sort(directories);
            Collections.sort(fileslist);

        	// Now rebuild the original array.
            dirOrderedItems = new String[directories.size() + fileslist.size()];
        	int pos = 0;
            for(String currDir : directories) {
            	dirOrderedItems[pos++] = currDir;
            }
            for(String currFile : fileslist) {
            	dirOrderedItems[pos++] = currFile;
            }
            
        	// The adapter is null only before the first successful listing, so the click listener
        	// and context menu are attached to the list view once.
        	if(adapterFileBrowserListing == null) {
        		lvFileBrowserListingItems.setOnItemClickListener(itemClickListener);
        		registerForContextMenu(lvFileBrowserListingItems);
        	}
        	
        	
            // A new adapter is made on every refresh for the new array. getView restyles each row
            // because convertView may be a recycled row of the other kind.
            adapterFileBrowserListing = new ArrayAdapter<String>(this, R.layout.file_browser_item, dirOrderedItems) {
            	@Override
            	public View getView(int position, View convertView, ViewGroup parent) {
            		TextView tv = (TextView) super.getView(position, convertView, parent);
            		// Positions below directories.size() are the folder rows, since
            		// dirOrderedItems starts with the directories list.
            		if(directories != null && position < directories.size()) {
	            		tv.setTypeface(Typeface.DEFAULT_BOLD);
	            		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
	            		tv.setText(directories.get(position));
	            		tv.setBackgroundResource(R.drawable.file_browser_bckg_item_folder);	
	        		} else {
	            		tv.setTypeface(Typeface.DEFAULT);
	            		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
	        			tv.setBackgroundResource(R.drawable.file_browser_bckg_item_file);
	        		}
            		return tv;
            	}
			};
            lvFileBrowserListingItems.setAdapter(adapterFileBrowserListing);
            
            // Buttons are rebuilt from scratch in pathBreadcrumb order, which PathClickListener
            // relies on when it maps a button's child index to a crumb.
            llFileBrowserPathItems.removeAllViews();
            for(String pathItem : pathBreadcrumb) {
            	Button btn = new Button(this);
            	// The root crumb has an empty name, because File.getName of "/" is "", so it is
            	// shown as "/".
            	if(pathItem == null || "".equals(pathItem)) {
            		pathItem = "/";
            	}
            	btn.setText(pathItem);
            	btn.setOnClickListener(pathClickListener);
            	llFileBrowserPathItems.addView(btn);
            }
            // Posted rather than run now so it happens after the new buttons are laid out and the
            // row has its width; it scrolls to the end, where the current folder's crumb is.
            handler.post(new Runnable() {
				@Override
				public void run() {
	                hsvFileBrowserPath.scrollTo(llFileBrowserPathItems.getWidth(), 0);
				}
			});
        } else {
        	if(retry == true) {
        		currentDirPath	= "/";
        		pathBreadcrumb.clear();
        		pathBreadcrumb.add("");
        		refreshDirectory(false);
        	}
        	Toast.makeText(this, "Failed to list selected directory!", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Restores both paths and the pending context position after a restart, then rebuilds the
     * breadcrumb from the current path.
     */
    private void readSavedInstance(Bundle savedInstance) {
    	originalDirPath = savedInstance.getString(STATE_ORIGINAL_DIR_PATH);
    	currentDirPath = savedInstance.getString(STATE_CURRENT_DIR_PATH);
    	contextMenuItemPos = savedInstance.getInt(STATE_CONTEXT_MENU_ITEM_POS, -1);
    	File currPath = new File(currentDirPath);
    	// A saved path that no longer exists falls back to the first filesystem root.
    	if(currPath.exists() == false) {
    		originalDirPath = File.listRoots()[0].getAbsolutePath();
    		currentDirPath = originalDirPath;
    		currPath = new File(currentDirPath);
        	Toast.makeText(this, "Path not found!", Toast.LENGTH_LONG).show();
    	}
    	updatePathBreadcrumb(currPath);
    }
    
    /**
     * The data string must be an absolute file: URI, because new File(URI) accepts nothing else.
     * Only a URISyntaxException is turned into a toast, and then DEFAULT_OPEN_PATH is opened.
     */
    private void readIntent() {
    	Intent intent = getIntent();
    	if(intent == null) {
    		return;
    	}
    	try {
    		if(intent.getDataString() != null) {
		    	originalDirPath = new File(new URI(intent.getDataString())).getAbsolutePath();
		    	currentDirPath = originalDirPath;
		    	File currPath = new File(currentDirPath);
		    	// Same fallback as readSavedInstance: a path that does not exist is replaced by
		    	// the first filesystem root.
		    	if(currPath.exists() == false) {
		    		originalDirPath = File.listRoots()[0].getAbsolutePath();
		    		currentDirPath = originalDirPath;
		    		currPath = new File(currentDirPath);
		        	Toast.makeText(this, "Path not found!", Toast.LENGTH_LONG).show();
		    	}
		    	updatePathBreadcrumb(currPath);
    		}
    	}
    	catch(URISyntaxException ex) {
    		Toast.makeText(this, "Failed to parse path. Error: " + ex.getMessage() + ".", Toast.LENGTH_SHORT).show();
    	}
    	// with no path given, or none that parses, the browser opens at the default folder
    	if(currentDirPath == null) {
    		originalDirPath = DEFAULT_OPEN_PATH;
    		currentDirPath = originalDirPath;
    		updatePathBreadcrumb(new File(currentDirPath));
    	}
    }
    
    /**
     * Walks from currPath up through its parents, collecting each name, then reverses the list to
     * root-first order; for example, /sdcard/docs gives "", "sdcard", "docs".
     */
    private void updatePathBreadcrumb(File currPath) {
    	pathBreadcrumb = new ArrayList<String>();
    	pathBreadcrumb.add(currPath.getName()); // We don't want slash
    	while((currPath = currPath.getParentFile()) != null) {
    		pathBreadcrumb.add(currPath.getName());
    	}
    	Collections.reverse(pathBreadcrumb);    	
    }
    
    private void chooseNewFile() {

    	// A name that is blank after trimming is ignored and the activity stays open. The path
    	// itself uses the untrimmed text, and the file is not created or checked here.
    	if(etCreateFileName.getText() != null && !"".equals(etCreateFileName.getText().toString().trim())) {
    		Intent resultIntent = new Intent();
    		String fullFilePath = currentDirPath + File.separator + etCreateFileName.getText();
	    	resultIntent.putExtra(INTENT_SELECTED_FILE, fullFilePath);
	    	resultIntent.setData(Uri.parse(URI_FILE_PROTOCOL_PREFIX + fullFilePath));
	    	setResult(RESULT_OK, resultIntent);
	    	finish();
    	}
    }
    
    /**
     * Returns an existing file the same way chooseNewFile returns a new one: the absolute path as
     * the extra and as file URI data, then the activity finishes.
     */
    private void chooseExistingFile(File fileToChoose) {
    	Intent resultIntent = new Intent();
    	String fullFilePath = fileToChoose.getAbsolutePath();
    	resultIntent.putExtra(INTENT_SELECTED_FILE, fullFilePath);
    	resultIntent.setData(Uri.parse(URI_FILE_PROTOCOL_PREFIX + fullFilePath));
    	setResult(RESULT_OK, resultIntent);
    	Toast.makeText(this, fileToChoose.getAbsolutePath(), Toast.LENGTH_LONG).show();
    	finish();
    }

    ///////////////////////////////////
    // Menu item functions           //
    ///////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.file_browser_menu, menu);
    	return true;
    }
    

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// The context menu is registered only on the list view, so menuInfo here carries the
		// adapter position.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Kept in a field because the menu choice and the dialogs it opens run later and need to
		// know which entry was pressed.
		contextMenuItemPos = info.position;
        
		// Don't Add context menu on the top level (..)
		if(!"..".equals(dirOrderedItems[contextMenuItemPos])) {
	    	MenuInflater inflater = getMenuInflater();
	    	inflater.inflate(R.menu.file_browser_context, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// No entry is recorded, for example after a dialog reset it to -1, so there is nothing to
		// act on.
		if(contextMenuItemPos < 0) {
			return false;
		}
		
		if(item.getItemId() == R.id.mitRemove) {
			// Once created, a managed dialog is reused by showDialog, so its message is updated
			// here for the newly pressed entry. On first use the field is still null, and
			// createRemoveItemDialog writes the text itself.
			if(removeDialog != null) {
            	String fileName = dirOrderedItems[contextMenuItemPos];
            	TextView tv = (TextView) removeDialog.findViewById(android.R.id.message);
            	tv.setText("Are you sure you want to delete " + fileName + "?");
            }
            showDialog(REMOVE_ITEM_DIALOG);
			handled = true;
		} 
		else if(item.getItemId() == R.id.mitRename) {
			// Same reuse: the saved rename dialog gets the current entry's name filled in before
			// it is shown.
			if(renameItemDialog != null) {
            	String oldName = dirOrderedItems[contextMenuItemPos];
            	EditText edtNewName = (EditText) renameItemDialog.findViewById(R.id.tbNewName);
            	edtNewName.setText(oldName);
            }
            showDialog(RENAME_ITEM_DIALOG);
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Only the new-folder item is handled here; any other item goes to the default handling.
		if(checkNewDirectoryOption(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
    }
    
	///////////////////////////////////
    // Dialog functions              //
    ///////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for an id not listed below.
		Dialog dialog = null;
		switch(id) {
		case REMOVE_ITEM_DIALOG:
			dialog = createRemoveItemDialog();
			break;
		case RENAME_ITEM_DIALOG:
			dialog = createRenameItemDialog();
			break;
		case NEW_DIRECTORY_DIALOG:
			dialog = createNewDirectoryDialog();
			break;
		}
		return dialog;
	}

	/**
	 * Builds the delete confirmation. The name written here fits only the first showing; later
	 * showings get their text from onContextItemSelected.
	 */
	private Dialog createRemoveItemDialog() {
		String fileName = dirOrderedItems[contextMenuItemPos];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete " + fileName + "?").setCancelable(true)
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int id) {
					  // The position is read again at click time because this dialog and its
					  // listener are reused for later entries.
					  String fileName = dirOrderedItems[contextMenuItemPos];
					  File currFile = new File(currentDirPath + File.separator + fileName);
					  // delete fails on a non-empty folder, so the children are listed to tell
					  // that case apart from other failures.
					  if(currFile.delete() == false) {
						  File[] children = currFile.listFiles(); // Calling delete on dir if not empty will fail.
						  if(children != null && children.length > 0) {
							  Toast.makeText(FileBrowserActivity.this, "Failed to remove file! Directory is not empty.", Toast.LENGTH_LONG).show();
						  } else {
							  Toast.makeText(FileBrowserActivity.this, "Failed to remove file! Might be access rights.", Toast.LENGTH_LONG).show();
						  }
					  }
					  // Cleared so a stale position is not acted on; the refresh then shows the
					  // folder as it is, whatever delete returned.
					  contextMenuItemPos = -1;
					  refreshDirectory(true);
					  dialog.cancel();
				  }
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					contextMenuItemPos = -1;
					dialog.cancel();
				}
			});
		removeDialog = builder.create();
		return removeDialog;
	}
	
	/**
	 * Reuses the rename layout to ask for a folder name. This dialog is reached only through its
	 * id, so it needs no field.
	 */
	private Dialog createNewDirectoryDialog() {
		final Dialog dialog = new Dialog(FileBrowserActivity.this);
		dialog.setContentView(R.layout.file_browser_rename_dialog);
		dialog.setTitle("Enter new name");

		// set the custom dialog components - buttons
		Button btn = (Button) dialog.findViewById(R.id.btnOK);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get new name
				EditText edtNewName = (EditText) dialog.findViewById(R.id.tbNewName);
				File currFile = new File(currentDirPath + File.separator + edtNewName.getText());
				// mkdirs also creates any missing parents, so a name such as a/b makes both
				// folders.
				boolean result = currFile.mkdirs();
				if(result == false) {
					Toast.makeText(FileBrowserActivity.this, "Creade directory failed!", Toast.LENGTH_LONG).show();
				}
				contextMenuItemPos = -1;
				refreshDirectory(true);
				// Cleared because the same dialog instance is shown again next time.
				edtNewName.setText("");
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edtNewName = (EditText) dialog.findViewById(R.id.tbNewName);
				edtNewName.setText("");
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		return dialog;
	}
    
	/**
	 * Stored in renameItemDialog so onContextItemSelected can reset its text field when the dialog
	 * is reused.
	 */
	private Dialog createRenameItemDialog() {
		// custom dialog
		renameItemDialog = new Dialog(FileBrowserActivity.this);
		renameItemDialog.setContentView(R.layout.file_browser_rename_dialog);
		renameItemDialog.setTitle("Enter new name");

		// set the custom dialog components - text and buttons
		Button btn = (Button) renameItemDialog.findViewById(R.id.btnOK);
		String oldName = dirOrderedItems[contextMenuItemPos];
		EditText edtNewName = (EditText) renameItemDialog.findViewById(R.id.tbNewName);
		edtNewName.setText(oldName);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get new name
				EditText edtNewName = (EditText) renameItemDialog.findViewById(R.id.tbNewName);
				// the context item being renamed
				String oldName = dirOrderedItems[contextMenuItemPos];
				File currFile = new File(currentDirPath + File.separator + oldName);
				// renameTo reports failure by returning false, which becomes a toast; the list is
				// refreshed either way.
				File newFile = new File(currentDirPath + File.separator + edtNewName.getText());
				boolean result = currFile.renameTo(newFile);
				if(result == false) {
					Toast.makeText(FileBrowserActivity.this, "Rename failed!", Toast.LENGTH_LONG).show();
				}
				contextMenuItemPos = -1;
				refreshDirectory(true);
				renameItemDialog.dismiss();
			}
		});
		Button cancelButton = (Button) renameItemDialog.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				renameItemDialog.dismiss();
			}
		});
		renameItemDialog.setCancelable(true);
		return renameItemDialog;
	}	
    
	/**
	 * Returns true only for the new-folder item, after asking for its dialog.
	 */
	private boolean checkNewDirectoryOption(MenuItem item) {
		boolean ret = false;
		// Handle item selection
		if(item.getItemId() == R.id.mitNewFolder) {
			showDialog(NEW_DIRECTORY_DIALOG);
			ret = true;
		}
		return ret;
	}
	
	///////////////////////////////////
    // User actions listeners        //
    ///////////////////////////////////
	private class ItemClickListener implements OnItemClickListener {

		@SuppressWarnings("rawtypes")
		@Override
		public void onItemClick(AdapterView adapterView, View v, int position,
				long id) {
            // The adapter's item at this position is dirOrderedItems[position].
            String itemName = adapterFileBrowserListing.getItem(position);
			if("..".equals(itemName)) {
				File currentFile = new File(currentDirPath);
				// At the root, the breadcrumb holds only the empty root name, so ".." keeps the
				// path and just refreshes. From /sdcard/docs it moves to /sdcard and drops "docs"
				// from the crumbs.
				if(pathBreadcrumb.size() > 1) {
					pathBreadcrumb.remove(pathBreadcrumb.size()-1);
					currentDirPath = currentFile.getParentFile().getAbsolutePath();
				}
				refreshDirectory(true); // Refresh
			} else {				
				File currentFile = new File(currentDirPath + File.separator + itemName);
				if(currentFile.isDirectory()) {
		        	try {
						// currentDirPath becomes canonical, with symlinks resolved, and the
						// breadcrumb follows it, so ".." and the crumbs lead where the path does.
						currentDirPath = currentFile.getCanonicalPath();
						updatePathBreadcrumb(new File(currentDirPath));
						refreshDirectory(true);
					} catch (IOException e) {
		            	Toast.makeText(FileBrowserActivity.this, "Failed to change directory!", Toast.LENGTH_LONG).show();
					}
				} else {
					// we must have selected a file then.
					chooseExistingFile(currentFile);
				}
			}
		}
		
	}
	
	private class PathClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// A button's index in the row equals its crumb's index in pathBreadcrumb, since
			// refreshDirectory adds them in the same order.
			int pos = llFileBrowserPathItems.indexOfChild(v);
			if(pos > 0) {
				String newPath = File.separator;
				// With crumbs "", "sdcard", "docs", "x" and pos 2, this builds "/sdcard/docs/",
				// which is trimmed to "/sdcard/docs", and the crumbs are cut to the first three.
				for(int i = 1; i <= pos; i++) { // Skip first. It's always root.
					newPath += pathBreadcrumb.get(i) + File.separator;
				}
				currentDirPath = newPath.substring(0, newPath.length() -1); // trim last slash
				pathBreadcrumb = pathBreadcrumb.subList(0, pos+1);
				refreshDirectory(true);
			} else {
				// Index 0 is the root button.
				currentDirPath	= "/";
				pathBreadcrumb.clear();
				pathBreadcrumb.add("");
				refreshDirectory(true);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The first back press moves up a folder and starts a 3000 ms window; a second press
	    // inside it exits. For example, with presses at 0 s and 2 s the count reaches 2 with a
	    // 2000 ms gap, so the second press closes the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	long currTime = android.os.SystemClock.elapsedRealtime();
	    	backPressedCount++;
	    	
	    	// The count is not reset when the window lapses. A late second press (count 2, gap
	    	// over 3000) goes up again and restarts the window, and the next press within 3 s
	    	// exits.
	    	if((backPressedCount > 1) && (currTime - lastBackPressed <= 3000)) {
	    		lastBackPressed = 0;
	    		backPressedCount = 0;
	    		return super.onKeyDown(keyCode, event);
	    	} else {
	    		// Acts as a tap on the first list row. The null AdapterView is not read by the
	    		// listener. When that row is "..", this goes up a folder.
	    		itemClickListener.onItemClick(null, lvFileBrowserListingItems.getChildAt(1), 0, 0);
			    Toast.makeText(this, "Press back again to exit file editor.", Toast.LENGTH_SHORT).show();
	    		lastBackPressed = android.os.SystemClock.elapsedRealtime();
	    		return true;
	    	}
	    } else {
	    	// Any other key breaks the sequence, so the next back press starts a fresh count.
	    	lastBackPressed = 0;
    		backPressedCount = 0;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
