/*
 * Plain data holder for one named symbol: a kind string with the constants as its expected values,
 * the owning Scope and Type, source offsets and a visibility string, with no behavior of its own.
 */
package com.galnoria.editor.autocomplete.model;

public class Symbol {
    public static final String SYMBOL_TYPE_LOCAL_VARIABLE = "variable";
    public static final String SYMBOL_TYPE_STATIC_MEMBER = "static member";
    public static final String SYMBOL_TYPE_MEMBER = "member";
    public static final String SYMBOL_TYPE_PARAMETER = "parameter";
    public static final String SYMBOL_TYPE_NA = "n/a";


    public long symbolId;
    public Scope scope;
    public int declarationIndex;
    public Type type;

    public String name;
    public String symbolType;
    public int startIndex;
    public int endIndex;
    public String visibility;


}
