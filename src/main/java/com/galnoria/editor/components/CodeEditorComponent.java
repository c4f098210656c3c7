/*
 * EditText used as the code editor. It forwards selection changes to one optional listener,
 * decides alone what happens to touch input, and builds its own context menu. dispatchTouchEvent
 * never calls super, so the widget itself never handles a touch. Returning true swallows touches;
 * returning false lets them reach views beneath. Menu clicks are routed back to this class, which
 * maps them to platform text actions or a web search of the selection.
 */
package com.galnoria.editor.components;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galnoria.editor.EditorEngine;

public class CodeEditorComponent extends EditText implements MenuItem.OnMenuItemClickListener {
	/**
	 * Menu.NONE is 0, so Copy, Cut and Paste get ids 2, 3 and 4, all distinct from 1.
	 * onMenuItemClick treats every other id as the search item.
	 */
	public static final int GOOGLE_IT_CONTEXT_MENU_ID = 1;
	public static final int COPY_CONTEXT_MENU_ID = Menu.NONE + 2;
	public static final int CUT_CONTEXT_MENU_ID = Menu.NONE + 3;
	public static final int PASTE_CONTEXT_MENU_ID = Menu.NONE + 4;

	private static String TAG = "CodeEditorComponent";
	private LinearLayout parentLayout;
	private EditorEngine editorEngine = null;
	private SelectionChangedListener selectionChangedListener;
	
	/**
	 * When set to true, catches and consume the touch event, when set to false -
	 * gives it to the underlying layers
	 */
	private boolean consumeTouchEvents = true;

	public CodeEditorComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The null check also covers calls made before any listener is set.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		if (selectionChangedListener != null) {
			selectionChangedListener.onSelectionChanged(selStart, selEnd);
		}
	}
	
	public interface SelectionChangedListener { public void onSelectionChanged(int selStart, int selEnd); }

	public SelectionChangedListener getSelectionChangedListener() {
		return selectionChangedListener;
	}

	public void setSelectionChangedListener( SelectionChangedListener selectionChangedListener ) {
		this.selectionChangedListener = selectionChangedListener;
	}

	public EditorEngine getEditorEngine() {
		return editorEngine;
	}

	public void setEditorEngine(EditorEngine editorEngine) {
		this.editorEngine = editorEngine;
	}

	/**
	 * Returns the flag without passing the event on, so with false the event goes to the views
	 * beneath.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return consumeTouchEvents;
	}

	public boolean isConsumeTouchEvents() {
		return consumeTouchEvents;
	}

	public void setConsumeTouchEvents(boolean consumeTouchEvents) {
		this.consumeTouchEvents = consumeTouchEvents;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	
	
	public LinearLayout getParentLayout() {
			return parentLayout;
	}

	public void setParentLayout(LinearLayout parentLayout) {
		this.parentLayout = parentLayout;
	}
	
	/**
	 * Copy, Cut and Paste are added only on Honeycomb or later. "Google selection" is always
	 * added, last. The items are handled here, by onMenuItemClick, in every screen that shows the editor.
	 */
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		
		// Build.VERSION.SDK holds the API level as a string, so it is parsed before comparing with
		// HONEYCOMB (API level 11).
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {			
			menu.add(Menu.NONE, COPY_CONTEXT_MENU_ID, Menu.NONE, "Copy").setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, CUT_CONTEXT_MENU_ID, Menu.NONE, "Cut").setOnMenuItemClickListener(this);
			menu.add(Menu.NONE, PASTE_CONTEXT_MENU_ID, Menu.NONE, "Paste").setOnMenuItemClickListener(this);
		}
		
		menu.add(Menu.NONE, GOOGLE_IT_CONTEXT_MENU_ID, Menu.NONE, "Google selection").setOnMenuItemClickListener(this);
	}

	/**
	 * Returns true for every item, so each click counts as handled.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case COPY_CONTEXT_MENU_ID:
			onTextContextMenuItem(android.R.id.copy);
			break;
		case CUT_CONTEXT_MENU_ID:
			onTextContextMenuItem(android.R.id.cut);
			break;
		case PASTE_CONTEXT_MENU_ID:
			onTextContextMenuItem(android.R.id.paste);
			break;
		default:
			// min and max put the range in order when the selection was made backwards. With a
			// bare cursor, start equals end and the query is empty.
			int start = Math.min(getSelectionStart(), getSelectionEnd());
			int end = Math.max(getSelectionStart(), getSelectionEnd());
			Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
			search.putExtra(SearchManager.QUERY, getText().subSequence(start, end).toString());
			getContext().startActivity(search);
		}
		return true;
	}
	
}
