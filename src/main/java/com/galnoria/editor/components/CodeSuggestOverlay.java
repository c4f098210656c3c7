/*
 * LinearLayout that, once initLayout runs, inflates code_suggest into itself and lists fixed words
 * in its SuggestionsList view.
 */
package com.galnoria.editor.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galnoria.editor.R;

public class CodeSuggestOverlay extends LinearLayout {
	
	private View layout;
	String[] suggestions = {"for", "int", "while"};
	
	public CodeSuggestOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Nothing is inflated by the constructor, so the list stays empty until this is called.
	 */
	public void initLayout(LayoutInflater layoutInflater) {		
		layoutInflater.inflate(R.layout.code_suggest, this);

		ListView listView = (ListView)findViewById(R.id.SuggestionsList);
		ArrayAdapter dataAdapter = new ArrayAdapter(this.getContext(), android.R.layout.simple_list_item_1, suggestions);
		listView.setAdapter(dataAdapter);
		
		listView.invalidate();
	}
	
}
