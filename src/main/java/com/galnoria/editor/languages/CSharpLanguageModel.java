/*
 * Describes C# to the editor's language machinery: initModel fills the keyword, separator,
 * comment, string-delimiter and file-extension collections inherited from BaseLanguageModel, and
 * the three flags report which run targets accept C# code. The class supplies only data; it has no
 * tokenizing logic of its own.
 */
package com.galnoria.editor.languages;

public class CSharpLanguageModel extends BaseLanguageModel {

	@Override
	public String getName() {
		return "C#";
	}
	
	@Override
	public void initModel() {
		
		keywords.add("abstract");
		keywords.add("event");
		keywords.add("new");
		keywords.add("struct");
		keywords.add("as");
		keywords.add("explicit");
		keywords.add("null");
		keywords.add("switch");
		keywords.add("base");
		keywords.add("extern");
		keywords.add("object");
		keywords.add("this");
		keywords.add("bool");
		keywords.add("false");
		keywords.add("operator");
		keywords.add("throw");
		keywords.add("break");
		keywords.add("finally");
		keywords.add("out");
		keywords.add("true");
		keywords.add("byte");
		keywords.add("fixed");
		keywords.add("override");
		keywords.add("try");
		keywords.add("case");
		keywords.add("float");
		keywords.add("params");
		keywords.add("typeof");
		keywords.add("catch");
		keywords.add("for");
		keywords.add("private");
		keywords.add("uint");
		keywords.add("char");
		keywords.add("foreach");
		keywords.add("protected");
		keywords.add("ulong");
		keywords.add("checked");
		keywords.add("goto");
		keywords.add("public");
		keywords.add("unchecked");
		keywords.add("class");
		keywords.add("if");
		keywords.add("readonly");
		keywords.add("unsafe");
		keywords.add("const");
		keywords.add("implicit");
		keywords.add("ref");
		keywords.add("ushort");
		keywords.add("continue");
		keywords.add("in");
		keywords.add("return");
		keywords.add("using");
		keywords.add("decimal");
		keywords.add("int");
		keywords.add("sbyte");
		keywords.add("virtual");
		keywords.add("default");
		keywords.add("interface");
		keywords.add("sealed");
		keywords.add("volatile");
		keywords.add("delegate");
		keywords.add("internal");
		keywords.add("short");
		keywords.add("void");
		keywords.add("do");
		keywords.add("is");
		keywords.add("sizeof");
		keywords.add("while");
		keywords.add("double");
		keywords.add("lock");
		keywords.add("stackalloc");
		keywords.add("else");
		keywords.add("long");
		keywords.add("static");
		keywords.add("enum");
		keywords.add("namespace");
		keywords.add("string");
		keywords.add("partial");
		// Listed with its '#' so the directive is treated as a keyword; this relies on '#' being
		// removed from the word separators just below.
		keywords.add("#region");
		
		
		wordSeparators.addAll(commonWordSeparators);
		// Removing '#' after copying the common set keeps it from splitting words, so '#region'
		// can be read as one word; if the common set has no '#', the removal changes nothing.
		wordSeparators.remove(Character.valueOf('#'));
		
		commentStart.add("/*");
		commentEnd.add("*/");
		// Pairs the block-comment opener with its closer, matching the commentStart and commentEnd
		// entries just added.
		commentPairsMap.put("/*", "*/");
		
		lineComment.add("//");
		
		stringStart.add('"');
		stringEnd.add('"');
				
		fileExtensions.add(".cs");
	}
	
	/**
	 * Only IDEOne is reported as able to run C#; the SL4A and web-browser targets are refused.
	 */
	@Override
	public boolean isIDEOneRunable() {
		return true;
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
