/*
 * Picks the extra-key row for the editor. The constructor builds one ExtraKeysDefinition per group
 * name from the string arrays, each string becoming one text key. getDefinition reads
 * Settings.keyRowKind. With "by_language" it chooses the group from the language model's class.
 * Any other value is used directly as a group name, and an unknown name falls back to "other".
 */
package com.galnoria.editor.extrakeys;

import com.galnoria.editor.languages.BaseLanguageModel;
import com.galnoria.editor.languages.CPPLanguageModel;
import com.galnoria.editor.languages.CSharpLanguageModel;
import com.galnoria.editor.languages.HTMLLanguageModel;
import com.galnoria.editor.languages.JavaLanguageModel;
import com.galnoria.editor.languages.JavaScriptLanguageModel;
import com.galnoria.editor.languages.PhpLanguageModel;
import com.galnoria.editor.languages.PythonLanguageModel;
import com.galnoria.editor.languages.RubyLanguageModel;
import com.galnoria.global.Settings;

import java.util.ArrayList;
import java.util.HashMap;

public class ExtraKeysProvider{
	private static String[] HTMLKeys = {"<", ">", "/", "\"", "="};
	private static OffsetKeyDefinition.OffsetKey[] HTMLKeysExt = 
    {
        new OffsetKeyDefinition.OffsetKey("<>", -1),
        new OffsetKeyDefinition.OffsetKey("</>", -1),
        new OffsetKeyDefinition.OffsetKey("=", 0),
        new OffsetKeyDefinition.OffsetKey("&", 0),
        new OffsetKeyDefinition.OffsetKey("\"", 0)
    };
	/**
	 * Strings with more than one character, such as "//" or "->", are inserted whole by a single
	 * key press.
	 */
	private static String[] PHPKeys = {"$", "=", "\"", "_", "%"};
	private static String[] PythonKeys = {"#", "\"", "_", ".", "="};
	private static String[] JavaKeys = {"//", "(", "{", "&", "|"};
	private static String[] CPPKeys = {"//", "*", "&", "|", "->"};
	private static String[] OtherKeys = {"#", "$", "&", "@", "%"};
	
	private static String HTML_LANG = "html";
	private static String PHP_LANG = "php";
	private static String PYTHON_LANG = "python";
	private static String JAVA_LANG = "java";
	private static String CPP_LANG = "cpp";
	private static String OTHER_LANG = "other";
	private static String BY_LANGUAGE_SETTING = "by_language";
	
	/**
	 * The maps are declared below but are field initializers, so Java fills them in before this
	 * body runs.
	 */
	public ExtraKeysProvider(){
		// Each group name maps to one shared instance, and every getDefinition call for that group
		// returns that same object.
		keysDefinitionsByName.put(HTML_LANG, new ExtraKeysDefinition(HTMLKeys));
		keysDefinitionsByName.put(PHP_LANG, new ExtraKeysDefinition(PHPKeys));
		keysDefinitionsByName.put(PYTHON_LANG, new ExtraKeysDefinition(PythonKeys));
		keysDefinitionsByName.put(JAVA_LANG, new ExtraKeysDefinition(JavaKeys));
		keysDefinitionsByName.put(CPP_LANG, new ExtraKeysDefinition(CPPKeys));
		keysDefinitionsByName.put(OTHER_LANG, new ExtraKeysDefinition(OtherKeys));
	}
	
	protected ArrayList<ExtraKeysDefinition> keysDefinitions = new ArrayList<ExtraKeysDefinition>();
	protected HashMap<String, ExtraKeysDefinition> keysDefinitionsByName = new HashMap<String, ExtraKeysDefinition>();
	
	protected HashMap<String, ExtraKeysDefinition> keyDefinitionsByLanguageModel = new HashMap<String, ExtraKeysDefinition>();
	protected HashMap<String, ExtraKeysDefinition> keyDefinitionsByExtension = new HashMap<String, ExtraKeysDefinition>();
	
	public ExtraKeysDefinition getDefinition(BaseLanguageModel languageModel){
		// equals is called on the setting itself, so Settings.keyRowKind must not be null here.
		if (Settings.keyRowKind.equals(BY_LANGUAGE_SETTING)){
			if (languageModel instanceof HTMLLanguageModel){
				return keysDefinitionsByName.get(HTML_LANG);
			}
			else if (languageModel instanceof PhpLanguageModel){
				return keysDefinitionsByName.get(PHP_LANG);
			}
			else if (languageModel instanceof PythonLanguageModel ||
					languageModel instanceof RubyLanguageModel){
				return keysDefinitionsByName.get(PYTHON_LANG);
			}
			else if (languageModel instanceof JavaLanguageModel ||
					languageModel instanceof JavaScriptLanguageModel ||
					languageModel instanceof CSharpLanguageModel){
				return keysDefinitionsByName.get(JAVA_LANG);
			}
			else if (languageModel instanceof CPPLanguageModel){
				return keysDefinitionsByName.get(CPP_LANG);
			}
			else{
				// This covers every other model, and null too, since instanceof is false for null.
				return keysDefinitionsByName.get(OTHER_LANG);
			}
		}
		else{
			// The setting names a group directly, so "php" gives the PHP row. A name not in the
			// map, such as "xml", drops to "other".
			if (keysDefinitionsByName.containsKey(Settings.keyRowKind)){
				return keysDefinitionsByName.get(Settings.keyRowKind);
			}
			return keysDefinitionsByName.get(OTHER_LANG);
		}
	}
}
