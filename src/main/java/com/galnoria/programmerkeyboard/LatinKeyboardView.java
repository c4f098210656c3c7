package com.galnoria.programmerkeyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The keyboard's view, made from layout XML.
 */
public class LatinKeyboardView extends KeyboardView {

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Redraws every key, so that a changed Alt key shows. */
    public void invokeInvalidateAllKeysMethod() {
        invalidateAllKeys();
    }
}
