/*
 * Scans editor text once, left to right, and reports keyword and comment spans to a TokenVisitor
 * as UnifiedToken objects that hold a category and begin and end character indexes. Characters
 * build up into a word until the language model's word-separator map matches one. Only then is the
 * word tested against the keyword map, and comment and string openers looked for. Each comment or
 * string helper takes the current index and returns the index where scanning resumes.
 */
package com.galnoria.editor.languages.metadata;

import com.galnoria.editor.languages.BaseLanguageModel;
import com.galnoria.parsers.UnifiedToken;

import java.util.ArrayList;
import java.util.HashMap;

public class NaiveTokenizer {
	/**
	 * Reports the buffered word as a token that ends at index (the separator) and starts the
	 * word's length earlier: with "if" buffered at index 2 it spans 0..2. The builder is then
	 * emptied for the next word.
	 */
	protected void processAndResetToken(StringBuilder stringBuilder, int index, TokenVisitor visitor, UnifiedToken.TokenKindCategory category) {
		String currString = stringBuilder.toString();
		int start = index - currString.length();
		int end = index;
		UnifiedToken token = new UnifiedToken();
		token.kindCategory = category;
		token.beginIndex = start;
		token.endIndex = end;
		visitor.visit(token);
		stringBuilder.setLength(0);
	}
	
	/**
	 * Gives two characters from index so that two-character comment openers can be matched. At the
	 * last character it gives one, and past the end it gives an empty string.
	 */
	protected String getCurrTwoChars(CharSequence charSequence, int index) {
		return index + 1 < charSequence.length() ? 
				"" + charSequence.charAt(index) + charSequence.charAt(index + 1) : 
				( index < charSequence.length() ? "" + charSequence.charAt(index) : "");
	}
	
	protected int commentOutLineStartingAt(String editorText, int startingIndex, TokenVisitor visitor) {
		int i = startingIndex;
		while (i < editorText.length() && editorText.charAt(i) != '\n' && editorText.charAt(i) != '\r')
			i++;
		UnifiedToken token = new UnifiedToken();
		token.kindCategory = UnifiedToken.TokenKindCategory.COMMENT;
		token.beginIndex = startingIndex;
		token.endIndex = i;
		visitor.visit(token);
		
		// Resumes one past the break character. For "\r\n" only "\r" is skipped, and the loop then
		// meets "\n" on its own.
		return i < editorText.length() ? i + 1 : i;
	}
	
	protected int commentOutStartingAt(String editorText, int startingIndex, TokenVisitor visitor, String commentEnd) {
		int commentEndIndex = editorText.indexOf(commentEnd, startingIndex);
		if (commentEndIndex < 0) {
			return Math.max(startingIndex + 1, editorText.length());	// unterminated comment: skip the rest of the text
		} else {
			UnifiedToken token = new UnifiedToken();
			token.kindCategory = UnifiedToken.TokenKindCategory.COMMENT;
			token.beginIndex = startingIndex;
			token.endIndex = commentEnd.length() + commentEndIndex;
			visitor.visit(token);
			
			// endIndex never exceeds the text length, so this returns endIndex, the first
			// character after the closing marker.
			int i =  token.endIndex - 1;
			return i < editorText.length() ? i + 1 : i;
		}
	}
	
	/**
	 * Stops at a closing character from charMap or at a line break and returns the index after it,
	 * so an unclosed string ends with its line.
	 */
	protected int ignoreTillCharacter(CharSequence editorText, int startingIndex, HashMap<Character, Character> charMap) {
		int i = startingIndex;
		while (i < editorText.length() && !charMap.containsKey(editorText.charAt(i)) 
				&& editorText.charAt(i) != '\n' && editorText.charAt(i) != '\r')
			i++;
		return i < editorText.length() ? i + 1 : i;
	}
	
	public ArrayList<UnifiedToken> tokenize(String text, TokenVisitor visitor, BaseLanguageModel languageModel) {
		int indexStart = 0;
		int indexEnd = text.length();
		ArrayList<UnifiedToken> tokens = new ArrayList<UnifiedToken>();
		StringBuilder stringBuilder = new StringBuilder();
		HashMap<Character, Character> wordSeparators = languageModel.getWordSeparatorsMap();
		HashMap<String, String> keywordsMap = languageModel.getKeywordsMap();
		HashMap<String, String> singleLineComments = languageModel.getLineCommentMap();
		HashMap<String, String> commentPairsMap = languageModel.getCommentPairsMap();
		HashMap<Character, Character> stringStartMap = languageModel.getStringStartMap();
		HashMap<Character, Character> stringEndMap = languageModel.getStringEndMap();
		
		int i = indexStart;
		while (i < indexEnd) {
			Character currChar = text.charAt(i);
			String currCharString = String.valueOf(currChar);
			// Comment and string openers are only noticed when their first character is a
			// separator.
			if (wordSeparators.containsKey(currChar)) {
				
				String currTwoChars = getCurrTwoChars(text, i);
				
				String currTokenImage = stringBuilder.toString();
				if (keywordsMap.containsKey(currTokenImage)) {
					processAndResetToken(stringBuilder, i, visitor, UnifiedToken.TokenKindCategory.KEYWORD);
				} else {
					stringBuilder.setLength(0);	// reset
				}
				
				// Line comments are checked first, so an opener listed in both maps counts as a
				// line comment.
				if (singleLineComments.containsKey(currCharString) || singleLineComments.containsKey(currTwoChars)) {
					i = commentOutLineStartingAt(text, i, visitor);
					stringBuilder.setLength(0);
				} else {
					boolean singleCharCommentStart = commentPairsMap.containsKey(currCharString);
					boolean doubleCharCommentStart = commentPairsMap.containsKey(currTwoChars);
					if (singleCharCommentStart || doubleCharCommentStart) {
						// A one-character opener wins over a two-character opener that starts with
						// the same character.
						if (singleCharCommentStart) {
							i = commentOutStartingAt(text, i, visitor, commentPairsMap.get(currCharString));
						} else if (doubleCharCommentStart) {
							i = commentOutStartingAt(text, i, visitor, commentPairsMap.get(currTwoChars));
						}
						
						stringBuilder.setLength(0);
					} else if (stringStartMap.containsKey(currChar)) {
						// Scanning starts after the opening quote so that this quote is not taken
						// as the closing one.
						i = ignoreTillCharacter(text, i + 1, stringEndMap);
						stringBuilder.setLength(0);
					} else {
						i++;
					}
				}
			} else {
				stringBuilder.append(currChar);
				i++;
			}
		}
		
		// A word at the very end has no separator after it. Here i equals the text length, so its
		// token ends there.
		if (stringBuilder.length() != 0) {
			String currTokenImage	= stringBuilder.toString();
			if (keywordsMap.containsKey(currTokenImage)) {
				processAndResetToken(stringBuilder, i, visitor, UnifiedToken.TokenKindCategory.KEYWORD);
			} else {
				stringBuilder.setLength(0);	// reset
			}
		}
		
		return tokens;
	}
}
