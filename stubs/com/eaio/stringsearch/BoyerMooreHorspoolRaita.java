package com.eaio.stringsearch;

/**
 * Stand-in for the string search library's BoyerMooreHorspoolRaita, which no registry serves: the
 * two searchString forms that IncrementalSearcher calls, searching with String.indexOf.
 */
public class BoyerMooreHorspoolRaita {

	/** Index of the first occurrence of pattern in text, or -1. */
	public int searchString(String text, String pattern) {
		return text.indexOf(pattern);
	}

	/** Index of the first occurrence of pattern in text at or after beginIndex, or -1. */
	public int searchString(String text, int beginIndex, String pattern) {
		return text.indexOf(pattern, beginIndex);
	}
}
