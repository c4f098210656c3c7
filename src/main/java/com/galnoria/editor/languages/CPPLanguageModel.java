package com.galnoria.editor.languages;

import java.util.Arrays;

/**
 * C and C++ keywords, comment and string delimiters and extensions for highlighting. Only IDEOne
 * is reported as a way to run it.
 */
public class CPPLanguageModel extends BaseLanguageModel {

	@Override
	public String getName() {
		return "C++";
	}

	@Override
	public void initModel() {
		keywords.addAll(Arrays.asList(
				"asm", "auto", "bool", "break", "case", "catch", "char", "class", "const", "const_cast",
				"continue", "default", "delete", "do", "double", "dynamic_cast", "else", "enum",
				"explicit", "extern", "false", "float", "for", "friend", "goto", "if", "inline", "int",
				"long", "mutable", "namespace", "new", "operator", "private", "protected", "public",
				"register", "reinterpret_cast", "return", "short", "signed", "sizeof", "static",
				"static_cast", "struct", "switch", "template", "this", "throw", "true", "try", "typedef",
				"typeid", "typename", "union", "unsigned", "using", "virtual", "void", "volatile",
				"while", "#include", "#define", "#ifdef", "#ifndef", "#endif", "#pragma"));

		wordSeparators.addAll(commonWordSeparators);

		commentStart.add("/*");
		commentEnd.add("*/");
		commentPairsMap.put("/*", "*/");
		lineComment.add("//");

		// '#' stays inside a word, so preprocessor directives such as "#include" are one token.
		wordSeparators.remove(Character.valueOf('#'));

		stringStart.add('"');
		stringStart.add('\'');
		stringEnd.add('"');
		stringEnd.add('\'');

		fileExtensions.addAll(Arrays.asList(".c", ".cpp", ".cc", ".h", ".hpp"));
	}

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
