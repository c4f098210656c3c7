/*
 * Key that replaces the editor's current selection with its caption, then collapses the selection
 * to a caret.
 */
package com.galnoria.editor.extrakeys;

import android.widget.EditText;

import com.galnoria.util.TextEditorUtils;

public class TextKeyDefinition extends KeyDefinition{
	public TextKeyDefinition(String text){
		caption = text;
	}
	
	@Override
	public void onClickAction(EditText editor){
		TextEditorUtils.replaceSelection(editor, caption);
		editor.setSelection(editor.getSelectionEnd());
	}
}
