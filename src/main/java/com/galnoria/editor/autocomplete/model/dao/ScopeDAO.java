/*
 * Writes scopes and their symbols to an SQLite Scopes table and reads one scope back from a
 * cursor. saveScopes empties the database through the helper. It then inserts every scope inside
 * one transaction, each scope followed by its symbols through SymbolDAO. The disjoint variants
 * first pass the scopes through ScopeDisjointer. One ContentValues object is shared across all
 * these inserts and refilled for each row, and the class also builds the table's create statement
 * and a literal insert statement for a scope.
 */
package com.galnoria.editor.autocomplete.model.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.autocomplete.model.Symbol;
import com.galnoria.editor.languages.metadata.ScopeAccumulator;

import java.util.ArrayList;

public class ScopeDAO {

	public static final String SCOPES_TABLE_NAME = "Scopes";

	public ScopeDAO() {
		
	}
	
	/**
	 * Reads the current row, so the cursor must already be positioned on a row; a missing column
	 * makes getColumnIndexOrThrow throw IllegalArgumentException. Symbols are not read here.
	 */
	public static Scope loadFromCursor(Cursor cursor) {
		Scope object = new Scope();
		object.scopeId = cursor.getInt( cursor.getColumnIndexOrThrow("scopeId") );
		object.scopeName = cursor.getString( cursor.getColumnIndexOrThrow("scopeName") );
		object.scopeType = cursor.getString( cursor.getColumnIndexOrThrow("scopeType") );
		object.startIndex = cursor.getInt( cursor.getColumnIndexOrThrow("startIndex") );
		object.endIndex = cursor.getInt( cursor.getColumnIndexOrThrow("endIndex") );
		object.level = cursor.getInt( cursor.getColumnIndexOrThrow("level") );
		return object;
	}

	public static void save(Scope object, SQLiteDatabase db, ContentValues values) {
		// The insert returns the new rowid, which equals scopeId because that column is an integer
		// primary key, or -1 if the insert fails. The id is stored before the symbols are written
		// because SymbolDAO reads it from each symbol's scope.
		long row = db.insert(SCOPES_TABLE_NAME, "scopeName", getContentValues(object, values));
		object.scopeId = row;
		for ( Symbol s : object.symbols) {
			SymbolDAO.save(s, db, values);
		}
	}
	
	public static void saveScopes(AutocompleteDBHelper helper, ScopeAccumulator scopes) {
		saveScopes(helper, scopes.scopes);
	}

	public static void saveScopes(AutocompleteDBHelper helper, ArrayList<Scope> scopes) {
		// Created once and cleared by getContentValues before each row, so all scopes and symbols
		// of this call share it.
		ContentValues values = new ContentValues();
		// A NullPointerException or IllegalStateException from the purge, the database lookup or
		// the inserts ends the method with nothing reported; other exceptions propagate.
		try {
			//delete all
			helper.purgeDb();
			//add current scopes
			SQLiteDatabase db = helper.getDb();
			// The purge above runs outside this transaction, so if an insert fails the old rows
			// are already gone; the transaction only makes the new inserts all-or-nothing.
			db.beginTransaction();
			try {
				for (Scope sc : scopes) {
					ScopeDAO.save(sc,helper.getDb(), values);
				}
				// Without this mark, endTransaction in the finally block rolls back every insert
				// of this call.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (NullPointerException e) {
			
		} catch(IllegalStateException e) {
			
		}
	}
	
	/*
	 * Generate set of disjoint scopes and symbols and save to Db
	 */
	public static void saveScopesDisjoint(AutocompleteDBHelper helper, ArrayList<Scope> scopes) {
		ScopeDisjointer scopeDis = new ScopeDisjointer();
		ArrayList<Scope> results = scopeDis.makeDisjoint(scopes);
		saveScopes(helper, results);
	}
	
	public static void saveScopesDisjoint(AutocompleteDBHelper helper, ScopeAccumulator scopes) {
		ScopeDisjointer scopeDis = new ScopeDisjointer();
		ArrayList<Scope> results = scopeDis.makeDisjoint(scopes);
		saveScopes(helper, results);
	}

	public static ContentValues getContentValues(Scope object, ContentValues values) {
		// Clearing drops the keys of the previous row, so a reused instance carries only this
		// scope's columns; scopeId is left out so SQLite assigns it.
		values.clear();
		values.put("scopeType", object.scopeType);
		values.put("scopeName", object.scopeName);
		values.put("startIndex", object.startIndex);
		values.put("endIndex", object.endIndex);
		values.put("level", object.level);

		return values;
	}

	public static String getInsertSQL(Scope object) {
		String sql = "";
		// Numbers are appended as they are and text goes through sqlText, giving for example
		// insert into Scopes(scopeType, scopeName, startIndex, endIndex, level) values('class',
		// 'A', 0, 10, 1).
		sql += "insert into " + SCOPES_TABLE_NAME + "(";
		sql += "scopeType" + ", ";
		sql += "scopeName" + ", ";
		sql += "startIndex" + ", ";
		sql += "endIndex" + ", ";
		sql += "level";
		sql += ")";
		sql += " values(";
		sql += sqlText(object.scopeType) + ", ";
		sql += sqlText(object.scopeName) + ", ";
		sql += object.startIndex + ", ";
		sql += object.endIndex + ", ";
		sql += object.level;
		sql += ")";
		return sql;
	}

	/**
	 * A text value as an SQL literal, quoted with its quotes doubled, or NULL; the insert SQL is
	 * returned whole, so its values cannot be bound.
	 */
	static String sqlText(String value) {
		return value == null ? "null" : DatabaseUtils.sqlEscapeString(value);
	}

	public static String getCreateSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("create table " + SCOPES_TABLE_NAME + " ");
		sql.append("(");
		// As an integer primary key this column is SQLite's rowid, which is why the return value
		// of db.insert can serve as scopeId in save.
		sql.append("scopeId integer primary key, ");
		sql.append("scopeName nvarchar(900), ");
		sql.append("scopeType nvarchar(500), ");
		sql.append("startIndex integer, ");
		sql.append("endIndex integer, ");
		sql.append("level integer");
		sql.append(");");

		return sql.toString();
	}

}
