/*
 * Writes symbols into an SQLite Symbols table, one row per symbol linked to its scope by scopeId,
 * and builds the table's create statement and a literal insert statement. ScopeDAO.save calls save
 * for each of a scope's symbols and passes in the shared ContentValues, and the insert SQL reuses
 * ScopeDAO.sqlText for quoting.
 */
package com.galnoria.editor.autocomplete.model.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galnoria.editor.autocomplete.model.Symbol;

public class SymbolDAO {
	
	public static final String SYMBOLS_TABLE_NAME = "Symbols";

	public static void save(Symbol object, SQLiteDatabase db, ContentValues values) {
		// The row id returned by insert is discarded; symbolId is filled by SQLite as the table's
		// integer primary key.
		db.insert(SYMBOLS_TABLE_NAME, "name", getContentValues(object, values));
	}

	public static ContentValues getContentValues(Symbol object, ContentValues values) {
		values.clear();
		// Requires object.scope to be non-null; the value written is whatever scopeId holds at
		// call time, so the scope must be inserted first.
		values.put("scopeId", object.scope.scopeId);
		values.put("symbolName", object.name);
		values.put("symbolType", object.symbolType);
		// Without a type the key is absent after the clear, so the column gets NULL.
		if (object.type != null) {
			values.put("typeId", object.type.typeId);
		}
		values.put("startIndex", object.startIndex);
		values.put("endIndex", object.endIndex);
		values.put("declarationIndex", object.declarationIndex);
		values.put("visibility", object.visibility);

		return values;
	}

	public static String getInsertSQL(Symbol object) {
		String sql = "";
		sql += "insert into " + SYMBOLS_TABLE_NAME + "(";
		sql += "scopeId" + ", ";
		sql += "symbolName" + ", ";
		sql += "symbolType" + ", ";
		sql += "typeId" + ", ";
		sql += "visibility" + ", ";
		sql += "startIndex" + ", ";
		sql += "endIndex" + ", ";
		sql += "declarationIndex";
		sql += ")";
		sql += " values(";
		// A null scope throws NullPointerException here, as it does in getContentValues.
		sql += object.scope.scopeId + ", ";
		sql += ScopeDAO.sqlText(object.name) + ", ";
		sql += ScopeDAO.sqlText(object.symbolType) + ", ";
		// without a type, typeId is NULL, as getContentValues leaves it
		sql += (object.type != null ? String.valueOf(object.type.typeId) : "null") + ", ";
		sql += ScopeDAO.sqlText(object.visibility) + ", ";
		sql += object.startIndex + ", ";
		sql += object.endIndex + ", ";
		sql += object.declarationIndex;
		sql += ")";
		return sql;
	}

	public static String getCreateSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("");
		sql.append("create table " + SYMBOLS_TABLE_NAME + " ");
		sql.append("(");
		// Neither insert path writes symbolId, so SQLite fills it as the rowid.
		sql.append("symbolId integer primary key, ");
		sql.append("scopeId integer, ");
		sql.append("symbolName nvarchar(500), ");
		sql.append("symbolType nvarchar(500), ");
		sql.append("typeId integer, ");
		sql.append("visibility nvarchar(500), ");
		sql.append("startIndex integer, ");
		sql.append("endIndex integer, ");
		sql.append("declarationIndex integer ");
		sql.append(");");

		return sql.toString();
	}


}
