/*
 * Static helpers for an EditText: reset the cursor to the start, clamp an offset into the text's
 * range, and replace the selected range whichever way it was dragged.
 */
package com.galnoria.util;

import android.widget.EditText;

public class TextEditorUtils {

	public static void resetSelection(EditText editor) {
		
		if(editor != null) {
			
			editor.setSelection(0);
			
		}
		
	}
	
	public static int getSelectionToLimit(EditText editor, int selection) {
		
		int newSelection = 0;
		
		if(editor == null || editor.getText() == null) {
			
			return newSelection;
			
		}
		
		// Clamps to 0 through the text length; for a 20-character text, -3 gives 0 and 50 gives
		// 20.
		newSelection = Math.max(0, selection);
		newSelection = Math.min(editor.getText().length(), newSelection);
		
		return newSelection;
		
	}
	
	public static void replaceSelection(EditText editor, CharSequence replaceText) {

		int selStart;
		int selEnd;
		int tmpPos;

		selStart = editor.getSelectionStart();
		selEnd = editor.getSelectionEnd();

		// A backward selection has its end before its start, so the two are swapped to give
		// replace an ordered range.
		if (selEnd < selStart) {

			tmpPos = selStart;
			selStart = selEnd;
			selEnd = tmpPos;

		}

		if (replaceText != null) {

			editor.getText().replace(selStart, selEnd, replaceText);

		}

	}
}
