/*
 * Reads and writes the device-level settings kept in the terminal table: sync timestamps, token,
 * message counter, last message and the token table definition state. Each method starts its own
 * transaction through GNATDbHelper.beginTransaction, runs a query or update on the terminal table,
 * and ends the transaction in a finally block before releasing the database reference. The only
 * state shared between calls is the GNATDbHelper instance. Updates carry no WHERE clause, so every
 * setter writes its column on all rows of the table.
 */
package com.zenlavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONObject;

public class TerminalHelper {

 /**
  * Stays null if getInstance throws, because the constructor only prints the exception.
  */
 private GNATDbHelper gnatHelper;

 public TerminalHelper(Context context) {
  try {
   gnatHelper = GNATDbHelper.getInstance();
  } catch (GNATDbHelper.GNATDbHelperException exception) {
   exception.printStackTrace();
  }
 }

 /**
  * Returns last_sync of the first returned row as a Calendar, or null when the table is empty or
  * the stored text is an empty string.
  */
 public Calendar getLastSync() {
  Calendar lastSync;
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLastSync");
  try {
   lastSync = null;
   Cursor cursor = db.rawQuery("SELECT last_sync FROM terminal", null);

   // The break ends the loop after one pass, so only the first row is read.
   while (cursor.moveToFirst()) {
     if (!cursor.getString(0).equals("")) {
      lastSync = GNATUtils.stringDateTimeToCalendar(cursor.getString(0));
     }
    break;
   }
   cursor.close();
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }

  return lastSync;
 }

 /**
  * Works like getLastSync for last_sync_high_speed_network: null for no row or an empty string,
  * otherwise the parsed date and time.
  */
 public Calendar getLastSyncHighSpeedNetwork() {
  Calendar lastSyncHighSpeedNetwork;
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLastSyncHighSpeedNetwork");
  try {
   lastSyncHighSpeedNetwork = null;
   Cursor cursor = db.rawQuery("SELECT last_sync_high_speed_network FROM terminal", null);

   while (cursor.moveToFirst()) {
     if (!cursor.getString(0).equals("")) {
      lastSyncHighSpeedNetwork = GNATUtils.stringDateTimeToCalendar(cursor.getString(0));
     }
    break;
   }
   cursor.close();
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }

  return lastSyncHighSpeedNetwork;
 }

 /**
  * With no row this returns the four-character text "null", not a Java null.
  */
 public String getToken() {
  String token;
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getToken");
  try {
   Cursor cursor = db.rawQuery("SELECT token FROM terminal", null);

   if (cursor.moveToFirst()) {
    token = cursor.getString(0);
   } else {
    token = "null";
   }
   cursor.close();
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
  }
  db.releaseReference();

  return token;
 }

 /**
  * Uses the writable database so the read and the update below happen in one transaction. For
  * example, a stored 7 returns 7 and writes 8. With an empty table nothing is written and 0 is
  * returned.
  */
 public int getMessageId() {
  int messageId = 0;
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "getMessageId");
  try {
   Cursor cursor = db.rawQuery("SELECT message_id FROM terminal", null);

   if (cursor.moveToFirst()) {
    messageId = cursor.getInt(0);

    // Returns the current id and stores the next one
    ContentValues values = new ContentValues();
    values.put("message_id", messageId + 1);

    db.update("terminal", values, null, null);
   }
   cursor.close();
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }

  return messageId;
 }

 public String getLastMessage() {
  String lastMessage = null;
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLastMessage");
  try {
   Cursor cursor = db.rawQuery("SELECT last_message FROM terminal LIMIT 1", null);
   // The raw cursor goes through the application's cursor helper before any row is read; the cast
   // expects rawQuery to return an SQLiteCursor.
   cursor = OsmandApplication.CursorWindowFixer.fixApiLevel28((SQLiteCursor) cursor);

   // Null for an empty table or an SQL NULL column, which is what setLastMessage(null) stores.
   if (cursor.moveToFirst() && !cursor.isNull(0)) {
    lastMessage = cursor.getString(0);
   }
   cursor.close();
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }

  return lastMessage;
 }

 public void setLastMessage(JSONObject value) {
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "setLastMessage");
  try {
   ContentValues values = new ContentValues();
   if (value == null) {
    values.putNull("last_message");
   } else {
    values.put("last_message", value.toString());
   }
   db.update("terminal", values, null, null);
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }
 }

 /**
  * With no row this returns the text "0".
  */
 public String getTokenTableDef() {
  String tokenTableDef;
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTokenTableDef");
  try {
   Cursor cursor = db.rawQuery("SELECT token_table_def FROM terminal", null);

   if (cursor.moveToFirst()) {
    tokenTableDef = cursor.getString(0);
   } else {
    tokenTableDef = "0";
   }
   cursor.close();
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
  }
  db.releaseReference();

  return tokenTableDef;
 }

 public void setTokenTableDef(String value) {
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "setTokenTableDef");
  try {
   ContentValues values = new ContentValues();
   values.put("token_table_def", value);
   db.update("terminal", values, null, null);
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }
 }

 public String getHasMoreTokenTableDef() {
  String hasMoreTokenTableDef;
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getHasMoreTokenTableDef");
  try {
   hasMoreTokenTableDef = null;
   Cursor cursor = db.rawQuery("SELECT has_more_token_table_def FROM terminal", null);

   if (cursor.moveToFirst()) {
    hasMoreTokenTableDef = cursor.getString(0);
   }
   cursor.close();
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
  }
  db.releaseReference();

  return hasMoreTokenTableDef;
 }

 /**
  * The texts "0" and "null" are stored as SQL NULL, so getHasMoreTokenTableDef returns null for
  * them; any other text, such as "25", is stored unchanged. value must not be null, since equals
  * is called on it.
  */
 public void setHasMoreTokenTableDef(String value) {
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "setHasMoreTokenTableDef");
  try {
   ContentValues values = new ContentValues();
   if (value.equals("0") || value.equals("null")) {
    values.putNull("has_more_token_table_def");
   } else {
    values.put("has_more_token_table_def", value);
   }
   db.update("terminal", values, null, null);
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }
 }

 public Calendar getLastSyncTableDef() {
  Calendar lastSyncTableDef;
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getLastSyncTableDef");
  try {
   lastSyncTableDef = null;
   Cursor cursor = db.rawQuery("SELECT last_sync_table_def FROM terminal", null);

   // isNull is checked first so the equals call never runs on a null string; the result is null
   // for no row, SQL NULL or an empty string.
   if (cursor.moveToFirst() && !cursor.isNull(0)) {
    if (!cursor.getString(0).equals("")) {
    lastSyncTableDef = GNATUtils.stringDateTimeToCalendar(cursor.getString(0));
    }
   }
   cursor.close();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }

  return lastSyncTableDef;
 }

 /**
  * A null value stores SQL NULL; otherwise the Calendar is written through
  * GNATUtils.calendarDateTimeToString, the text form getLastSyncTableDef parses back.
  */
 public void setLastSyncTableDef(Calendar value) {
  SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "setLastSyncTableDef");
  try {
   ContentValues values = new ContentValues();
   if (value == null) {
    values.putNull("last_sync_table_def");
   } else {
    values.put("last_sync_table_def", GNATUtils.calendarDateTimeToString(value));
   }
   db.update("terminal", values, null, null);
   db.setTransactionSuccessful();
  } finally {
   db.endTransaction();
   db.releaseReference();
  }
 }
}
