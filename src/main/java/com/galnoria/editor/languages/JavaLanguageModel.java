/*
 * Declares the Java language. initModel fills the keyword, separator, comment, string and
 * extension sets inherited from BaseLanguageModel. tokenize hands the text to the Java lexer from
 * LexerCache. Of the three run flags, only isIDEOneRunable answers true.
 */
package com.galnoria.editor.languages;

import com.galnoria.editor.languages.metadata.TokenVisitor;
import com.galnoria.parsers.LexerCache;
import com.galnoria.parsers.UnifiedToken;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Java keywords, comment and string delimiters and the ".java" extension. Tokens come from the
 * Java lexer; only IDEOne runs it.
 */
public class JavaLanguageModel extends BaseLanguageModel {

	@Override
	public String getName() {
		return "Java";
	}

	@Override
	public void initModel() {
		keywords.addAll(Arrays.asList(
				"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
				"const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
				"finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
				"interface", "long", "native", "new", "package", "private", "protected", "public",
				"return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
				"throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false",
				"null"));

		// The shared separators from BaseLanguageModel are taken whole; the C++ model, by
		// contrast, removes '#' from them.
		wordSeparators.addAll(commonWordSeparators);

		commentStart.add("/*");
		commentEnd.add("*/");
		commentPairsMap.put("/*", "*/");
		lineComment.add("//");

		stringStart.add('"');
		stringStart.add('\'');
		stringEnd.add('"');
		stringEnd.add('\'');

		fileExtensions.add(".java");
	}

	@Override
	public ArrayList<UnifiedToken> tokenize(String text, TokenVisitor visitor) {
		// This override only picks the lexer; the three-argument tokenize of the base class does
		// the work with it.
		return tokenize(LexerCache.getJavaLexer(), text, visitor);
	}

	@Override
	public boolean isIDEOneRunable() {
		return true;
	}

	@Override
	public boolean isSL4ARunable() {
		return false;
	}

	@Override
	public boolean isWebBrowserRunable() {
		return false;
	}
}
