/*
 * Stores form-scoped variables in the local_variable table of the database reached through
 * GNATDbHelper's shared instance; update and delete find rows by form level and name. Each method
 * opens a transaction through GNATDbHelper.beginTransaction, marks it successful, ends it and
 * releases the database reference. createNestedVariable and insertOrReplace call
 * deleteHigherOrEqualFormLevel, getLocalVariable and update while their own transaction is still
 * open, and those open theirs in turn. getLocalVariable returns the deepest row for a name, and
 * getLinkedHashMapFromLocalVariables flattens all rows to one entry per name.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;

import java.util.LinkedHashMap;

public class LocalVariableManager {
	
	private GNATDbHelper gnatHelper;
	
	/**
	 * If getInstance throws, the exception is only printed and gnatHelper stays null for every
	 * later call.
	 */
	public LocalVariableManager(Context context) {
		try {
			gnatHelper = GNATDbHelper.getInstance();
		} catch (GNATDbHelper.GNATDbHelperException e) {
			e.printStackTrace();
		}
	}
	
	public long createNestedVariable(LocalVariable localVariable) {
		long result;
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "createNestedVariable");
		try {
			// It will delete all local variables greater or equals than regarding form level and with the same name
			deleteHigherOrEqualFormLevel(localVariable.getFormLevel(), localVariable.getName());
			
			// Example: rows named x at levels 1, 2 and 3 plus a new x at level 2 leave only level
			// 1 before this insert, which then adds level 2; a form level of 0 or below skips the
			// deletion entirely.
			ContentValues contentValues = new ContentValues();
		    contentValues.put("form_level", localVariable.getFormLevel());
		    contentValues.put("name", localVariable.getName());
		    if (localVariable.getValue() == null) {
		    	contentValues.putNull("value");
		    } else {
		    	contentValues.put("value", localVariable.getValue());
		    }
		    contentValues.put("is_nested", localVariable.isNested());
		    contentValues.put("parse_quote_allowed", localVariable.isParseQuoteAllowed());
		    
		    // insert returns the new row id, or -1 when SQLite rejects the row, and that value is
		    // what the caller receives.
		    result = database.insert("local_variable", null, contentValues);
		    
		    database.setTransactionSuccessful();
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; an exception
			// from the delete or insert rolls back and skips the return.
			database.endTransaction();
			database.releaseReference();
		}
		return result;
	}
	
	/*
	 * It will overwrite an existing nested variable with the same name when the new one
	 * is at the same or a deeper form level; otherwise it inserts or replaces a non-nested one
	 */
	public long insertOrReplace(LocalVariable localVariable) {
		// Holds the update's affected-row count in the nested branch and the replace's row id
		// otherwise.
		long result = 0;
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insertOrReplace");
		try {
			// getLocalVariable orders by form_level descending, so prevLV is the deepest row with
			// this name and the level test compares against that row.
			LocalVariable prevLV = getLocalVariable(localVariable.getName());
			if (prevLV != null && prevLV.isNested() && localVariable.getFormLevel() >= prevLV.getFormLevel()) {
				// The update keys on prevLV's own form level, so the existing row keeps its level;
				// a nested x at level 1 written from level 3 changes the level-1 row and adds
				// nothing at level 3.
				prevLV.setValue(localVariable.getValue());
				result = update(prevLV);
			} else {
				ContentValues contentValues = new ContentValues();
			    contentValues.put("form_level", localVariable.getFormLevel());
			    contentValues.put("name", localVariable.getName());
			    if (localVariable.getValue() == null) {
			    	contentValues.putNull("value");
			    } else {
			    	contentValues.put("value", localVariable.getValue());
			    }
			    // Rows written through this branch are stored as not nested, whatever the incoming
			    // flag says.
			    contentValues.put("is_nested", false);
			    contentValues.put("parse_quote_allowed", localVariable.isParseQuoteAllowed());
			    
			    // replace removes any row that conflicts with a uniqueness constraint on the
			    // table, inserts this one and returns its row id or -1.
			    result = database.replace("local_variable", null, contentValues);
			}
		    database.setTransactionSuccessful();
	    } finally {
	    	database.endTransaction();
	    }
		database.releaseReference();
		return result;
	}
	
	/**
	 * Removes rows matching both form level and name; a null argument returns 0 without opening
	 * the database.
	 */
	public int delete(LocalVariable localVariable) {
		int affected = 0;
		if (localVariable != null) {
			SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "delete");
			try {
				affected = database.delete(
						"local_variable", 
						"form_level = ? AND name = ?", 
						new String[] { ""+localVariable.getFormLevel(), localVariable.getName() });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			database.releaseReference();
		}
		return affected;
	}
	
	/**
	 * Drops every variable at a level strictly deeper than formLevel, whatever its name: for
	 * formLevel 2 the rows at 3 and 4 go and level 2 stays. A formLevel of 0 or less deletes
	 * nothing and returns 0.
	 */
	public int deleteHigherFormLevel(int formLevel) {
		int affected = 0;
		if (formLevel > 0) {
			SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "deleteHigherFormLevel");
			try {
				affected = database.delete("local_variable", "form_level > ?", new String[] { ""+formLevel });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			database.releaseReference();
		}
		return affected;
	}
	
	/**
	 * Unlike deleteHigherFormLevel, this keeps other names and includes the given level itself; it
	 * runs only for formLevel above 0.
	 */
	public int deleteHigherOrEqualFormLevel(int formLevel, String localVariableName) {
		int affected = 0;
		if (formLevel > 0) {
			SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "deleteHigherFormLevel");
			try {
				affected = database.delete("local_variable", "form_level >= ? AND name = ?", new String[] { ""+formLevel, localVariableName });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				database.releaseReference();
			}
		}
		return affected;
	}
	
	/**
	 * A null where clause makes delete remove every row of local_variable.
	 */
	public void cleanAllVariables() {
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "cleanAllVariables");
		try {
			database.delete("local_variable", null, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		database.releaseReference();
	}
	
	/**
	 * Only value and parse_quote_allowed change; form_level and name pick the row, and is_nested
	 * stays as stored.
	 */
	public int update(LocalVariable localVariable) {
		int affected = 0;
		if (localVariable != null) {
			SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "update");
			try {
				ContentValues contentValues = new ContentValues();
			    // An empty string is stored as NULL here, while the insert paths store it as
			    // given, so a value set to "" through update later reads back as null.
			    if (localVariable.getValue() == null || localVariable.getValue().equals("")) {
			    	contentValues.putNull("value");
			    } else {
			    	contentValues.put("value", localVariable.getValue());
			    }
			    
			    contentValues.put("parse_quote_allowed", localVariable.isParseQuoteAllowed());
			    
			    affected = database.update(
						"local_variable", 
						contentValues,
						"form_level = ? AND name = ?", 
						new String[] { ""+localVariable.getFormLevel(), localVariable.getName() });
			    database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			database.releaseReference();
		}
		return affected;
	}
	
	/**
	 * Returns the row for name with the highest form_level, or null when none exists.
	 */
	public LocalVariable getLocalVariable(String name) {
		LocalVariable lv = null;
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLocalVariable");
		try {
			Cursor c = database.rawQuery(
					"SELECT form_level, name, value, is_nested, parse_quote_allowed " +
			        "FROM local_variable " +
					"WHERE name = ? " +
					"ORDER BY form_level DESC", new String[] { name });
			
			if (c.moveToFirst()) {
				// Columns 3 and 4 map to true only when they hold exactly 1.
				lv = new LocalVariable(c.getInt(0), 
									c.getString(1),
									c.isNull(2) ? null : c.getString(2),
									c.getInt(3) == 1,
									c.getInt(4) == 1);
			}
			
			c.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		database.releaseReference();
		return lv;
	}
	
	public LinkedHashMap<String, LocalAndGlobalVariable> getLinkedHashMapFromLocalVariables() {
		LinkedHashMap<String, LocalAndGlobalVariable> linkedHashMap = new LinkedHashMap<String, LocalAndGlobalVariable>();
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLinkedHashMapFromLocalVariables");
		try {
			Cursor cursor = database.rawQuery(
					"SELECT name, value, parse_quote_allowed " +
					"FROM local_variable " +
					"ORDER BY name, form_level", null);
			if (cursor.moveToFirst()) {
				do {
					linkedHashMap.put(
							cursor.getString(0), 
							cursor.isNull(1) ? null : new LocalAndGlobalVariable(cursor.getString(1), cursor.getInt(2) == 1));
				} while(cursor.moveToNext());
			}
			cursor.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		database.releaseReference();
		return linkedHashMap;
	}
}
