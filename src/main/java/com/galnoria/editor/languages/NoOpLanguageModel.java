package com.galnoria.editor.languages;

/**
 * Plain text: no keywords, comments or strings. LanguageModelFactory falls back to it for every
 * extension no other model claims.
 */
public class NoOpLanguageModel extends BaseLanguageModel {

	@Override
	public String getName() {
		return "Text";
	}

	@Override
	public void initModel() {
		wordSeparators.addAll(commonWordSeparators);
		fileExtensions.add(LanguageModelFactory.NO_OP_EXTENSION);
	}

	@Override
	public boolean isIDEOneRunable() {
		return false;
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
