/*
 * Stores a selection range for one EditText so that EventHistoryHandler can restore it. redo
 * passes both offsets through TextEditorUtils.getSelectionToLimit with the same editor before
 * calling setSelection. equals compares start, end and the editor instance, and the history uses
 * it to skip a selection identical to the current one.
 */
package com.galnoria.editor.undo;

import android.widget.EditText;

import com.galnoria.util.TextEditorUtils;

public class SelectionCommand extends Event {

	private int selectionStart;
	private int selectionEnd;
	private EditText editor;

	public SelectionCommand(int selectionStart, int selectionEnd, EditText editor) {
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
		this.editor = editor;
	}

	public void redo() {
		// Start and end are processed separately, so each can be adjusted independently before
		// setSelection.
		int ss = TextEditorUtils.getSelectionToLimit( this.editor, selectionStart );
		int se = TextEditorUtils.getSelectionToLimit( this.editor, selectionEnd );
		editor.setSelection( ss, se );
	}

	public int getSelectionStart() {
		return selectionStart;
	}

	public void setSelectionStart(int selectionStart) {
		this.selectionStart = selectionStart;
	}

	public int getSelectionEnd() {
		return selectionEnd;
	}

	public void setSelectionEnd(int selectionEnd) {
		this.selectionEnd = selectionEnd;
	}

	public EditText getEditor() {
		return editor;
	}

	public void setEditor(EditText editor) {
		this.editor = editor;
	}

	public boolean equals(Object o) {

		boolean res = true;

		if (o == null) {
			return false;
		}

		if (o instanceof SelectionCommand) {
			SelectionCommand sc = (SelectionCommand) o;
			res = res && sc.getSelectionStart() == this.selectionStart;
			res = res && sc.getSelectionEnd() == this.selectionEnd;
			// The editor is compared by reference, so the same offsets in another EditText count
			// as a different command.
			res = res && sc.getEditor() == this.editor;
		} else {
			// For any other type this is Object identity, which is false here because o cannot be
			// this instance.
			res = super.equals( o );
		}

		return res;

	}

	public String toString() {
		return "SelectionCommand: start:" + String.valueOf( this.getSelectionStart() )
				+ " end:" + String.valueOf( this.getSelectionEnd() );
	}

}
