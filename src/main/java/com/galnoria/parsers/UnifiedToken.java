/*
 * Holds a token's category, its line and column span, and its text offsets, with the offsets set
 * to -2 until assigned.
 */
package com.galnoria.parsers;

public class UnifiedToken {
	
	public static enum TokenKindCategory {
		OTHER, KEYWORD, COMMENT, ATTRIBUTE, STRING
	}
	
	public TokenKindCategory kindCategory;
	
	public int beginLine;
	
	public int beginColumn;
	
	public int endLine;
	
	public int endColumn;
	
	public int beginIndex = -2;
	
	public int endIndex = -2;
	
	public int length;

}
