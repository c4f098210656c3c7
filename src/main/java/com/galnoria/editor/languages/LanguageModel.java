/*
 * Declares what the editor asks of a language: whether a word is a keyword or a character a
 * separator, completion suggestions for a term at a position, and the keyword and separator
 * collections.
 */
package com.galnoria.editor.languages;

import java.util.HashMap;
import java.util.List;

public interface LanguageModel {
	
	public boolean containsKeyword(String token);
	
	public boolean containsSeparator(Character token);
	
	public List<String> getSuggestions(String term, int currentPosition);
	
	public List<String> getKeywords();

	public List<Character> getWordSeparators();

	public HashMap<Character, Character> getWordSeparatorsMap();
	
}
