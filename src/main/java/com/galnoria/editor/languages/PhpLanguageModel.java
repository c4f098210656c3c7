/*
 * Declares the PHP language. initModel fills the inherited keyword, separator, comment, string and
 * extension sets, tokenize passes the text with the PHP lexer to the base class, and
 * isIDEOneRunable and isSL4ARunable answer true. The static extensions array is read both by
 * initModel and by isPHPExtension, so a change to it changes the model's extensions and that check
 * together.
 */
package com.galnoria.editor.languages;

import com.galnoria.editor.languages.metadata.TokenVisitor;
import com.galnoria.parsers.LexerCache;
import com.galnoria.parsers.UnifiedToken;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * PHP keywords, comment and string delimiters and extensions. Tokens come from the PHP lexer; it
 * runs on IDEOne and in SL4A.
 */
public class PhpLanguageModel extends BaseLanguageModel {
	/** The PHP file extensions; HTMLLanguageModel claims them for the files it highlights. */
	public static String[] extensions = { ".php", ".php3", ".php4", ".php5", ".phtml" };

	@Override
	public String getName() {
		return "PHP";
	}

	@Override
	public void initModel() {
		keywords.addAll(Arrays.asList(
				"abstract", "and", "array", "as", "break", "case", "catch", "class", "clone", "const",
				"continue", "declare", "default", "do", "echo", "else", "elseif", "empty", "enddeclare",
				"endfor", "endforeach", "endif", "endswitch", "endwhile", "extends", "final", "for",
				"foreach", "function", "global", "if", "implements", "include", "include_once",
				"instanceof", "interface", "isset", "list", "new", "or", "print", "private", "protected",
				"public", "require", "require_once", "return", "static", "switch", "throw", "try",
				"unset", "use", "var", "while", "xor", "true", "false", "null"));

		wordSeparators.addAll(commonWordSeparators);

		commentStart.add("/*");
		commentEnd.add("*/");
		commentPairsMap.put("/*", "*/");
		lineComment.add("//");
		// '#' starts a line comment as well as '//', covering both of PHP's single-line comment
		// forms.
		lineComment.add("#");

		stringStart.add('"');
		stringStart.add('\'');
		stringEnd.add('"');
		stringEnd.add('\'');

		fileExtensions.addAll(Arrays.asList(extensions));
	}

	@Override
	public ArrayList<UnifiedToken> tokenize(String text, TokenVisitor visitor) {
		return tokenize(LexerCache.getPhpLexer(), text, visitor);
	}

	/**
	 * Matches by equals against the array, so the leading dot is required and case counts: ".php"
	 * matches, while ".PHP" and "php" do not.
	 */
	public static boolean isPHPExtension(String extension) {
		return Arrays.asList(extensions).contains(extension);
	}

	@Override
	public boolean isIDEOneRunable() {
		return true;
	}

	@Override
	public boolean isSL4ARunable() {
		return true;
	}

	@Override
	public boolean isWebBrowserRunable() {
		return false;
	}
}
