package com.galnoria.editor.autocomplete.model.dao;

import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.languages.metadata.ScopeAccumulator;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Splits nested scopes into side-by-side pieces: each outer scope is cut around the scopes nested
 * in it, so every position falls in exactly one returned scope (for an HTML file: HTML, then the
 * script inside it, then HTML again).
 */
public class ScopeDisjointer {

	public ArrayList<Scope> makeDisjoint(ScopeAccumulator scopeAccumulator) {
		return makeDisjoint(scopeAccumulator.scopes);
	}

	public ArrayList<Scope> makeDisjoint(ArrayList<Scope> scopes) {
		TreeSet<Integer> bounds = new TreeSet<Integer>();
		for (Scope scope : scopes) {
			bounds.add(scope.startIndex);
			bounds.add(scope.endIndex);
		}

		ArrayList<Scope> pieces = new ArrayList<Scope>();
		Scope lastOwner = null;
		Integer from = null;
		for (Integer to : bounds) {
			if (from != null) {
				Scope owner = getInnermost(scopes, from, to);
				if (owner != null && owner == lastOwner) {
					// the same scope goes on: widen its last piece
					pieces.get(pieces.size() - 1).endIndex = to;
				} else if (owner != null) {
					pieces.add(copy(owner, from, to));
				}
				lastOwner = owner;
			}
			from = to;
		}
		return pieces;
	}

	/** The deepest scope covering [from, to); the later one wins a tie. */
	private Scope getInnermost(ArrayList<Scope> scopes, int from, int to) {
		Scope owner = null;
		for (Scope scope : scopes) {
			if (scope.startIndex <= from && to <= scope.endIndex && (owner == null || scope.level >= owner.level)) {
				owner = scope;
			}
		}
		return owner;
	}

	private Scope copy(Scope scope, int start, int end) {
		Scope piece = new Scope();
		piece.scopeName = scope.scopeName;
		piece.scopeType = scope.scopeType;
		piece.level = scope.level;
		piece.startIndex = start;
		piece.endIndex = end;
		return piece;
	}
}
