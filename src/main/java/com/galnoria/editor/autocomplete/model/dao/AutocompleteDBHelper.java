/*
 * Stores autocomplete scopes and symbols in a local SQLite database and answers position queries
 * against them. The constructor opens the database through the inner open helper, which creates
 * the tables, and then compiles the two delete statements that purgeDb runs. Query methods write
 * the caret or selection offsets into SQL templates by text replacement and run them through the
 * two static wrappers, which log failures and return null or do nothing. After an edit,
 * updateNodePositions shifts the stored offsets so later lookups line up with the new text. After
 * close, db is null and the guarded methods only log.
 */
package com.galnoria.editor.autocomplete.model.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.autocomplete.model.Symbol;

import java.util.ArrayList;

public class AutocompleteDBHelper {
	private static String TAG = "AutocompleteDBHelper";

	/**
	 * Not final: the two-argument constructor overwrites it, and the open helper reads it only
	 * when it is constructed.
	 */
	private  String DATABASE_NAME = "autocomplete.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate both tables, so every stored row is
	 * lost.
	 */
	private static final int DATABASE_VERSION = 2;

	private AutocompleteDBOpenHelper openHelper;
	private SQLiteDatabase db;
	/**
	 * Compiled once in init and run by purgeDb; close sets both to null, so purgeDb does nothing
	 * after close.
	 */
	private SQLiteStatement deleteSymbolsStatement;
	private SQLiteStatement deleteScopesStatement;
	
	public AutocompleteDBHelper(Context context)  {
		init(context);
	}
	public AutocompleteDBHelper(Context context, String dbName)  {
		// This must come before init, because init builds the open helper, and the helper reads
		// the name at that moment.
		this.DATABASE_NAME = dbName;
		init(context);
	}
	public void init(Context context) {
		openHelper = new AutocompleteDBOpenHelper(context);
		// On first use this runs onCreate, so the tables exist before the delete statements below
		// are compiled against them.
		db = openHelper.getWritableDatabase();
		deleteSymbolsStatement = db.compileStatement("delete from Symbols");
		deleteScopesStatement = db.compileStatement("delete from Scopes");
	}
	

	
	/**
	 * The statements are closed before the database they were compiled on, and the helper last;
	 * the fields are nulled so later guarded calls see a closed state.
	 */
	public void close() {
		deleteSymbolsStatement.close();
		deleteScopesStatement.close();
		deleteSymbolsStatement = null;
		deleteScopesStatement = null;
		
		db.close();
		db = null;
		
		openHelper.close();
		openHelper = null;
	}

	/**
	 * Example: inserting 3 characters at offset 500 (offsetLength 3) moves a method scope
	 * [615,672] to [618,675]. Its class scope [239,1436] becomes [239,1439]. Each update runs on
	 * its own, and a failing one is logged while the rest still run.
	 */
	public void updateNodePositions(int referenceIndex, int offsetLength) {
		updateScopePositions(referenceIndex,offsetLength);
		updateSymbolPositions(referenceIndex,offsetLength);
	}

	/**
	 * Rows are touched only if either edge is at or past the reference index. For a start index,
	 * the JavaScript scope name shifts only when the start is strictly greater. Other scopes keep
	 * a start of 0 and shift when the start is greater or equal. For an end index, JavaScript and
	 * PHP scopes shift when the end is greater or equal. Other scopes take offsetLength when the
	 * end is 0 and shift only when it is strictly greater. Example, reference 500, offset 3: a
	 * non-JS scope [500,500] becomes [503,500].
	 */
	private static final String updateScopePositionsSql = "update Scopes " +
			" set  startIndex = case when scopeName='com.galnoria.editor.languages.JavaScriptLanguageModel' " +
			" then case when startIndex>@referenceIndex then startIndex+@offsetLength ELSE startIndex END " +
			"else  case when startIndex=0 then (0)  " +
			"else case when startIndex>=@referenceIndex then startIndex+@offsetLength ELSE startIndex END  " +
			"end end, " +
			"endIndex =  case when scopeName='com.galnoria.editor.languages.JavaScriptLanguageModel' " +
			"OR scopeName='com.galnoria.editor.languages.PhpLanguageModel' " +
			// JS/PHP scopes: grow the end index if it's at or after the reference index
			"then  case when endIndex>=@referenceIndex then endIndex+(@offsetLength) ELSE endIndex END " +
			// other scopes: an end index of 0 takes the offset length
			" else  case when endIndex=0 then (@offsetLength)  " + 
			"else  case when endIndex>@referenceIndex then endIndex+(@offsetLength) ELSE endIndex END  " +
			"end  end " +
			" where  startIndex>=@referenceIndex or endIndex>=@referenceIndex";

