/*
 * Groups the scopes, symbols and types gathered for one unit into three mutable lists that each
 * start empty.
 */
package com.galnoria.editor.autocomplete.model;

import java.util.ArrayList;
import java.util.List;

public class CompilationUnit {
    public List<Scope> scopes = new ArrayList<Scope>();
    public List<Symbol> symbols = new ArrayList<Symbol>();
    public List<Type> types = new ArrayList<Type>();
}
