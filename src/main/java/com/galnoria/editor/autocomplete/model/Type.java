/*
 * Plain holder for a named type, its package and its member symbols.
 */
package com.galnoria.editor.autocomplete.model;

import java.util.List;

public class Type {
    public int typeId;
    public String name;
    public String typePackage;
    public List<Symbol> members;
}
