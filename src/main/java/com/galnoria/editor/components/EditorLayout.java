/*
 * Hides the search and project buttons while the layout is under 200 pixels tall and shows them
 * otherwise. It then forces a new layout pass and redraw of itself and its parent.
 */
package com.galnoria.editor.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galnoria.editor.R;

public class EditorLayout extends LinearLayout {
	
	private ImageButton btnSearch;
	private ImageButton btnProject;
	private LinearLayout mainButtonPane;
	
	public EditorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The children are looked up on the first size change. mainButtonPane being null marks
		// that the lookup has not happened yet.
		if(mainButtonPane == null){
			mainButtonPane = (LinearLayout)findViewById(R.id.MainButtonPane);
			
			btnSearch = (ImageButton) findViewById(R.id.btnSearch);
			btnProject = (ImageButton) findViewById(R.id.btnProject);
		}
		
		// Example: a height of 199 hides both buttons; 200 shows them.
		if(h < 200) {
			btnSearch.setVisibility(View.GONE);
			btnProject.setVisibility(View.GONE);
		} else {
			btnSearch.setVisibility(View.VISIBLE);
			btnProject.setVisibility(View.VISIBLE);			
		}
		this.forceLayout();
		this.invalidate();
		if(this.getParent() instanceof View) {
			((View)this.getParent()).forceLayout();
			((View)this.getParent()).invalidate();
		}
	}
	
}
