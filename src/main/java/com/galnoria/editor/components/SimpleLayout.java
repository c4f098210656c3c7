/*
 * Finds the character offset where a given line of a string starts by scanning for newline
 * characters, adding a fixed offset to each result. It caches the last line asked for and its
 * start, so queries for the same or a later line resume from there instead of rescanning.
 */
package com.galnoria.editor.components;

public class SimpleLayout {
    private int lastLineNo = 0;
    private int lastLineStart = 0;
    private String text;
    private int firstLineOffset = 0;

    public SimpleLayout(String text) {
        this.text = text;
        this.firstLineOffset = 0;
    }

    public SimpleLayout(String text, int firstLineOffset) {
        this.text = text;
        this.firstLineOffset = firstLineOffset;
    }

    public int getLineStart(int lineNo) {
        if (lineNo == lastLineNo) {
            return lastLineStart + firstLineOffset;
        }

        int currLineStart = 0;
        int currLine = 0;
        if (lineNo > lastLineNo) {
            currLine = lastLineNo;
            currLineStart = lastLineStart;
        }
        for (; currLineStart >= 0 && currLine < lineNo; currLine++) {
            int newlineIndex = text.indexOf("\n", currLineStart);
            if (newlineIndex < 0) {
                currLineStart = Math.max(text.length() - 1, 0);
                break;
            }
            currLineStart = newlineIndex + 1;
        }
        lastLineNo = lineNo;
        lastLineStart = currLineStart;

        return currLineStart + firstLineOffset;
    }

    public int getFirstLineOffset() {
        return firstLineOffset;
    }

}
