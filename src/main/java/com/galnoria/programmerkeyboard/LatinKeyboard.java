package com.galnoria.programmerkeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

import java.util.List;

/**
 * A keyboard read from a keyboard XML, whose Alt key (Keyboard.KEYCODE_ALT) shows whether the
 * programmer symbols are on.
 */
public class LatinKeyboard extends Keyboard {
    private Key altKey;
    private int altKeyIndex = -1;

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
        List<Key> keys = getKeys();
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).codes[0] == KEYCODE_ALT) {
                altKey = keys.get(i);
                altKeyIndex = i;
            }
        }
    }

    /** Shows the Alt key as on or off; a keyboard without one ignores it. */
    public void setAltKeyOn(boolean on) {
        if (altKey != null) {
            altKey.on = on;
        }
    }

    /** The Alt key's index in getKeys(), or -1. */
    public int getAltKeyIndex() {
        return altKeyIndex;
    }
}
