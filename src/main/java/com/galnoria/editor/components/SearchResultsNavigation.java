/*
 * Draws a marker strip for a list of search results: each result becomes a bar 5 pixels high,
 * placed at the same fraction of this view's height as its line is of the editor's line count. A
 * result's line comes from the result itself, or, when it holds only a match offset, from the
 * editor's layout. Both the editor and the results must be set before drawing, since the attribute
 * constructor leaves them null.
 */
package com.galnoria.editor.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galnoria.editor.SearchResult;

import java.util.List;

public class SearchResultsNavigation extends View {
    private List<SearchResult> searchResults = null;
    private EditText editor;
    private int searchResultHeight = 5;
    private Paint searchResultPaint = null;

    public SearchResultsNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResultsNavigation(Context context, EditText editor, List<SearchResult> searchResults) {
        super(context);
        this.searchResults = searchResults;
        this.editor = editor;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private double getRelativeLineOffset(int lineCount, int lineHeight, int lineNo) {
        double offset = 1d * lineNo / lineCount * this.getHeight();
        return offset;
    }

    /**
     * The paint is created on first use and reused; the bar is inset 2 pixels on each side.
     */
    private void drawResultRectangle(Canvas canvas, double position) {
        if (this.searchResultPaint == null) {
            this.searchResultPaint = new Paint();
            this.searchResultPaint.setColor(Color.rgb(200, 100, 100));
        }

        canvas.drawRect(2f, (float)position, this.getWidth() - 2, (float)this.searchResultHeight + (float)position, this.searchResultPaint);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        SearchResult currSearchResult;
        int currLineNo;
        double resultPosition;

        int lineCount = editor.getLineCount();
        int lineHeight = editor.getLineHeight();
        Layout layout = editor.getLayout();
        for (int i = 0; i < searchResults.size(); i++) {
            currSearchResult = searchResults.get(i);
            // Index-only results carry just a match offset, so the editor layout converts it to a
            // line.
            currLineNo = !currSearchResult.indexOnly ? currSearchResult.getLineNumber() : layout.getLineForOffset(currSearchResult.getMatchFrom());
            resultPosition = this.getRelativeLineOffset(lineCount, lineHeight, currLineNo);
            drawResultRectangle(canvas, resultPosition);
        }
    }

    public static interface TouchEventListener {
        public void onTouchEvent(MotionEvent event);
    }

    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        this.searchResults = searchResults;
    }

    public EditText getEditor() {
        return editor;
    }

    public void setEditor(EditText editor) {
        this.editor = editor;
    }

}
