/*
 * Finds successive occurrences of a pattern in a text using a Boyer-Moore-Horspool-Raita searcher,
 * one match per call. reset must come first: it stores the text, lowercased when ignoreCase is on,
 * and clears the saved position. findNext and findNextForced both delegate to findNextNoLine,
 * which keeps the last match offset in lastOccurence between calls and builds a SearchResult from
 * it. reset reads ignoreCase only when it runs, so setIgnoreCase has to be called before reset to
 * change how the text is folded.
 */
package com.galnoria.editor;

import com.eaio.stringsearch.BoyerMooreHorspoolRaita;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class IncrementalSearcher {

	private Highlighter highlighter;
	private int INIT_LAST_OCCURENCE = -3;
	private String searchPattern = "";
	private int lastOccurenceIndex = -1; 
	private int lastOccurenceLineNumber = -1;
	private int lastOccurenceIndexInLine = INIT_LAST_OCCURENCE;
	private int currCharCount = 0; 
	private int currLineNo = -1;
	private String currLine = "";
	private Scanner scanner = new Scanner("");
	private String searchedText = "";
	private List<SearchResult> searchResults = new ArrayList<SearchResult>();
	private boolean ignoreCase = true;
	private int lastOccurence = -1;
	
	BoyerMooreHorspoolRaita search = new BoyerMooreHorspoolRaita();
	
	public void reset(String text) {
		searchPattern = "";
		lastOccurence = -1;
		setLastOccurenceIndex(-1);
		lastOccurenceIndex = -1;
		lastOccurenceLineNumber = -1;
		lastOccurenceIndexInLine = INIT_LAST_OCCURENCE;
		currCharCount = 0;
		currLineNo = -1;
		currLine = "";
		if (!ignoreCase) {
			searchedText = text;	
		} else {
			searchedText = text.toLowerCase();
		}
		
	}
	
	public void setLastPattern(String lastPattern) {
		this.searchPattern = lastPattern;
	}
	
	public String getLastPattern() {
		return searchPattern;
	}

	public void setLastOccurenceIndex(int lastOccurenceIndex) {
		this.lastOccurenceIndex = lastOccurenceIndex;
	}

	public int getLastOccurenceIndex() {
		return lastOccurenceIndex;
	}
	
	public SearchResult findNextForced(String searchPattern) {
		return findNextNoLine(searchPattern, true);
	}
	
	public SearchResult findNext(String searchPattern) {
		return findNextNoLine(searchPattern, false);
	}
	
	/**
	 * Advances the scanner one line and folds its case like the text. currCharCount becomes the
	 * offset of the new line's first character by adding the previous line plus one newline; for
	 * example, after lines "ab" and "c" it is 3. When no line remains, currLine is set to null.
	 */
	private void scanNextCurrLine() {
		String line = null;
		
		if (scanner.hasNextLine()) {
			line = scanner.nextLine(); 
			if (ignoreCase) {
				line = line.toLowerCase();
			}
			currLineNo++;
			if (currLineNo > 0) {
				currCharCount += currLine.length() + 1;
			}
		}
		
		currLine = line; 
	}
	
	private int search(String searchedText, int indexFrom, String searchPattern) {
		int occurence;
		if (search == null) {
			search = new BoyerMooreHorspoolRaita();
		}
		
		// A negative start means there is no previous match, so the whole text is searched from
		// its beginning; a miss returns -1.
		if (indexFrom >= 0) {
			occurence = search.searchString(searchedText, indexFrom, searchPattern);
		} else {
			occurence = search.searchString(searchedText, searchPattern);
		}
			
		return occurence;
	}
	
	public SearchResult findNextNoLine(String searchPattern, boolean forceNext) {
		boolean patternChanged = false;
		
		// Under ignoreCase the stored pattern is already lowercased. So "ABC" after "abc" counts
		// as the same pattern and the search continues from the last match, while "abcd" counts as
		// changed and restarts at offset 0.
		if (!this.searchPattern.equals(searchPattern)) {
			if (ignoreCase && this.searchPattern.equalsIgnoreCase(searchPattern)) {
				patternChanged = false;
				this.searchPattern = searchPattern.toLowerCase();
			} else {
				patternChanged = true; 
				if (!ignoreCase) {
					this.searchPattern = searchPattern;
				} else {
					this.searchPattern = searchPattern.toLowerCase();
				}
			}
		}
		
		if (!patternChanged) {
			// A forced search starts one character past the last match to reach the next one. The
			// plain form starts at the match itself and so returns it again: a match at 10 yields
			// 10 again. After a miss lastOccurence is -1, so the next call starts over from the
			// beginning.
			if (forceNext) {
				lastOccurence = search(searchedText, lastOccurence + 1, this.searchPattern);
			} else {
				lastOccurence = search(searchedText, lastOccurence, this.searchPattern);
			}
		} else {
			lastOccurence = search(searchedText, -1, this.searchPattern);
		}
		
		SearchResult currSearchResult;
		
		if (lastOccurence != -1) { // if are there any results
			currSearchResult = new SearchResult();
			
			currSearchResult.setSearchPattern(this.searchPattern);
			currSearchResult.indexOnly = true;
			currSearchResult.setMatchFrom(lastOccurence);
			// matchTo is exclusive: a match at 5 of a 3-character pattern spans 5 to 8, and the
			// matched text is cut from the case-folded text.
			currSearchResult.setMatchTo(lastOccurence + this.searchPattern.length());
			currSearchResult.setMatchedText(searchedText.substring(currSearchResult.getMatchFrom(), currSearchResult.getMatchTo()));
		
		} else {
			currSearchResult = null;
		}
		
		return currSearchResult;
	}

	/**
	 * Returns true when no pattern is stored yet and false for an identical pattern. Otherwise it
	 * returns true only if the new pattern extends the stored one; for example, stored "ab" gives
	 * true for "abc" and false for "xb".
	 */
	public boolean isPatternChanged(String pattern) {
		if (searchPattern != null && !"".equals(searchPattern)) {
			if (searchPattern.equals(pattern)) {
				return false;
			} else {
				String patternForCompare = (ignoreCase) ? pattern.toLowerCase() : pattern;
				return patternForCompare.startsWith(searchPattern);
			}
		} else {
			return true;
		}
	}

	public Highlighter getHighlighter() {
		return highlighter;
	}

	public void setHighlighter(Highlighter highlighter) {
		this.highlighter = highlighter;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
	
}
