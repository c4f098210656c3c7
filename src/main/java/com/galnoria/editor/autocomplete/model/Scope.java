package com.galnoria.editor.autocomplete.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored range of the text: a Java package, class, method or block, or a language region of a
 * multi-language file. Symbols are the names declared in it, saved with it.
 */
public class Scope {
    public long scopeId;
    public String scopeName;
    public String scopeType;
    public int startIndex;
    public int endIndex;
    public int level;
    public List<Symbol> symbols = new ArrayList<Symbol>();
}
