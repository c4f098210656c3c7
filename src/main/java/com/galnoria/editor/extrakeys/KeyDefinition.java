package com.galnoria.editor.extrakeys;

import android.widget.EditText;

/**
 * Key definition for markup (code completion) panel
 * performs logic related to some markup key
 */
public abstract class KeyDefinition{
	/**
	 * Key caption
	 */
	protected String caption;
	
	public String getCaption(){
		return caption;
	}
	
	/**
	 * Subclasses set caption and define what a click does to the editor text.
	 */
	public abstract void onClickAction(EditText editor);
}
