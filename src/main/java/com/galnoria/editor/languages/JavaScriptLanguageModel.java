/*
 * Declares the JavaScript language for highlighting and running. initModel fills the inherited
 * keyword, separator, comment, string and extension sets. tokenize passes the text with the
 * JavaScript lexer to the base class, and all three run flags answer true.
 */
package com.galnoria.editor.languages;

import com.galnoria.editor.languages.metadata.TokenVisitor;
import com.galnoria.parsers.LexerCache;
import com.galnoria.parsers.UnifiedToken;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * JavaScript keywords, comment and string delimiters and the ".js" extension. Tokens come from the
 * JavaScript lexer; it runs on IDEOne, in SL4A and in the local browser.
 */
public class JavaScriptLanguageModel extends BaseLanguageModel {

	@Override
	public String getName() {
		return "JavaScript";
	}

	@Override
	public void initModel() {
		keywords.addAll(Arrays.asList(
				"break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete",
				"do", "else", "export", "extends", "finally", "for", "function", "if", "import", "in",
				"instanceof", "let", "new", "return", "super", "switch", "this", "throw", "try",
				"typeof", "var", "void", "while", "with", "yield", "true", "false", "null", "undefined"));

		wordSeparators.addAll(commonWordSeparators);

		commentStart.add("/*");
		commentEnd.add("*/");
		commentPairsMap.put("/*", "*/");
		lineComment.add("//");

		stringStart.add('"');
		stringStart.add('\'');
		// The backtick is both an opener and a closer, so template literals are treated as strings
		// just like quoted ones.
		stringStart.add('`');
		stringEnd.add('"');
		stringEnd.add('\'');
		stringEnd.add('`');

		fileExtensions.add(".js");
	}

	@Override
	public ArrayList<UnifiedToken> tokenize(String text, TokenVisitor visitor) {
		// Only the lexer differs from the other models; tokenize(lexer, text, visitor) of
		// BaseLanguageModel does the rest.
		return tokenize(LexerCache.getJavaScriptLexer(), text, visitor);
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
		return true;
	}
}
