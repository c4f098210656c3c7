package com.galnoria.editor;

import android.text.style.CharacterStyle;

/**
 * One match of a search: the pattern, the matched range (end exclusive), the matched text and the
 * span that marks it. Index-only results carry no line number; their line is found from matchFrom.
 */
public class SearchResult {

	public boolean indexOnly = false;

	private String searchPattern;
	private int matchFrom;
	private int matchTo;
	private String matchedText;
	private CharacterStyle matchSpan;
	private int lineNumber;

	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}

	public int getMatchFrom() {
		return matchFrom;
	}

	public void setMatchFrom(int matchFrom) {
		this.matchFrom = matchFrom;
	}

	public int getMatchTo() {
		return matchTo;
	}

	public void setMatchTo(int matchTo) {
		this.matchTo = matchTo;
	}

	public void setMatchedText(String matchedText) {
		this.matchedText = matchedText;
	}

	public CharacterStyle getMatchSpan() {
		return matchSpan;
	}

	public void setMatchSpan(CharacterStyle matchSpan) {
		this.matchSpan = matchSpan;
	}

	public int getLineNumber() {
		return lineNumber;
	}
}