	/**
	 *	Updates the location of the scopes in the database
	 * @param referenceIndex
	 * @param offsetLength
	 */
	public void updateScopePositions(int referenceIndex, int offsetLength) {
		// Placeholders become decimal text; column names such as startIndex are untouched because
		// the pattern needs the leading @, and a negative offset written as -3 subtracts.
		String tmpUpdateScopes = updateScopePositionsSql;
		tmpUpdateScopes = tmpUpdateScopes.replaceAll("@referenceIndex",String.valueOf(referenceIndex));
		tmpUpdateScopes = tmpUpdateScopes.replaceAll("@offsetLength",String.valueOf(offsetLength));
		// When the database is closed or null, nothing runs and nothing is logged here.
		if(db!=null && db.isOpen()) {
			safeDbExecSql(db,tmpUpdateScopes);
		}
	}
	
	
	/**
	 * endIndex moves here, and declarationIndex, which getSuggestions compares with the caret, in
	 * updateSymbolDeclarationsSql. startIndex keeps its old value.
	 */
	private static final String updateSymbolPositionsSql = "update Symbols " +
			" set  endIndex = endIndex+(@offsetLength) " +
			" where  endIndex>=@referenceIndex";
	/**
	 * Uses bound arguments in the order offset then reference, matching the two question marks.
	 * Example: reference 500, offset 3 moves declarationIndex 500 to 503 and leaves 499.
	 */
	private static final String updateSymbolDeclarationsSql = "update Symbols set declarationIndex = declarationIndex + ? where declarationIndex >= ?";
	/**
	 * updates the location of the symbols in the database
	 * @param referenceIndex
	 * @param offsetLength
	 */
	public void updateSymbolPositions(int referenceIndex, int offsetLength) {
		String tmpUpdateSymbols = updateSymbolPositionsSql;
		tmpUpdateSymbols = tmpUpdateSymbols.replaceAll("@referenceIndex",String.valueOf(referenceIndex));
		tmpUpdateSymbols = tmpUpdateSymbols.replaceAll("@offsetLength",String.valueOf(offsetLength));
		if(db!=null && db.isOpen()) {
			// endIndex shifts first, then declarationIndex; the endIndex test is greater-or-equal,
			// so a symbol ending exactly at the reference index moves.
			safeDbExecSql(db,tmpUpdateSymbols);
			// failures are logged and swallowed, as safeDbExecSql does
			try {
				db.execSQL(updateSymbolDeclarationsSql, new Object[] {offsetLength, referenceIndex});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both scope edges are compared strictly, so a caret exactly on a scope boundary gets none of
	 * that scope's symbols. A symbol counts only if it was declared strictly before the caret.
	 */
	private static final String getSuggestedSymbolsSql = "select Symbols.symbolId, Symbols.scopeId, Symbols.symbolName, Symbols.symbolType, Symbols.typeId, Symbols.endIndex, Symbols.visibility  " +
												"from Scopes inner join Symbols on Scopes.scopeId=Symbols.scopeId " +
												"where Symbols.declarationIndex<@index and (Scopes.startIndex<@index and Scopes.endIndex>@index)";

	/**
	 * The join keeps every scope around the caret, not just the innermost one. Example: caret 900
	 * in the sample data matches the package, class and onTextChanged scopes, so outer symbols are
	 * listed as well. The result is an empty list if the query could not run.
	 */
	public ArrayList<String> getSuggestions(int selectionStartIndex) {
		ArrayList<String> suggestions = new ArrayList<String>();
		String tmpStatement = getSuggestedSymbolsSql.replaceAll("@index",String.valueOf(selectionStartIndex));
		Cursor cursor = safeDbRawQuery(db,tmpStatement, new String[]{});
		if(cursor!=null) {
			// The column is looked up by name once, since the select lists columns explicitly and
			// their order is fixed.
			int nameColumnIndex = cursor.getColumnIndex("symbolName");
			while(cursor.moveToNext()) {
				suggestions.add(cursor.getString(nameColumnIndex));
			}
			cursor.close();
			return suggestions;
		}
		else {
			return suggestions;
		}
	}

	/**
	 * Overlap test: the selection begins before the scope ends and ends at or after its start.
	 * Example: selection [900,900] matches [876,967] and every scope around it.
	 */
	private static final String getScopesDisjointSql = "select *  " +
			"from Scopes " +
			"where (@beginIndex<Scopes.endIndex and @endIndex>=Scopes.startIndex)";
	/**
	 * Unlike getSuggestions, this returns null when the query could not run, and an empty list
	 * when nothing matches.
	 */
	public ArrayList<Scope> getScopesDisjoint(int selectionStartIndex, int selectionEndIndex) {
		ArrayList<Scope> scopes = new ArrayList<Scope>();
		String tmpStatement = getScopesDisjointSql;
		tmpStatement = tmpStatement.replaceAll("@beginIndex",String.valueOf(selectionStartIndex));
		tmpStatement = tmpStatement.replaceAll("@endIndex",String.valueOf(selectionEndIndex));
		Cursor cursor = safeDbRawQuery(db,tmpStatement, new String[]{});
		if(cursor!=null) {
			while(cursor.moveToNext()) {
				Scope currScope = ScopeDAO.loadFromCursor(cursor);
				scopes.add(currScope);
			}
			cursor.close();
			return scopes;
		}
		else {
			return null;
		}
	}

	/**
	 * A scope is kept only if it overlaps the selection with strict edges and has no scope nested
	 * strictly inside it that touches or contains the selection. The result is the innermost
	 * scopes. A nested scope must start later and end earlier, so one that shares an edge with the
	 * outer scope does not count as nested.
	 */
	private static final String getScopesSql = "select * from Scopes as S1 " +
												"where @beginIndex<S1.endIndex and @endIndex>S1.startIndex " +
												"and (select count(*) from Scopes as S2 " +
												"where S1.startIndex < S2.startIndex and S1.endIndex>S2.endIndex " +
												" and ((S2.startIndex between @beginIndex and @endIndex " +
												" \t\tOR S2.endIndex between @beginIndex and @endIndex ) " +
												"OR " +
												" (\t@beginIndex>=S2.startIndex AND @endIndex<S2.endIndex " +
												"  )))==0";

	/**
	 * Example with the sample data, selection [900,900]: the package, class and onTextChanged
	 * scopes are each dropped for a nested scope containing 900. Only the block [876,967] is
	 * returned.
	 */
	public ArrayList<Scope> getScopes(int selectionStartIndex, int selectionEndIndex) {
		ArrayList<Scope> scopes = new ArrayList<Scope>();
		String tmpStatement = getScopesSql;
		tmpStatement = tmpStatement.replaceAll("@beginIndex",String.valueOf(selectionStartIndex));
		tmpStatement = tmpStatement.replaceAll("@endIndex",String.valueOf(selectionEndIndex));
		Cursor cursor = safeDbRawQuery(db,tmpStatement, new String[]{});
		if(cursor!=null) {
			while(cursor.moveToNext()) {
				Scope currScope = ScopeDAO.loadFromCursor(cursor);
				scopes.add(currScope);
			}
			cursor.close();
			return scopes;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Edges are inclusive here. A scope is kept only if no scope strictly nested inside it also
	 * contains the index.
	 */
	private static final String getSingleScopesSql = "select * from Scopes as S1 " +
												"where @index between S1.startIndex and S1.endIndex " +
												"and (select count(*) from Scopes as S2 " +
												"where S1.startIndex < S2.startIndex and S1.endIndex>S2.endIndex " +
												" and @index between S2.startIndex and S2.endIndex )==0";

	/**
	 * Only the first row is used; with no ORDER BY, the row chosen when several qualify is
	 * whichever SQLite returns first. Example: index 900 in the sample data yields the block
	 * [876,967].
	 */
	public Scope getSingleScope(int selectionStartIndex) {
		String tmpStatement = getSingleScopesSql.replaceAll("@index",String.valueOf(selectionStartIndex));
		Cursor cursor = safeDbRawQuery(db,tmpStatement, new String[]{});
		if(cursor==null) {
			return null;
		}
		else {
			if(cursor.moveToNext()) {
				Scope currScope = ScopeDAO.loadFromCursor(cursor);
				cursor.close();
				return currScope;
			}
			else {
				cursor.close();
				return null;
			}
		
		}
	}

	/**
	 * returns a single scope where the select index is within its boundaries
	 * the method is different from getSingleScope because it doesn't check whether there are scopes nested within the
	 * one that is returned.
	 * @param selectionStartIndex
	 * @return
	 */
	private static final String getSingleScopeDisjointSql = "select * from Scopes as S1 " +
			"where @index between S1.startIndex and S1.endIndex";
	/**
	 * Any scope whose inclusive range holds the index can come first. Example: index 900 may
	 * return the package scope rather than the block.
	 */
	public Scope getSingleScopeDisjoint(int selectionStartIndex) {
		String tmpStatement = getSingleScopeDisjointSql.replaceAll("@index",String.valueOf(selectionStartIndex));
		Cursor cursor = safeDbRawQuery(db,tmpStatement, new String[]{});
		if(cursor==null) {
			return null;
		}
		else {
			if(cursor.moveToNext()) {
				Scope currScope = ScopeDAO.loadFromCursor(cursor);
				cursor.close();
				return currScope;
			}
			else {
				cursor.close();
				return null;
			}

		}
	}
	/**
	 * Symbols are deleted before scopes. A failure is printed and the remaining tables are left as
	 * they are.
	 */
	public void purgeDb() {
		try {
			if(deleteSymbolsStatement!=null) {
				deleteSymbolsStatement.execute();
			}
			if(deleteScopesStatement!=null) {
				deleteScopesStatement.execute();
			}			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null once close has run.
	 */
	public SQLiteDatabase getDb() {
		return this.db;
	}
	
	/**
	 * Clears the database and fills it with sample scopes and symbols.
	 */
	public void generateTestData() {
		// Clears the tables first, so the sample rows replace what was stored.
		purgeDb();
		// One Scope, one Symbol and one ContentValues object are reused for every row. Fields not
		// reassigned carry over from the previous insert.
		Symbol symbol = new Symbol();
		Scope scope = new Scope();
		
		ContentValues values = new ContentValues();
		// Reset to -1 before each insert; the row id returned by insert is then stored back, and
		// it is -1 if the insert failed.
		scope.scopeId = -1;
		scope.scopeType = "package";
		scope.scopeName = "com.galnoria.editor.autocomplete";
		scope.startIndex = 0;
		scope.endIndex = 1436;
		long scopeId = db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		scope.scopeId = scopeId;
		// Each following symbol refers to the scope object inserted just above it.
		symbol.scope = scope;
		symbol.name = "AutocompleteEngine";
		symbol.endIndex = 239;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));

		scope.scopeId = -1;
		scope.scopeType = "class";
		scope.scopeName = "AutocompleteEngine";
		scope.startIndex = 239;
		scope.endIndex = 1436;
		scopeId = db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		scope.scopeId = scopeId;
		symbol.scope = scope;
		symbol.name = "context";
		symbol.endIndex = 239;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "dbHelper";
		symbol.endIndex = 239;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "currNode";
		symbol.endIndex = 239;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "buffer";
		symbol.endIndex = 239;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "bufferReferenceIndex";
		symbol.endIndex = 239;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "lastInsertAt";
		symbol.endIndex = 239;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));

		// The constructor and prepareEngine scopes get no symbols.
		scope.scopeId = -1;
		scope.scopeType = "constructor";
		scope.scopeName = "AutocompleteEngine";
		scope.startIndex = 488;
		scope.endIndex = 571;
		scopeId = db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		scope.scopeId = scopeId;

		scope.scopeId = -1;
		scope.scopeType = "method";
		scope.scopeName = "prepareEngine";
		scope.startIndex = 615;
		scope.endIndex = 672;
		scopeId = db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		scope.scopeId = scopeId;

		scope.scopeId = -1;
		scope.scopeType = "method";
		scope.scopeName = "onTextChanged";
		scope.startIndex = 753;
		scope.endIndex = 970;
		scopeId = db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		scope.scopeId = scopeId;
		symbol.scope = scope;
		symbol.name = "s";
		symbol.endIndex = 753;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "start";
		symbol.endIndex = 753;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "before";
		symbol.endIndex = 753;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "count";
		symbol.endIndex = 753;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));

		// Block scopes sit inside onTextChanged [753,970]; their row ids are not read back because
		// no symbol refers to them.
		scope.scopeId = -1;
		scope.scopeType = "{}";
		scope.scopeName = "...";
		scope.startIndex = 808;
		scope.endIndex = 866;
		db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));

