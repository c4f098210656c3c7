/*
 * Holds the spans and colors the editor uses for search hits, keywords, bold text, comments,
 * attributes, strings, the current word, the background and plain text. The constructor fills in
 * the day palette, so a bare instance is usable, and each static factory then sets every field
 * itself. getScheme turns a stored name back into a scheme. getNightScheme picks which night
 * palette the "night" name produces.
 */
package com.galnoria.editor.colorschemes;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class ColorScheme {
	public CharacterStyle foundTextSpan;
	public CharacterStyle keywordSpan;
	public CharacterStyle boldSpan;
	public ForegroundColorSpan commentSpan;
	public ForegroundColorSpan attributeSpan;
	public ForegroundColorSpan stringSpan;
	public CharacterStyle currentWordSpan; 
	public int backgroundColor;
	public int textColor;
	/**
	 * Factories set this to "day" or "night", the same names getScheme accepts. Both night
	 * palettes report "night", so getScheme("night") always rebuilds the Wombat palette, even for
	 * a scheme made by getNightSchemeKr.
	 */
	public String schemeName = "day";

	/**
	 * Uses the same values as getDayScheme, so a plain constructor call and getDayScheme give
	 * matching colors.
	 */
	public ColorScheme() {
		foundTextSpan = new BackgroundColorSpan(Color.rgb(107, 213, 227));
		keywordSpan = new ForegroundColorSpan(Color.rgb(120, 35, 77));
		boldSpan = new StyleSpan(Typeface.BOLD);
		commentSpan = new ForegroundColorSpan(Color.rgb(180, 214, 167));
		attributeSpan = new ForegroundColorSpan(Color.rgb(93, 133, 72));
		stringSpan = new ForegroundColorSpan(Color.rgb(33, 93, 171));
		currentWordSpan = new BackgroundColorSpan(Color.rgb(202, 219, 237));
		backgroundColor = Color.rgb(255, 255, 255);
		textColor = Color.rgb(0, 0, 0);
	}
	
	/**
	 * Calling equals on the literal keeps a null name from throwing. Null, "day" and any unknown
	 * name all give the day scheme.
	 */
	public static ColorScheme getScheme(String scheme) {
		if ("day".equals(scheme)) {
			return getDayScheme(); 
		} else if("night".equals(scheme)) {
			return getNightScheme(); 
		} else return getDayScheme();
	}
	
	/**
	 * Builds new span objects on each call, so two schemes never share a span instance.
	 */
	public static ColorScheme getDayScheme() {
		ColorScheme scheme = new ColorScheme();
		scheme.schemeName = "day";
		
		scheme.backgroundColor = Color.rgb(255, 255, 255);
		scheme.textColor = Color.rgb(0, 0, 0);
		scheme.foundTextSpan = new BackgroundColorSpan(Color.rgb(107, 213, 227));
		scheme.keywordSpan = new ForegroundColorSpan(Color.rgb(120, 35, 77));
		scheme.boldSpan = new StyleSpan(Typeface.BOLD);
		scheme.commentSpan = new ForegroundColorSpan(Color.rgb(180, 214, 167));
		scheme.attributeSpan = new ForegroundColorSpan(Color.rgb(93, 133, 72));
		scheme.stringSpan = new ForegroundColorSpan(Color.rgb(33, 93, 171));
		scheme.currentWordSpan = new BackgroundColorSpan(Color.rgb(202, 219, 237));
		return scheme;
	}

	public static ColorScheme getNightScheme() {
		return getNightSchemeWombat();
	}
	
	
	/**
	 * Keeps the day search-hit color. Color.parseColor reads the eight-digit current-word value as
	 * alpha first, then red, green and blue, so that highlight is partly transparent (alpha 0xAA =
	 * 170 of 255).
	 */
	public static ColorScheme getNightSchemeKr() {
		ColorScheme scheme = new ColorScheme();
		scheme.schemeName = "night";
		
		scheme.backgroundColor = Color.rgb(0, 0, 0);
		scheme.textColor = Color.parseColor("#FCFFE0");
		scheme.foundTextSpan = new BackgroundColorSpan(Color.rgb(107, 213, 227));
		scheme.keywordSpan = new ForegroundColorSpan(Color.parseColor("#949C8B"));
		scheme.boldSpan = new StyleSpan(Typeface.BOLD);
		scheme.commentSpan = new ForegroundColorSpan(Color.parseColor("#706D5B"));
		scheme.attributeSpan = new ForegroundColorSpan(Color.parseColor("#73817D"));
		scheme.stringSpan = new ForegroundColorSpan(Color.parseColor("#73817E"));
		scheme.currentWordSpan = new BackgroundColorSpan(Color.parseColor("#AA00FF73"));
		return scheme;
	}

	
	/**
	 * Has the same structure as getNightSchemeKr and shares its background, search-hit and
	 * current-word colors. Only text, keyword, comment, attribute and string colors differ.
	 */
	public static ColorScheme getNightSchemeWombat() {
		ColorScheme scheme = new ColorScheme();
		scheme.schemeName = "night";
		
		scheme.backgroundColor = Color.rgb(0, 0, 0);
		scheme.textColor = Color.parseColor("#f6f3e8");
		scheme.foundTextSpan = new BackgroundColorSpan(Color.rgb(107, 213, 227));
		scheme.keywordSpan = new ForegroundColorSpan(Color.parseColor("#7197B2"));
		scheme.boldSpan = new StyleSpan(Typeface.BOLD);
		scheme.commentSpan = new ForegroundColorSpan(Color.parseColor("#7B7A77"));
		scheme.attributeSpan = new ForegroundColorSpan(Color.parseColor("#cae682"));
		scheme.stringSpan = new ForegroundColorSpan(Color.parseColor("#77B643"));
		scheme.currentWordSpan = new BackgroundColorSpan(Color.parseColor("#AA00FF73"));
		return scheme;
	}
	
}
