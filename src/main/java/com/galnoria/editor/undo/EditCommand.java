/*
 * Records one text edit as a start offset plus the text before and after the change. The editor
 * and selection end are set later through setters, and toString prints the three values given to
 * the constructor.
 */
package com.galnoria.editor.undo;

import android.widget.EditText;

public class EditCommand extends Event
{

	private final CharSequence mmBefore;
	private final CharSequence mmAfter;
	/**
	 * Offset in the text where the changed span begins.
	 */
	private int mmIndex;

	public EditCommand(int start, CharSequence before, CharSequence after)
	{
		super();
		mmIndex = start;
		mmBefore = before;
		mmAfter = after;
	}

	private EditText editor;
	private int selectionEnd;

	public void setSelectionEnd(int selectionEnd)
	{
		this.selectionEnd = selectionEnd;
	}

	@Override
	public void redo()
	{

	}

	public EditText getEditor()
	{
		return editor;
	}

	public void setEditor(EditText editor)
	{
		this.editor = editor;
	}

	@Override
	public String toString()
	{
		return "EditCommand: start:" + mmIndex + " before:" + mmBefore
				+ " after:" + mmAfter;
	}


}
