/*
 * Builds each supported language model once at construction and indexes them by file extension,
 * canonical class name and display name. All three lookups fall back to the model stored under
 * NO_OP_EXTENSION, and give null if no model lists that extension. Registration order decides
 * ownership: the first model to list an extension keeps it, while a later model replaces an
 * earlier one with the same name or class name. pause and clearLanguageModels act on the
 * registered list.
 */
package com.galnoria.editor.languages;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LanguageModelFactory {
	private ArrayList<BaseLanguageModel> languageModels = new ArrayList<BaseLanguageModel>();
	private HashMap<String, BaseLanguageModel> languageModelsByExtension = new HashMap<String, BaseLanguageModel>();
	private HashMap<String, BaseLanguageModel> languageModelsByClassName = new HashMap<String, BaseLanguageModel>();
	private HashMap<String, BaseLanguageModel> languageModelsByName = new HashMap<String, BaseLanguageModel>();

	public static String NO_OP_EXTENSION = ".*";

	public LanguageModelFactory(Context context) {
		initAvailableLanguageModels(context);
	}

	public BaseLanguageModel getLanguageModelForExtension(String extension) {
		return (languageModelsByExtension.containsKey(extension)) ? languageModelsByExtension.get(extension) : languageModelsByExtension.get(NO_OP_EXTENSION);
	}

	public BaseLanguageModel getLanguageModelForName(String name) {
		return (languageModelsByName.containsKey(name)) ? languageModelsByName.get(name) : languageModelsByExtension.get(NO_OP_EXTENSION);
	}

	public BaseLanguageModel getLanguageModelForClassName(String className) {
		return (languageModelsByClassName.containsKey(className)) ? languageModelsByClassName.get(className) : languageModelsByExtension.get(NO_OP_EXTENSION);
	}

	/**
	 * Only the first claim on an extension counts, so any extension HTMLLanguageModel lists,
	 * including the PHP ones it copies from PhpLanguageModel.extensions, stays with the HTML model
	 * although PhpLanguageModel is added later.
	 */
	private void addLanguageModel(BaseLanguageModel languageModel) {
		languageModels.add(languageModel);
		List<String> currExtensions = languageModel.getFileExtensions();

		for (String extension : currExtensions) {
			if (!languageModelsByExtension.containsKey(extension)) {
				languageModelsByExtension.put(extension, languageModel);
			}
		}

		// Unlike extensions, these keys are overwritten by a later model with the same class name
		// or name.
		languageModelsByClassName.put(languageModel.getClass().getCanonicalName(), languageModel);
		languageModelsByName.put(languageModel.getName(), languageModel);
	}

	public void pause() {
		for (BaseLanguageModel languageModel : languageModels) {
			languageModel.onPause();
		}
	}

	/**
	 * Each model gets its onPause call before the references are dropped.
	 */
	public void clearLanguageModels() {
		pause();
		languageModels.clear();
		languageModelsByExtension.clear();
		languageModelsByClassName.clear();
		languageModelsByName.clear();
	}

	/**
	 * Returns a new array in natural String order, independent of registration order; a name
	 * shared by two models appears twice.
	 */
	public String[] getLanguageModelNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (BaseLanguageModel languageModel : languageModels) {
			names.add(languageModel.getName());
		}

		String[] namesArray = names.toArray(new String[0]);
		Arrays.sort(namesArray);
		return namesArray;
	}

	/**
	 * Order sets extension ownership; NoOpLanguageModel is added last, so it keeps only extensions
	 * no earlier model claimed.
	 */
	private void initAvailableLanguageModels(Context context) {
		clearLanguageModels();
		addLanguageModel(new CPPLanguageModel());
		addLanguageModel(new JavaLanguageModel());
		addLanguageModel(new CSharpLanguageModel());
		addLanguageModel(new PythonLanguageModel());
		addLanguageModel(new RubyLanguageModel());
		addLanguageModel(new HTMLLanguageModel(context));
		addLanguageModel(new JavaScriptLanguageModel());
		addLanguageModel(new PhpLanguageModel());
		addLanguageModel(new NoOpLanguageModel());
	}
}
