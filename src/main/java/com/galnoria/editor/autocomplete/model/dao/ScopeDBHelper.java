/*
 * An empty class with no members, in the DAO package.
 */
package com.galnoria.editor.autocomplete.model.dao;

public class ScopeDBHelper {
	
}
