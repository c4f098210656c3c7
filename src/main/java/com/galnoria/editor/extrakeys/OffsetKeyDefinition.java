package com.galnoria.editor.extrakeys;

import android.widget.EditText;

/**
 * Markup key that puts some markup at place of the cursor
 * sets cursor to select offset from it's start
 */
public class OffsetKeyDefinition extends TextKeyDefinition{
	protected int offset;
	
	/**
	 * Creates new markup key with the character text value
	 * and with specified selection offset
	 * @param text Key text
	 * @param offset length of the displacement - to the left if negative
	 */
	public OffsetKeyDefinition(String text, int offset){
		super(text);
		caption = text;
		this.offset = offset;
	}
	
	@Override
	public void onClickAction(final EditText editor){
		// Inserts the text first, then moves the caret offset places from the selection start that
		// the insertion leaves.
		super.onClickAction(editor);
		int selectionIndex = editor.getSelectionStart();
		selectionIndex = selectionIndex + offset;
		// A target outside the text is ignored and the caret stays where the insertion left it.
		if (selectionIndex >= 0 && selectionIndex <= editor.length()){
			editor.setSelection(selectionIndex);
		}
	}
	
	/**
	 * Plain pair of key text and caret offset.
	 */
	static public class OffsetKey{
		public String key;
		public int offset;
		
		public OffsetKey(String key, int offset){
			this.key = key;
			this.offset = offset;
		}
	}
	
}
