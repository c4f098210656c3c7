/*
 * Draws three touch zones along the bottom edge of the view: a solid gray box in each bottom
 * corner and a dashed strip between them. onSizeChanged rebuilds the zone rectangles from the
 * current size, and onDraw outlines them. onTouchEvent consumes down and move events that land in
 * any zone and passes all other events to View.
 */
package com.galnoria.editor.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

/**
 * Pager overlay. Displays turn page controls.
 */
public class PageControlsOverlay extends View
{
    private ScrollView editorScroller;
    private EditText editor;
    
    /**
     * Constructor for editor scroller page turn overlay.
     * 
     * @param context - Parent context
     * @param editor - Text editor view
     * @param editorScroller - Editor scroller view
     */
    public PageControlsOverlay(Context context, EditText editor, ScrollView editorScroller)
    {
        super(context);
        
        this.editor = editor;
        this.editorScroller = editorScroller;
    }
    
    private Paint touchBorderPaint = null;
    private Paint pageDownBorderPaint = null;
    /**
     * Both corner zones use this width and height; the left zone borrows them too.
     */
    private int pageRightWidth = 40;
    private int pageRightHeight = 30;
    
    private Rect pageRightRect = new Rect();
    private Rect pageLeftRect = new Rect();
    private Rect pageDownRect = new Rect();
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Refresh controls rectangles
        pageRightRect.bottom = h;
        pageRightRect.right = w;
        // For a 480x800 view, the right zone spans x 440..480 and y 770..800.
        pageRightRect.top = pageRightRect.bottom - pageRightHeight;
        pageRightRect.left = pageRightRect.right - pageRightWidth;
        
        pageLeftRect.bottom = h;
        pageLeftRect.right = pageRightWidth;
        // The top is taken from pageRightRect, which was set just above, so both corners share the
        // same bottom band.
        pageLeftRect.top = pageRightRect.bottom - pageRightHeight;
        pageLeftRect.left = 0;
        
        pageDownRect.bottom = h;
        // The dashed strip fills the gap between the corners. At width 480 it spans x 40..440, in
        // the same band.
        pageDownRect.right = pageRightRect.left;
        pageDownRect.top = pageRightRect.top;
        pageDownRect.left = pageLeftRect.right;
    }
    
    private void drawPageControls(Canvas canvas) {
        // Both paints are built together on the first draw, so testing one of them covers both.
        if(touchBorderPaint == null)
        {
            touchBorderPaint = new Paint();
            touchBorderPaint.setColor(Color.GRAY);
            touchBorderPaint.setStrokeWidth(2);
            touchBorderPaint.setStyle(Paint.Style.STROKE);
            
            pageDownBorderPaint = new Paint();
            pageDownBorderPaint.setColor(Color.LTGRAY);
            pageDownBorderPaint.setStrokeWidth(1);
            pageDownBorderPaint.setStyle(Paint.Style.STROKE);
            pageDownBorderPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
        }
        
        canvas.drawRect(pageRightRect, touchBorderPaint);
        
        canvas.drawRect(pageLeftRect, touchBorderPaint);
        
        canvas.drawRect(pageDownRect, pageDownBorderPaint);
    }
    
    private boolean isPageDownArea(float x, float y) {
        // Float touch coordinates are rounded to whole pixels. Rect.contains excludes the right
        // and bottom edges, so a touch at x == width never matches.
        return pageDownRect.contains(Math.round(x), Math.round(y));
    }
    
    private boolean isPageRightArea(float x, float y) {
        return pageRightRect.contains(Math.round(x), Math.round(y));
    }
    
    private boolean isPageLeftArea(float x, float y) {
        return pageLeftRect.contains(Math.round(x), Math.round(y));
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        drawPageControls(canvas);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view. Up,
        // cancel and out-of-zone events fall through to super.
        if(event.getAction() == MotionEvent.ACTION_DOWN ||
           event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if(isPageDownArea(event.getX(), event.getY())) {
                return true;
            }
            else if(isPageRightArea(event.getX(), event.getY()))
            {
                return true;
            }
            else if(isPageLeftArea(event.getX(), event.getY()))
            {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }


}
