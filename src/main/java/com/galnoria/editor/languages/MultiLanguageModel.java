package com.galnoria.editor.languages;

import android.content.Context;

import com.galnoria.editor.autocomplete.IntervalUpdater;
import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.languages.metadata.ScopeAccumulator;

import java.util.HashMap;
import java.util.List;

/**
 * A language whose files hold regions of other languages. While a whole text is tokenized the
 * regions are accumulated as scopes; they are kept side by side in a scope store of their own and
 * follow the edits, so the model of the region under the caret gives the suggestions.
 */
public abstract class MultiLanguageModel extends BaseLanguageModel {
	private static final String SCOPES_DB_NAME = "languagescopes.db";

	protected BaseLanguageModel defaultLanguageModel = null;
	/** Models by canonical class name, the scope names the accumulator gives. */
	protected HashMap<String, BaseLanguageModel> availableLanguageModels = new HashMap<String, BaseLanguageModel>();
	protected boolean isAccumulateScope = false;
	protected ScopeAccumulator scopeAccumulator = new ScopeAccumulator();
	protected IntervalUpdater intervalUpdater;

	public MultiLanguageModel(Context context) {
		super();
		intervalUpdater = new IntervalUpdater(context, SCOPES_DB_NAME, true);
		fillAvailableLanguageModels(context);
	}

	public abstract void fillAvailableLanguageModels(Context context);

	public IntervalUpdater getIntervalUpdater() {
		return intervalUpdater;
	}

	public ScopeAccumulator getLanguageScopeAccumulator() {
		return scopeAccumulator;
	}

	/**
	 * Turning accumulation off after it was on stores the accumulated scopes.
	 */
	public void setAccumulateScope(boolean isAccumulateScope) {
		if (this.isAccumulateScope && !isAccumulateScope) {
			intervalUpdater.saveScopes(scopeAccumulator);
		}
		this.isAccumulateScope = isAccumulateScope;
	}

	/**
	 * Suggestions of the model whose region holds the caret, or of the default model.
	 */
	public List<String> getSuggestions(String line, int offsetInLine, int lineStart, int lineEnd) {
		Scope scope = intervalUpdater.getOutermostScope(lineStart + offsetInLine);
		BaseLanguageModel model = (scope == null) ? null : availableLanguageModels.get(scope.scopeName);
		if (model == null) {
			model = defaultLanguageModel;
		}
		return model.getSuggestions(line, offsetInLine);
	}

	@Override
	public void onResume(Context context) {
		intervalUpdater.resume(context);
	}
}
