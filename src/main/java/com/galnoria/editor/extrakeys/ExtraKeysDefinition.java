package com.galnoria.editor.extrakeys;

import android.widget.EditText;

import java.util.ArrayList;

/**
 * Extra keys definition
 */
public class ExtraKeysDefinition{
	protected ArrayList<KeyDefinition> keys = new ArrayList<KeyDefinition>();
	
	/**
	 * Constructs key definition from the array of single character keys
	 * @param keyVals key values
	 */
	public ExtraKeysDefinition(String[] keyVals){
		// One text key per value, so key indexes match the positions in keyVals.
		for (int i = 0; i < keyVals.length; i++) {
			keys.add(new TextKeyDefinition(keyVals[i]));
		}
	}
	
	/**
	 * Performs key action 
	 * @param index Index of key that was clicked
	 */
	public void onClickAction(int index, EditText editor){
		// Indexes past the end are ignored; a negative index is not checked here.
		if (index < keys.size()){
			keys.get(index).onClickAction(editor);
		}
	}
	
	/**
	 * Gets caption for the specified key
	 * @param index Key index
	 * @return Key caption
	 */
	public String getCaption(int index){
		// Indexes past the end get an empty caption.
		return (index >= keys.size() ? "" : keys.get(index).getCaption());
	}
}
