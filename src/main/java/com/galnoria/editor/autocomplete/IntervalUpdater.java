/*
 * Keeps the positions of stored scopes in step with edits to an EditText and wraps the scope store
 * they live in. registerForEvents attaches a TextWatcher whose onTextChanged queues a position
 * shift on the single storeWork thread. The shift first flushes any text held in buffer at
 * bufferReferenceIndex, then applies the edit's length change. pause closes and drops dbHelper,
 * and resume opens it again with the same dbName. isDisjointMode picks between the plain and
 * disjoint query and save paths.
 */
package com.galnoria.editor.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.autocomplete.model.dao.AutocompleteDBHelper;
import com.galnoria.editor.autocomplete.model.dao.ScopeDAO;
import com.galnoria.editor.languages.metadata.ScopeAccumulator;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class IntervalUpdater {
	private TextWatcher autocompleteTextWatcher;
	
	/**
	 * Position where pending buffered text starts; -1 means none is set.
	 */
	protected int bufferReferenceIndex;
	protected StringBuilder buffer;
	protected int lastInsertAt;
	protected AutocompleteDBHelper dbHelper;
	protected boolean isDisjointMode;
	protected String dbName;
	
	private static String TAG = "IntervalUpdater";

	/**
	 * One low-priority thread runs the store's background work in the order it was asked for, so
	 * position shifts land in the order of the edits.
	 */
	protected static final ExecutorService storeWork = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.setDaemon(true);
			return thread;
		}
	});
		
	public void onTextChanged(CharSequence s, final int start, final int before, final int count) {			
		storeWork.execute(new Runnable() {
			public void run() {
				// The shift is count minus before: inserting 2 characters at 10 gives
				// updateNodeLocations(10, 2), deleting 3 gives (start, -3), and an equal-length
				// replacement gives 0.
				if (before < count) {
					bufferReferenceIndex = start;
					updateNodeLocations(start, count - before);
				} else if (before > count) {
					updateNodeLocations(start, count - before);
				} else {
					updateNodeLocations(start, 0);
				}
			}
		});
	}
	
	/**
	 * Flushes pending buffered text as one shift of its length starting at bufferReferenceIndex.
	 * With dbHelper null the shift is dropped but the buffer is still cleared.
	 */
	public synchronized void updateNodeLocations() {
		if (buffer.length() > 0) {
			
			if (dbHelper != null)
				dbHelper.updateNodePositions(bufferReferenceIndex, buffer.length());
			
			buffer.setLength(0);
			bufferReferenceIndex = -1;
		}
	}

	/**
	 * Pending text is flushed before the new shift so both are applied in edit order, and both
	 * synchronized methods share one lock with pause.
	 */
	public synchronized void updateNodeLocations(int positionFrom, int lengthDiff) {
		updateNodeLocations();
		
		if (dbHelper != null)
			dbHelper.updateNodePositions(positionFrom, lengthDiff);
		
		buffer.setLength(0);
		bufferReferenceIndex = -1;
	}

	/**
	 * Flushes pending text at the old reference before moving the reference to the new selection
	 * start; with an empty buffer nothing changes.
	 */
	public void onSelectionChanged(int selStart, int selEnd) {
		if (buffer.length() > 0) {
			updateNodeLocations();
			this.bufferReferenceIndex = selStart;
		}
	}
	
	public IntervalUpdater(Context context) {
		bufferReferenceIndex = 0;
		buffer = new StringBuilder();
		lastInsertAt = -2;
		isDisjointMode = false;
		dbName = null;
				
		dbHelper = new AutocompleteDBHelper(context);
		isDisjointMode = false;
	}
	
	public IntervalUpdater(Context context, String dbName) {
		bufferReferenceIndex = 0;
		buffer = new StringBuilder();
		lastInsertAt = -2;
		isDisjointMode = false;
		this.dbName = dbName;
		
		dbHelper = new AutocompleteDBHelper(context, dbName);
		isDisjointMode = false;
	}
	
	/**
	 * The dbName variants let the store be opened again by name after pause.
	 */
	public IntervalUpdater(Context context, String dbName, boolean disjointMode) {
		bufferReferenceIndex = 0;
		buffer = new StringBuilder();
		lastInsertAt = -2;
		isDisjointMode = false;
		this.dbName = dbName;
		
		dbHelper = new AutocompleteDBHelper(context, dbName);
		isDisjointMode = disjointMode;
	}
	
	public void registerForEvents(EditText editor) {
		// The watcher is created once per instance, and unregistering first keeps it from being
		// added twice to the same editor.
		if (autocompleteTextWatcher == null) {
			autocompleteTextWatcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					IntervalUpdater.this.onTextChanged(s, start, before, count);			
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				
				@Override
				public void afterTextChanged(Editable s) { }
			};
			
		}
		
		unregisterForEvents(editor);
		editor.addTextChangedListener(autocompleteTextWatcher);
	}
	
	public void unregisterForEvents(EditText editor) {
		editor.removeTextChangedListener(autocompleteTextWatcher);
	}
	
	/**
	 * While paused, queries return empty or null and clearScopes does nothing. A position update
	 * running on the store's thread finishes first.
	 */
	public synchronized void pause() {
		if (dbHelper != null) {			
			dbHelper.close();
			dbHelper = null;
		}
	}
	
	/**
	 * When a helper is already open, it is closed and the recursive call then finds null and opens
	 * a fresh one.
	 */
	public void resume(Context context) {
		if (dbHelper == null) {
			if (dbName != null) {
				dbHelper = new AutocompleteDBHelper(context, dbName);
			} else {
				dbHelper = new AutocompleteDBHelper(context);
			}
		}
		else {
			pause();
			resume(context);
		}
	}
	
	public ArrayList<Scope> getScopes(int start, int end) {
		if (dbHelper == null)
			return new ArrayList<Scope>();
		
		// Plain mode queries scopes directly, while disjoint mode uses the disjoint query on the
		// same range.
		return (!isDisjointMode ? dbHelper.getScopes(start, end)
								: getScopesDisjoint(start, end));
	}
	
	public ArrayList<Scope> getScopesDisjoint(int start, int end) {
		if (dbHelper == null)
			return new ArrayList<Scope>();
		
		return dbHelper.getScopesDisjoint(start, end);
	}
	
	public Scope getOutermostScope(int index) {
		if (dbHelper == null)
			return null;
		
		// Returns null while paused, and otherwise the plain or disjoint single-scope lookup for
		// the index.
		return (!isDisjointMode ? dbHelper.getSingleScope(index)
								: dbHelper.getSingleScopeDisjoint(index));
	}
	
	/**
	 * Both save overloads route by isDisjointMode to the matching ScopeDAO call.
	 */
	public void saveScopes(ArrayList<Scope> scopes) {
		if (!isDisjointMode)
			ScopeDAO.saveScopes(dbHelper, scopes);
		else
			this.saveScopesDisjoint(scopes);
	}
	
	public void saveScopes(ScopeAccumulator scopeAccumulator) {
		if (!isDisjointMode)
			ScopeDAO.saveScopes(dbHelper, scopeAccumulator);
		else
			this.saveScopesDisjoint(scopeAccumulator);
	}
	
	public void saveScopesDisjoint(ArrayList<Scope> scopes) {
		ScopeDAO.saveScopesDisjoint(dbHelper, scopes);
	}
	
	public void saveScopesDisjoint(ScopeAccumulator scopeAccumulator) {
		ScopeDAO.saveScopesDisjoint(dbHelper, scopeAccumulator);
	}
	
	/**
	 * Purges every stored scope when the store is open.
	 */
	public void clearScopes() {
		if (dbHelper != null)
			dbHelper.purgeDb();
	}
}