		scope.scopeId = -1;
		scope.scopeType = "{}";
		scope.scopeName = "...";
		scope.startIndex = 876;
		scope.endIndex = 967;
		db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		
		scope.scopeId = -1;
		scope.scopeType = "method";
		scope.scopeName = "onSelectionChanged";
		scope.startIndex = 1033;
		scope.endIndex = 1158;
		scopeId = db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		scope.scopeId = scopeId;
		symbol.scope = scope;
		symbol.name = "selStart";
		symbol.endIndex = 1033;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));
		symbol.scope = scope;
		symbol.name = "selEnd";
		symbol.endIndex = 1033;
		db.insert("Symbols", "name", SymbolDAO.getContentValues(symbol,values));

		scope.scopeId = -1;
		scope.scopeType = "{}";
		scope.scopeName = "...";
		scope.startIndex = 1062;
		scope.endIndex = 1155;
		db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		

		scope.scopeId = -1;
		scope.scopeType = "method";
		scope.scopeName = "updateNodeLocations";
		scope.startIndex = 1197;
		scope.endIndex = 1434;
		db.insert("Scopes", "scopeName", ScopeDAO.getContentValues(scope,values));
		

		
	}
	
	/**
	 * An inner class, so it reads the enclosing instance's DATABASE_NAME when constructed.
	 */
	public class AutocompleteDBOpenHelper extends SQLiteOpenHelper {
		public AutocompleteDBOpenHelper(Context context) {
			super(context, DATABASE_NAME , null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// create all tables in database
			db.execSQL(ScopeDAO.getCreateSQL());
			db.execSQL(SymbolDAO.getCreateSQL());
		}
		/**
		 * Ignores both version numbers and rebuilds the tables from scratch.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// delete old tables, create new ones
			db.execSQL("DROP TABLE IF EXISTS Scopes");
			db.execSQL("DROP TABLE IF EXISTS Symbols");
			onCreate(db);
		}
	}
	
	/**
	 * Returns null when the database is closed, is null or throws. Otherwise the caller owns the
	 * cursor and must close it. Every caller here passes an empty argument array because values
	 * are already written into the SQL text.
	 */
	public static Cursor safeDbRawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
		Cursor cursor = null;
		if(db != null && db.isOpen()) {
			try { cursor = db.rawQuery(sql, selectionArgs);
			} catch(Exception e) {
				Log.i(TAG, "safeDbRawQuery: db exception");
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "db closed or null");
		}

		return cursor;
	}
	
	/**
	 * A failure is logged and printed but not rethrown, so callers cannot tell whether the
	 * statement ran.
	 */
	public static void safeDbExecSql(SQLiteDatabase db, String sql) {
		if(db != null && db.isOpen()) {
			try { 
				db.execSQL(sql);
			} catch(Exception e) {
				Log.i(TAG, "safeDbExecSql: db exception");
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "safeDbExecSql: db closed or null");
		}
	}
	

}
