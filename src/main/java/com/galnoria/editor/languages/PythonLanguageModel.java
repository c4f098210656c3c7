/*
 * Declares the Python language. initModel fills the inherited keyword, separator, comment, string
 * and extension sets, tokenize passes the text with the Python lexer to the base class, and
 * isIDEOneRunable and isSL4ARunable answer true.
 */
package com.galnoria.editor.languages;

import com.galnoria.editor.languages.metadata.TokenVisitor;
import com.galnoria.parsers.LexerCache;
import com.galnoria.parsers.UnifiedToken;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Python keywords, comment and string delimiters and the ".py" extension. Tokens come from the
 * Python lexer; it runs on IDEOne and in SL4A.
 */
public class PythonLanguageModel extends BaseLanguageModel {

	@Override
	public String getName() {
		return "Python";
	}

	@Override
	public void initModel() {
		keywords.addAll(Arrays.asList(
				"and", "as", "assert", "break", "class", "continue", "def", "del", "elif", "else",
				"except", "exec", "finally", "for", "from", "global", "if", "import", "in", "is",
				"lambda", "nonlocal", "not", "or", "pass", "print", "raise", "return", "try", "while",
				"with", "yield", "True", "False", "None"));

		wordSeparators.addAll(commonWordSeparators);

		// Only a '#' line comment is declared; no block comment pair is put in commentPairsMap.
		lineComment.add("#");
		stringStart.add('"');
		stringStart.add('\'');
		stringEnd.add('"');
		stringEnd.add('\'');

		fileExtensions.add(".py");
	}

	@Override
	public ArrayList<UnifiedToken> tokenize(String text, TokenVisitor visitor) {
		// The lexer is the one LexerCache gives for Python; the base class's tokenize does the
		// rest.
		return tokenize(LexerCache.getPythonLexer(), text, visitor);
	}

	@Override
	public boolean isIDEOneRunable() {
		return true;
	}

	@Override
	public boolean isSL4ARunable() {
		return true;
	}

	@Override
	public boolean isWebBrowserRunable() {
		return false;
	}
}
