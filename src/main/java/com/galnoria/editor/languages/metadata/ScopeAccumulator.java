package com.galnoria.editor.languages.metadata;

import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.languages.BaseLanguageModel;

import java.util.ArrayList;

/**
 * Collects scopes in the order they open. A scope opened while another is open is nested in it
 * (one level deeper) until moveScopeUp returns to the enclosing one.
 */
public class ScopeAccumulator {

	public ArrayList<Scope> scopes = new ArrayList<Scope>();
	protected ArrayList<Scope> openScopes = new ArrayList<Scope>();

	/** A language region; its name is the model's canonical class name. */
	public void addLanguageScope(int start, int end, BaseLanguageModel languageModel) {
		addScope(start, end, "language", languageModel.getClass().getCanonicalName());
	}

	protected void addScope(int start, int end, String scopeType, String scopeName) {
		Scope scope = new Scope();
		scope.startIndex = start;
		scope.endIndex = end;
		scope.scopeType = scopeType;
		scope.scopeName = scopeName;
		scope.level = openScopes.size();
		scopes.add(scope);
		openScopes.add(scope);
	}

	/** The innermost open scope, or null. */
	protected Scope currentScope() {
		return openScopes.isEmpty() ? null : openScopes.get(openScopes.size() - 1);
	}

	public void moveScopeUp() {
		if (!openScopes.isEmpty()) {
			openScopes.remove(openScopes.size() - 1);
		}
	}

	public void clear() {
		scopes.clear();
		openScopes.clear();
	}
}
