/*
 * Manages a separate SQLite database, temp_gnat, holding temporary forms, their field values and
 * small pictures. initInstance creates the single helper and getInstance returns it, throwing
 * until initialization has happened. Every database handed out by the getters carries an extra
 * reference that the caller must release. onCreate builds the three tables in one transaction, and
 * an upgrade from below version 2 wipes them through cleanTables, which can also be called
 * directly.
 */
package com.zenlavan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class GNATTempDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old version on the next
     * open.
     */
    private static final int DATABASE_VERSION = 2;
    private static GNATTempDbHelper localInstance;
    private final Context context;

    public static final String DATABASE_PATH = Environment.getDataDirectory().getAbsolutePath() + "//data//com.zenlavan.gnatmobile4//databases//";
    public static final String DATABASE_NAME = "temp_gnat";

    private GNATTempDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot both create a helper; later calls keep the first context.
     */
    public synchronized static void initInstance(Context context) {
        if (localInstance == null) {
            localInstance = new GNATTempDbHelper(context);
        }
    }
    /**
     * Not synchronized and never creates the helper; callers must run initInstance first.
     */
    public static GNATTempDbHelper getInstance() throws GNATTempDbHelperException {
        if (localInstance == null) {
            throw new GNATTempDbHelperException("The instance is null");
        }
        return localInstance;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The extra acquireReference keeps the database open until the caller calls
        // releaseReference, so each call must be balanced by one release, as cleanTables does.
        SQLiteDatabase db = super.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * The operation name is not used; it only starts a transaction and returns the same database,
     * so callers end it themselves in a finally block.
     */
    public static SQLiteDatabase beginTransaction(SQLiteDatabase db, String operation){
        db.beginTransaction();
        return db;
    }
    //Began region for temporal storage table names and fields.
    public static final String FORM_TABLE_NAME = "form";
    public static final String FORM_COL_ROW_ID = "rowid";
    public static final String FORM_COL_ID = "id";
    public static final String FORM_COL_FORM_DEF_ID= "form_def_id";
    public static final String FORM_COL_OWNER_FORM_ID= "owner_form_id";
    public static final String FORM_COL_HAS_BEEN_VALIDATED= "has_been_validated";
    public static final String FORM_COL_EDIT_TRY_COUNT = "edit_try_count";

    public static final String FORM_DATA_TABLE_NAME = "form_data";
    public static final String FORM_DATA_COL_FORM_ID = "form_id";
    public static final String FORM_DATA_COL_FORM_DEF_FIELD_ID = "form_def_field_id";
    public static final String FORM_DATA_COL_VALUE = "value";
    public static final String FORM_DATA_COL_LAST_UPDATE = "last_update";
    public static final String FORM_DATA_COL_REGEX_VALIDATOR = "regex_validator";
    public static final String FORM_DATA_COL_HINT = "hint";
    public static final String FORM_DATA_COL_EDIT_TRY_COUNT = "edit_try_count";

    public static final String FORM_DATA_SMALL_PICTURE_TABLE_NAME = "form_data_small_picture";
    public static final String FORM_DATA_SMALL_PICTURE_COL_FORM_DATA_ID = "form_data_id";
    public static final String FORM_DATA_SMALL_PICTURE_COL_VALUE = "value";
    public static final String FORM_DATA_SMALL_PICTURE_COL_EDIT_TRY_COUNT = "edit_try_count";

    //End region for temporal storage table names and fields.

    //CREATE TABLE STATEMENTS.
    //form table
    private static final String FORM_TABLE_CREATE = "CREATE TABLE " + FORM_TABLE_NAME + "(" +
            FORM_COL_ROW_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
            FORM_COL_ID + " INTEGER NOT NULL, "+
            FORM_COL_FORM_DEF_ID +" INTEGER NOT NULL, "+
            FORM_COL_OWNER_FORM_ID +" INTEGER REFERENCES " + FORM_TABLE_NAME +
            " ON DELETE CASCADE, " +
            FORM_COL_HAS_BEEN_VALIDATED +" INTEGER, " +
            FORM_COL_EDIT_TRY_COUNT +" INTEGER )";

    //form_data_table
    private static final String FORM_DATA_TABLE_CREATE = "CREATE TABLE " + FORM_DATA_TABLE_NAME + "(" +
            FORM_DATA_COL_FORM_ID + " INTEGER NOT NULL REFERENCES " + FORM_TABLE_NAME +" ON DELETE CASCADE, " +
            FORM_DATA_COL_FORM_DEF_FIELD_ID + " INTEGER NOT NULL, " +
            FORM_DATA_COL_VALUE + " TEXT, " +
            FORM_DATA_COL_LAST_UPDATE + " TEXT, " +
            FORM_DATA_COL_REGEX_VALIDATOR + " TEXT, " +
            FORM_DATA_COL_HINT + " TEXT, " +
            FORM_DATA_COL_EDIT_TRY_COUNT +" INTEGER )";
    //form_data_small_picture table
    private static final String FORM_DATA_SMALL_PICTURE_TABLE_CREATE = "CREATE TABLE " + FORM_DATA_SMALL_PICTURE_TABLE_NAME + "(" +
            FORM_DATA_SMALL_PICTURE_COL_FORM_DATA_ID + " INTEGER NOT NULL " +
            "PRIMARY KEY, " +
            FORM_DATA_SMALL_PICTURE_COL_VALUE + " TEXT, " +
            FORM_DATA_SMALL_PICTURE_COL_EDIT_TRY_COUNT +" INTEGER )";
    //DROP TABLE STATEMENTS
    private static final String FORM_TABLE_DROP = "DROP TABLE IF EXISTS " + FORM_TABLE_NAME;
    private static final String FORM_DATA_TABLE_DROP = "DROP TABLE IF EXISTS " + FORM_DATA_TABLE_NAME;
    private static final String FORM_DATA_SMALL_PICTURE_TABLE_DROP = "DROP TABLE IF EXISTS " + FORM_DATA_SMALL_PICTURE_TABLE_NAME;

    @Override
    public void onCreate(SQLiteDatabase gnatTempDatabase) {
        // If any CREATE fails the exception is only logged and the transaction is never marked
        // successful, so none of the three tables is kept.
        gnatTempDatabase = GNATTempDbHelper.beginTransaction(gnatTempDatabase, "onCreate");
        try {
            gnatTempDatabase.execSQL(FORM_TABLE_CREATE);
            gnatTempDatabase.execSQL(FORM_DATA_TABLE_CREATE);
            gnatTempDatabase.execSQL(FORM_DATA_SMALL_PICTURE_TABLE_CREATE);
            gnatTempDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            gnatTempDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase gnatTempDatabase, int oldVersion, int newVersion) {
        gnatTempDatabase = GNATTempDbHelper.beginTransaction(gnatTempDatabase, "onUpgrade");
        try {
            // Going from version 1 to 2 wipes and recreates every table; from 2 upward this does
            // nothing.
            updateTablesOldVersion(gnatTempDatabase, oldVersion);
            gnatTempDatabase.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            gnatTempDatabase.endTransaction();
        }
    }

    private void updateTablesOldVersion(SQLiteDatabase gnatTempDatabase, int oldVersion) {
        if (oldVersion < 2) {
            // Passes the upgrade's database, so cleanTables neither opens nor releases one.
            cleanTables(gnatTempDatabase);
        }
    }


    /**
     * This method erase all data from temporal database tables.
     */
    public void cleanTables(SQLiteDatabase gnatTempDatabase) {
        // A null argument means the method opens its own database, whose extra reference is
        // released in finally; a database passed in stays the caller's.
        boolean ownsReference = gnatTempDatabase == null;
        if (ownsReference) {
            gnatTempDatabase = getWritableDatabase();
        }
        gnatTempDatabase = GNATTempDbHelper.beginTransaction(gnatTempDatabase, "cleanTables");
        try{
            // Each table is dropped and recreated in turn inside one transaction, so all rows are
            // lost, while a failure rolls every statement back and propagates. form_data and
            // owner_form_id reference form's primary key, rowid, with ON DELETE CASCADE, which
            // SQLite applies only when foreign keys are enabled on the connection.
            gnatTempDatabase.execSQL(FORM_TABLE_DROP);
            gnatTempDatabase.execSQL(FORM_TABLE_CREATE);
            gnatTempDatabase.execSQL(FORM_DATA_TABLE_DROP);
            gnatTempDatabase.execSQL(FORM_DATA_TABLE_CREATE);
            gnatTempDatabase.execSQL(FORM_DATA_SMALL_PICTURE_TABLE_DROP);
            gnatTempDatabase.execSQL(FORM_DATA_SMALL_PICTURE_TABLE_CREATE);
            gnatTempDatabase.setTransactionSuccessful();
        }finally {
            gnatTempDatabase.endTransaction();
            if (ownsReference) {
                gnatTempDatabase.releaseReference();
            }
        }
    }

    /**
     * Checked exception thrown by getInstance before initInstance has run.
     */
    public static class GNATTempDbHelperException extends Exception {
        public GNATTempDbHelperException(String message) {
            super(message);
        }
    }
}
