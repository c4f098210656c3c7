/*
 * Declares the Ruby language. initModel fills the inherited keyword, separator, comment, string
 * and extension sets, and isIDEOneRunable and isSL4ARunable answer true. tokenize is not
 * overridden, so tokenizing is left to BaseLanguageModel.
 */
package com.galnoria.editor.languages;

import java.util.Arrays;

/**
 * Ruby keywords, comment and string delimiters and the ".rb" extension. It runs on IDEOne and in
 * SL4A.
 */
public class RubyLanguageModel extends BaseLanguageModel {

	@Override
	public String getName() {
		return "Ruby";
	}

	@Override
	public void initModel() {
		keywords.addAll(Arrays.asList(
				"alias", "and", "begin", "break", "case", "class", "def", "defined?", "do", "else",
				"elsif", "end", "ensure", "false", "for", "if", "in", "module", "next", "nil", "not",
				"or", "redo", "rescue", "retry", "return", "self", "super", "then", "true", "undef",
				"unless", "until", "when", "while", "yield"));

		wordSeparators.addAll(commonWordSeparators);

		lineComment.add("#");
		commentStart.add("=begin");
		commentEnd.add("=end");
		commentPairsMap.put("=begin", "=end");

		stringStart.add('"');
		stringStart.add('\'');
		stringEnd.add('"');
		stringEnd.add('\'');

		fileExtensions.add(".rb");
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
