/*
 * Maintains SQLite tables together with a data dictionary. The table_def table holds one row per
 * table (name, sync_token), and table_def_field holds one row per column in the order the columns
 * were added. Each public method takes a database from the shared GNATDbHelper instance, does its
 * work in a transaction opened by GNATDbHelper.beginTransaction, and releases its database
 * reference afterwards. createTable registers a table and builds it, dropTable removes both the
 * table and its dictionary rows, and the data methods first check the dictionary through
 * existTable.
 */
package com.zenlavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TableManager 
{
	/**
	 * Name of the INTEGER PRIMARY KEY column that createTable puts first in each table it builds;
	 * insertMassiveRows lists it first and updateRows matches rows by it.
	 */
	public static final String ROW_ID = "rowid";
	
	/**
	 * Sync action names; nothing inside this class reads them.
	 */
	public static final String SYNC_ACTION_FULL_UPDATE = "full_update"; 
	public static final String SYNC_ACTION_DROP = "drop";
	public static final String SYNC_ACTION_CREATE = "create";
	public static final String SYNC_ACTION_UPDATE_DATA = "update_data";  
	
	private GNATDbHelper gnatHelper;
	private final Context context;
	
	public TableManager(Context context)
	{
		this.context = context;
				
		try 
		{
			// If this throws, the exception is only printed and gnatHelper is left unset.
			gnatHelper = GNATDbHelper.getInstance();
		} 
		catch (GNATDbHelper.GNATDbHelperException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void dropTable(String name)
	{
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		
		// The handle returned here is used from now on, up to endTransaction and releaseReference.
		db = GNATDbHelper.beginTransaction(db, "dropTable");
		
		try
		{			
			Cursor cur = db.rawQuery("SELECT id FROM table_def WHERE name = ?", new String[] { name });
			
			// Nothing is dropped unless the name is registered in table_def; an unknown name just
			// commits an empty transaction.
			if (cur.moveToFirst())
			{
				// Elimina la tabla de la base de datos
				db.execSQL("DROP TABLE IF EXISTS " + name);
				
				// Borra el registro de la tabla del diccionario de datos
				db.delete("table_def", "id = ?", new String[] { "" + cur.getInt(0) });
				
				// Borra el registro de los campos de la tabla del diccionario de datos
				db.delete("table_def_field", "table_def_id = ?", new String[] { "" + cur.getInt(0) });
			}
			
			cur.close();
			
			db.setTransactionSuccessful();
		}
		finally 
		{
			db.endTransaction();	
		}
		
		db.releaseReference();
	}
	
	public void createTable(TableDef table)
	{
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		
		db = GNATDbHelper.beginTransaction(db, "createTable");
		
		try
		{
			// Inserta la información de la tabla en el diccionario de datos
			ContentValues values = new ContentValues();
			
			values.put("name", table.getName());
			
			if (table.getSyncToken() != null)
				values.put("sync_token", table.getSyncToken());
			else
				values.putNull("sync_token");			
			
			// The generated id links each table_def_field row of this table back to its table_def
			// row.
			long table_def_id = db.insert("table_def", null, values);
			
			// Ahora se crea la tabla de acuerdo a sus campos
			ArrayList<TableDefField> fields = table.getFields();
			
			// With no fields, only the table_def row is written and no SQL table is created.
			if (fields.size() > 0)
			{
				StringBuilder query = new StringBuilder();
				
				// Example: fields name (text) and age (integer) in table people give CREATE TABLE
				// people(rowid INTEGER PRIMARY KEY, name TEXT, age INTEGER);
				query.append("CREATE TABLE ");
				query.append(table.getName());
				query.append("(");
				
				query.append(TableManager.ROW_ID + " INTEGER PRIMARY KEY");
				
				for (int i = 0; i < fields.size(); i++)
				{
					TableDefField field = fields.get(i);
					
					query.append(", ");
					
					// integer and timestamp map to INTEGER and real maps to REAL; any other type
					// stays TEXT. For example, a field typed date is stored as TEXT, while the
					// dictionary keeps 'date'.
					String field_type = "TEXT";
					
					if (field.getFieldType().equals("integer") || field.getFieldType().equals("timestamp"))
					{
						field_type = "INTEGER";
					}
					else if (field.getFieldType().equals("real"))
					{
						field_type = "REAL";
					}
					
					query.append(field.getFieldName());
					query.append(" ");
					query.append(field_type);
					
					// Guarda la información de este campo en el diccionario de datos.
					values = new ContentValues();
					values.put("table_def_id", table_def_id);
					values.put("field_name", field.getFieldName());
					values.put("field_type", field.getFieldType());
					
					db.insert("table_def_field", null, values);					
				}
				
				query.append(");");

				db.execSQL(query.toString());
			}
		
			db.setTransactionSuccessful();
		}
		finally 
		{
			db.endTransaction();	
		}
				
		db.releaseReference();
	}
	
	public void createIndex(String tableName, TableIndex index)
	{
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		
		db = GNATDbHelper.beginTransaction(db, "createIndex");
		
		try
		{					
			ArrayList<String> columns = index.getColumns();
			
			// An index with no columns is skipped, but the transaction still commits.
			if (columns.size() > 0)
			{
				StringBuilder query = new StringBuilder();
				
				query.append("CREATE INDEX ");
				query.append(index.getName());
				query.append(" ON ");
				query.append(tableName);
				query.append("(");
				
				for (int i = 0; i < columns.size(); i++)
				{
					// Columns a and b on table t give CREATE INDEX name ON t(a, b);
					if (i > 0)
						query.append(", ");
					
					query.append(columns.get(i));
				}
				
				query.append(");");

				db.execSQL(query.toString());
			}
		
			db.setTransactionSuccessful();
		}
		finally 
		{
			db.endTransaction();	
		}
				
		db.releaseReference();
	}
	
	public void insertMassiveRows(String tableName, String rows)
	{
		if (existTable(tableName))
		{		
			// rows must already be SQL value tuples, such as (1,'x'),(2,'y'), in the column order
			// built below; an empty string inserts nothing.
			if (rows.length() > 0)
			{
				StringBuilder query = new StringBuilder();
				
				query.append("INSERT OR REPLACE INTO ");
				query.append(tableName);
		
				SQLiteDatabase db = gnatHelper.getWritableDatabase();
				
				db = GNATDbHelper.beginTransaction(db, "insertMassiveRows");
				
				try
				{			
					// Obtiene los campos de la tabla, desde el diccionario de datos
					Cursor cur = db.rawQuery("SELECT field_name FROM table_def_field WHERE table_def_id = (SELECT id FROM table_def WHERE name = ?) ORDER BY id", new String[] { tableName });
					
					query.append("(");
					
					if (cur.moveToFirst())
					{
						// rowid comes first, so each tuple starts with its row id, and OR REPLACE
						// overwrites a row with the same id. For example, fields name and age give
						// INSERT OR REPLACE INTO t(rowid,name,age) VALUES ...
						query.append(TableManager.ROW_ID);
					
						do
						{
							query.append(",");
							query.append(cur.getString(0));
						}
						while(cur.moveToNext());
					}
					
					cur.close();
					
					query.append(")");
					
					query.append(" VALUES ");
					query.append(rows);
					query.append(";");
					
					db.execSQL(query.toString());
					
					db.setTransactionSuccessful();
				}
				catch (Exception e) 
				{
					// The error is reported through RemoteLog and rethrown unchecked; the finally
					// block still ends the transaction and releases the reference.
					RemoteLog.error(context, e);
					throw new RuntimeException(e);
				}
				finally 
				{
					db.endTransaction();	
					db.releaseReference();
				}
			}
		}
		else
			RemoteLog.error(context, "insertMassiveRows(): No se pudo insertar registros en la tabla (" + tableName + ") por que no existe"); 
	}
	
	public void deleteRows(String tableName, ArrayList<Long> rows)
	{		
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		
		db = GNATDbHelper.beginTransaction(db, "deleteRows");
		
		try
		{					
			// An unregistered table or an empty id list commits with no change.
			if (existTable(tableName) && rows.size() > 0)
			{
				StringBuilder query = new StringBuilder();
				
				query.append("DELETE FROM ");
				query.append(tableName);
				query.append(" WHERE rowid IN (");
				
				for (int i = 0; i < rows.size(); i++)
				{
					if (i > 0)
						query.append(", ");
					
					// The ids are appended as numbers, so [3, 7] gives DELETE FROM t WHERE rowid
					// IN (3, 7).
					query.append(rows.get(i));
				}
				
				query.append(")");

				db.execSQL(query.toString());
			}
		
			db.setTransactionSuccessful();
		}
		finally 
		{
			db.endTransaction();	
		}
				
		db.releaseReference();
	}
	
	public void updateRows(String tableName, ArrayList<Long> rows, LinkedHashMap<Long, ContentValues> updates)
	{		
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		
		db = GNATDbHelper.beginTransaction(db, "updateRows");
		
		try
		{					
			if (existTable(tableName) && rows.size() > 0)
			{
				// Each id in rows selects its ContentValues from updates by key, so rows decides
				// which entries are applied and in what order.
				for (int i = 0; i < rows.size(); i++)
				{					
					// update(String table, ContentValues values, String whereClause, String[] whereArgs)
					db.update(tableName, updates.get(rows.get(i)), TableManager.ROW_ID + " = ?", new String[] { "" + rows.get(i) });
				}
			}
		
			db.setTransactionSuccessful();
		}
		finally 
		{
			db.endTransaction();	
		}
				
		db.releaseReference();
	}
	
	public void truncateTable(String tableName)
	{
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		
		db = GNATDbHelper.beginTransaction(db, "truncateTable");
		
		try
		{
			// The transaction is marked successful only when the table is registered; otherwise
			// endTransaction ends it without committing.
			if (existTable(tableName))
			{
				db.execSQL("DELETE FROM " + tableName);
				db.setTransactionSuccessful();
			}
		}
		finally 
		{
			db.endTransaction();	
		}
		
		db.releaseReference();
	}
	
	public String getMinSyncToken()
	{
		// This string is returned only when db is null; otherwise the query result replaces it.
		String sync_token = "null";
		
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		
		if (db != null)
		{
			// MIN skips NULL tokens and returns the smallest stored sync_token under SQLite
			// ordering; on an empty table the single row holds SQL NULL.
			Cursor cur = db.rawQuery("SELECT MIN(sync_token) FROM table_def", null);
			
			if (cur.moveToFirst())
			{
				sync_token = cur.getString(0);
			}
			
			cur.close();
			
		}
		
		db.releaseReference();
		
		return sync_token;
	}
	
	private boolean existTable(String tableName)
	{
		boolean exist = false;
		
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		
		GNATDbHelper.beginTransaction(db, "existTable");
		
		Cursor cur = null;
		
		try
		{			
			cur = db.rawQuery("SELECT 1 FROM table_def WHERE name = ?", new String[] { tableName });
						
			// True means a table_def row with this name exists; the SQL table itself is not
			// checked.
			exist = cur.moveToFirst();
			
			db.setTransactionSuccessful();
		}
		catch (Exception e) 
		{
			// If the query fails, the error is printed and the method returns false.
			e.printStackTrace();
		}
		finally 
		{
			if (cur != null && !cur.isClosed())
				cur.close();
			
			db.endTransaction();	
		}
		
		db.releaseReference();
		
		return exist;
	}
}
