/*
 * Callback that receives each recognised token, plus a settable integer offset.
 */
package com.galnoria.editor.languages.metadata;

import com.galnoria.parsers.UnifiedToken;

public interface TokenVisitor {
	void setOffset(int offset);
	int getOffset();
	void visit(UnifiedToken token);
}
