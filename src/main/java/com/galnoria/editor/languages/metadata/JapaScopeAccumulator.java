package com.galnoria.editor.languages.metadata;

import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.autocomplete.model.Symbol;
import com.galnoria.editor.components.SimpleLayout;

import japa.parser.ast.Node;

/**
 * Scopes and symbols of a parsed Java source. The parser's lines and columns (1-based, a tab
 * advancing to the next multiple of 8) become character offsets through the layout.
 */
public class JapaScopeAccumulator extends ScopeAccumulator {
	private static final int TAB_SIZE = 8;

	private String source;
	private SimpleLayout layout;

	public JapaScopeAccumulator(String source, SimpleLayout layout) {
		this.source = source;
		this.layout = layout;
	}

	/** Character offset of the given parser position. */
	private int getOffset(int line, int column) {
		int offset = layout.getLineStart(line - 1);
		int currColumn = 0;
		while (offset < source.length()) {
			currColumn = source.charAt(offset) == '\t' ? currColumn + TAB_SIZE - currColumn % TAB_SIZE : currColumn + 1;
			if (currColumn >= column) {
				break;
			}
			offset++;
		}
		return Math.min(offset, source.length());
	}

	/** Opens a scope over the whole source. */
	public void addSourceScope(String scopeType, String scopeName) {
		addScope(0, source.length(), scopeType, scopeName);
	}

	/** Opens a scope over the node, end exclusive. */
	public void addScope(String scopeType, String scopeName, Node node) {
		addScope(getOffset(node.getBeginLine(), node.getBeginColumn()),
				getOffset(node.getEndLine(), node.getEndColumn()) + 1, scopeType, scopeName);
	}

	/** Declares a name in the innermost open scope, at the node's position. */
	public void addSymbol(String name, String symbolType, Node node) {
		Scope scope = currentScope();
		if (scope == null) {
			return;
		}
		Symbol symbol = new Symbol();
		symbol.scope = scope;
		symbol.name = name;
		symbol.symbolType = symbolType;
		symbol.startIndex = getOffset(node.getBeginLine(), node.getBeginColumn());
		symbol.declarationIndex = symbol.startIndex;
		symbol.endIndex = symbol.startIndex + name.length();
		scope.symbols.add(symbol);
	}
}
