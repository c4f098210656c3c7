/*
 * Caches a lexer only for the language most recently requested, tracked by its canonical class
 * name in activeLexer. Requesting the same language returns the cached instance. Requesting
 * another language calls cleanLexers and builds a new lexer. HTML and JavaScript are the
 * exception: switching between them keeps the JavaScript lexer. getHtmlLexer never caches its
 * Source and builds a new one from the given text on every call.
 */
package com.galnoria.parsers;

import net.htmlparser.jericho.Source;

public class LexerCache {
	
	/**
	 * An empty string means nothing is cached, so the next getter of any kind builds a new lexer.
	 */
	private static String activeLexer = "";
	private static JavaLexer javaLexer;
	private static JavaScriptLexer javaScriptLexer;
	private static PythonLexer pythonLexer;
	private static PhpLexer phpLexer;
	
	public static void cleanLexers() {
		javaLexer = null;
		javaScriptLexer = null;
		pythonLexer = null;
		phpLexer = null;
		activeLexer = "";
	}
	
	public static JavaLexer getJavaLexer() {
		if(!activeLexer.equals(JavaLexer.class.getCanonicalName())) {
			LexerCache.cleanLexers();
			javaLexer = new JavaLexer();
			activeLexer = JavaLexer.class.getCanonicalName();
		}
		return javaLexer;
	}
	
	public static JavaScriptLexer getJavaScriptLexer() {
		if(!activeLexer.equals(JavaScriptLexer.class.getCanonicalName())) {
			//if HTML
			if(activeLexer.equals(Source.class.getCanonicalName())) {
				//keep an existing JavaScript lexer alongside the HTML one
				if(javaScriptLexer == null) {
					javaScriptLexer = new JavaScriptLexer();
				}
			} else {
				LexerCache.cleanLexers();
				javaScriptLexer = new JavaScriptLexer();	
			}			
		} 	
		// This is set on every path, so a later getHtmlLexer sees JavaScript as active and keeps
		// this lexer.
		activeLexer = JavaScriptLexer.class.getCanonicalName();
		return javaScriptLexer;
	}
	
	public static PythonLexer getPythonLexer() {
		if(!activeLexer.equals(PythonLexer.class.getCanonicalName())) {
			LexerCache.cleanLexers();
			pythonLexer = new PythonLexer();
			activeLexer = PythonLexer.class.getCanonicalName();
		}
		return pythonLexer;
	}
	
	public static Source getHtmlLexer(String text) {
		Source html;
		if(activeLexer.equals(Source.class.getCanonicalName())) {
			html = new Source(text);
		} else {
			if(activeLexer.equals(JavaScriptLexer.class.getCanonicalName())) {
				//the JavaScript lexer is kept, not cleaned
				activeLexer = Source.class.getCanonicalName();
				html = new Source(text);
			} else {
				// Coming from any language other than JavaScript, the cached lexers are dropped
				// before switching to HTML.
				LexerCache.cleanLexers();
				activeLexer = Source.class.getCanonicalName();
				html = new Source(text);
			}
		}
		return html;
	}
	
	public static PhpLexer getPhpLexer() {
		if(!activeLexer.equals(PhpLexer.class.getCanonicalName())) {
			LexerCache.cleanLexers();
			phpLexer = new PhpLexer();
			activeLexer = PhpLexer.class.getCanonicalName();
		}
		return phpLexer;
	}
}
