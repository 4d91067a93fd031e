/*
 * Owns the app's local SQLite database through one process-wide helper: initInstance creates it
 * and getInstance hands it out. Every table is defined here as name, column and DDL string
 * constants. onCreate builds the full schema with its seed rows when the file is new, and
 * onUpgrade runs a chain of version-gated steps up to version 120. Seed helpers register some
 * tables and their columns in table_def and table_def_field, add a built-in crew form, and insert
 * the single terminal and current_shift rows. Each write method opens a transaction through
 * beginTransaction, so when called from onCreate, onUpgrade or cleanTables it nests inside the
 * caller's transaction and commits or rolls back with it. cleanTables empties data tables (and, on
 * a token reset, downloaded definitions too) and then rewrites the terminal row through
 * updateTerminal.
 */
package com.zenlavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.util.Algorithms;

/**
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file on the first
 * getWritableDatabase or getReadableDatabase call. It runs onCreate when the file is new and
 * onUpgrade when the stored version is lower. Only one instance is ever built, so all callers
 * share its cached connection.
 */
public class GNATDbHelper extends SQLiteOpenHelper {

    /**
     * Must move in step with updateTablesOldVersion. Raising it needs a new "oldVersion < N" step,
     * and the CREATE strings must describe the shape that the full upgrade chain produces, because
     * a fresh install skips every upgrade step.
     */
    private static final int DATABASE_VERSION = 120;

    /**
     * Passed to the base helper as the database file name inside the app's private database
     * directory.
     */
    public static final String DATABASE_NAME = "gnat";

    //<editor-fold desc="Table pending_message">

    public static final String PENDING_MESSAGE_TABLE_NAME = "pending_message";

    /**
     * Shared column names for the pending_message queue. The big variant below reuses the same
     * names, so code can build rows for either table with the same keys.
     */
    public static final String PENDING_MESSAGE_COL_ID = "id";
    public static final String PENDING_MESSAGE_COL_MESSAGE = "message";

    /**
     * AUTOINCREMENT makes SQLite hand out strictly increasing ids that are never reused, even
     * after rows are deleted. Ordering by id therefore follows insertion order.
     */
    private static final String PENDING_MESSAGE_TABLE_CREATE =
            "CREATE TABLE " + PENDING_MESSAGE_TABLE_NAME + "(" +
                    PENDING_MESSAGE_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    PENDING_MESSAGE_COL_MESSAGE + " TEXT " +
                    ")";

    /**
     * IF EXISTS lets cleanTables drop the table even on a file where it was never created, without
     * raising an error inside the surrounding transaction.
     */
    private static final String PENDING_MESSAGE_TABLE_DROP =
            "DROP TABLE IF EXISTS " + PENDING_MESSAGE_TABLE_NAME;

    //</editor-fold desc="Table: pending_message">

    //<editor-fold desc="Table pending_message_big">

    public static final String PENDING_MESSAGE_BIG_TABLE_NAME = "pending_message_big";

    /**
     * Same column names as the plain pending_message table. The two tables differ only by name, so
     * one row layout serves both.
     */
    public static final String PENDING_MESSAGE_BIG_COL_ID = "id";
    public static final String PENDING_MESSAGE_BIG_COL_MESSAGE = "message";

    /**
     * Same shape as PENDING_MESSAGE_TABLE_CREATE. It is created by onCreate, by the version-72
     * upgrade step, and by cleanTables when no password is set.
     */
    private static final String PENDING_MESSAGE_BIG_TABLE_CREATE =
            "CREATE TABLE " + PENDING_MESSAGE_BIG_TABLE_NAME + "(" +
                    PENDING_MESSAGE_BIG_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    PENDING_MESSAGE_BIG_COL_MESSAGE + " TEXT " +
                    ")";

    /**
     * Dropped and recreated together with pending_message in cleanTables when the stored password
     * is empty.
     */
    private static final String PENDING_MESSAGE_BIG_TABLE_DROP =
            "DROP TABLE IF EXISTS " + PENDING_MESSAGE_BIG_TABLE_NAME;

    //</editor-fold desc="Table pending_message_big">

    //<editor-fold desc="Table terminal">

    public static final String TERMINAL_TABLE_NAME = "terminal";

    /**
     * Columns of the single terminal row. The sync timestamps are stored as text formatted by
     * GNATUtils.calendarDateTimeToString. The tokens and message id are integers that onCreate and
     * updateTerminal reset.
     */
    public static final String TERMINAL_COL_LAST_SYNC = "last_sync";
    /**
     * Second sync timestamp. onCreate and both branches of updateTerminal always set it to the
     * same "now" as last_sync.
     */
    public static final String TERMINAL_COL_LAST_SYNC_HIGH_SPEED_NETWORK = "last_sync_high_speed_network";
    public static final String TERMINAL_COL_TOKEN = "token";
    /**
     * Nulled by both branches of updateTerminal, so any cleanTables call forgets it.
     */
    public static final String TERMINAL_COL_PENDING_ACTIVITY_SYNC_TOKEN = "pending_activity_sync_token";
    /**
     * Set to 0 at creation and on a token reset. A reset without a token change keeps its value.
     */
    public static final String TERMINAL_COL_MESSAGE_ID = "message_id";
    public static final String TERMINAL_COL_LAST_MESSAGE = "last_message";
    /**
     * Set to 0 at creation and on a token reset. The plain reset branch of updateTerminal leaves
     * it alone.
     */
    public static final String TERMINAL_COL_TOKEN_TABLE_DEF = "token_table_def";
    public static final String TERMINAL_COL_HAS_MORE_TOKEN_TABLE_DEF = "has_more_token_table_def";
    /**
     * Added by the version-69 upgrade step with a NULL default. Nulled again on a token reset.
     */
    public static final String TERMINAL_COL_LAST_SYNC_TABLE_DEF = "last_sync_table_def";

    /**
     * Has no key and no DROP constant. The code here never drops it: onCreate inserts exactly one
     * row and updateTerminal updates every row without a WHERE clause, so the table must keep
     * exactly that one row.
     */
    private static final String TERMINAL_TABLE_CREATE =
            "CREATE TABLE " + TERMINAL_TABLE_NAME + "(" +
                    TERMINAL_COL_LAST_SYNC + " TEXT, " +
                    TERMINAL_COL_LAST_SYNC_HIGH_SPEED_NETWORK + " TEXT, " +
                    TERMINAL_COL_TOKEN + " INTEGER, " +
                    TERMINAL_COL_PENDING_ACTIVITY_SYNC_TOKEN + " INTEGER, " +
                    TERMINAL_COL_MESSAGE_ID + " INTEGER, " +
                    TERMINAL_COL_LAST_MESSAGE + " TEXT, " +
                    TERMINAL_COL_TOKEN_TABLE_DEF + " INTEGER, " +
                    TERMINAL_COL_HAS_MORE_TOKEN_TABLE_DEF + " INTEGER, " +
                    TERMINAL_COL_LAST_SYNC_TABLE_DEF + " TEXT " +
                    ")";

    //</editor-fold desc="Table: terminal">

    //<editor-fold desc="Table form_def">

    public static final String FORM_DEF_TABLE_NAME = "form_def";

    /**
     * Column names for form definitions. form_def_field, form_validation, form and
     * form_def_field_form_def_relation all point back to id here.
     */
    public static final String FORM_DEF_COL_ID = "id";
    public static final String FORM_DEF_COL_NAME = "name";
    public static final String FORM_DEF_COL_DISPLAY_NAME = "display_name";
    public static final String FORM_DEF_COL_INIT_EXPRESSION = "init_expression";
    public static final String FORM_DEF_COL_SAVE_EXPRESSION = "save_expression";
    public static final String FORM_DEF_COL_ACTION_EXPRESSION = "action_expression";
    /**
     * Stored as an integer flag. insertFormCrewConfiguration writes a Java boolean, which SQLite
     * receives as 1.
     */
    public static final String FORM_DEF_COL_CAN_BE_REMOTE_FORM = "can_be_remote_form";
    /**
     * Added by the version-65 upgrade step with a NULL default. The crew form seeds it as null
     * too.
     */
    public static final String FORM_DEF_COL_ATTRIBUTE_ORDER_FOR_GRID = "attribute_order_for_grid";

    /**
     * name is NOT NULL UNIQUE. A second insert with the same name is rejected, and
     * SQLiteDatabase.insert then returns -1 instead of throwing. insertFormCrewConfiguration
     * relies on form_def being empty or lacking its name.
     */
    private static final String FORM_DEF_TABLE_CREATE =
            "CREATE TABLE " + FORM_DEF_TABLE_NAME + "(" +
                    FORM_DEF_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    FORM_DEF_COL_NAME + " TEXT NOT NULL UNIQUE, " +
                    FORM_DEF_COL_DISPLAY_NAME + " TEXT, " +
                    FORM_DEF_COL_INIT_EXPRESSION + " TEXT, " +
                    FORM_DEF_COL_SAVE_EXPRESSION + " TEXT, " +
                    FORM_DEF_COL_ACTION_EXPRESSION + " TEXT, " +
                    FORM_DEF_COL_CAN_BE_REMOTE_FORM + " INTEGER, " +
                    FORM_DEF_COL_ATTRIBUTE_ORDER_FOR_GRID + " TEXT " +
                    ")";

    /**
     * Used only on a token reset in cleanTables, paired with FORM_DEF_TABLE_CREATE right after it.
     */
    private static final String FORM_DEF_TABLE_DROP =
            "DROP TABLE IF EXISTS " + FORM_DEF_TABLE_NAME;

    //</editor-fold desc="Table: form_def">

    //<editor-fold desc="Table form_def_field">

    public static final String FORM_DEF_FIELD_TABLE_NAME = "form_def_field";

    /**
     * Column names for the fields of a form definition. Each row belongs to one form_def through
     * form_def_id.
     */
    public static final String FORM_DEF_FIELD_COL_ID = "id";
    public static final String FORM_DEF_FIELD_COL_FORM_DEF_ID = "form_def_id";
    public static final String FORM_DEF_FIELD_COL_FIELD_NAME = "field_name";
    public static final String FORM_DEF_FIELD_COL_FIELD_TYPE = "field_type";
    public static final String FORM_DEF_FIELD_COL_DISPLAY_NAME = "display_name";
    /**
     * Declared INTEGER in the DDL, yet the crew seed stores words such as "hidden" here. SQLite
     * keeps such values as text because they cannot convert to a number.
     */
    public static final String FORM_DEF_FIELD_COL_ATTRIBUTE_SPEC = "attribute_spec";
    public static final String FORM_DEF_FIELD_COL_DEFAULT_EXPRESSION = "default_expression";
    public static final String FORM_DEF_FIELD_COL_REGEX_VALIDATOR = "regex_validator";
    public static final String FORM_DEF_FIELD_COL_HINT = "hint";
    public static final String FORM_DEF_FIELD_COL_SYNC_PROFILE = "sync_profile";
    public static final String FORM_DEF_FIELD_COL_QUALITY = "quality";
    public static final String FORM_DEF_FIELD_COL_CAPTURE_METHODS = "capture_methods";
    public static final String FORM_DEF_FIELD_COL_ADDITIONAL_INFO = "additional_info";
    public static final String FORM_DEF_FIELD_COL_BARCODE_TYPES = "barcode_types";
    /**
     * Created with the text default 'null', the four-letter word and not SQL NULL. The version-43
     * upgrade step uses the same default for this column.
     */
    public static final String FORM_DEF_FIELD_COL_ACCURACY = "accuracy";
    public static final String FORM_DEF_FIELD_COL_TIMEOUT = "timeout";
    public static final String FORM_DEF_FIELD_COL_CLEAR_ON_FOCUS = "clear_on_focus";
    /**
     * Text column with default '1'. The crew seed writes the Java int 1, which the column's text
     * affinity also stores as '1'.
     */
    public static final String FORM_DEF_FIELD_COL_CARDINALITY = "cardinality";
    public static final String FORM_DEF_FIELD_COL_PRIMARY_KEY = "primary_key";
    public static final String FORM_DEF_FIELD_COL_ADD_ALLOWED = "add_allowed";
    public static final String FORM_DEF_FIELD_COL_REMOVE_ALLOWED = "remove_allowed";
    public static final String FORM_DEF_FIELD_COL_MAP_SELECTION_ALLOWED = "map_selection_allowed";
    public static final String FORM_DEF_FIELD_COL_ACTION_EXPRESSION = "action_expression";

    /**
     * The REFERENCES ... ON DELETE CASCADE clause removes a form_def's fields when the definition
     * is deleted, but SQLite applies foreign-key actions only while foreign-key enforcement is
     * switched on for the connection. Columns added by upgrade steps appear here too, so a fresh
     * install gets the same shape as an upgraded one.
     */
    private static final String FORM_DEF_FIELD_TABLE_CREATE =
            "CREATE TABLE " + FORM_DEF_FIELD_TABLE_NAME + "(" +
                    FORM_DEF_FIELD_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    FORM_DEF_FIELD_COL_FORM_DEF_ID + " INTEGER NOT NULL REFERENCES form_def ON DELETE CASCADE, " +
                    FORM_DEF_FIELD_COL_FIELD_NAME + " TEXT, " +
                    FORM_DEF_FIELD_COL_FIELD_TYPE + " TEXT, " +
                    FORM_DEF_FIELD_COL_DISPLAY_NAME + " TEXT, " +
                    FORM_DEF_FIELD_COL_ATTRIBUTE_SPEC + " INTEGER, " +
                    FORM_DEF_FIELD_COL_DEFAULT_EXPRESSION + " TEXT, " +
                    FORM_DEF_FIELD_COL_REGEX_VALIDATOR + " TEXT, " +
                    FORM_DEF_FIELD_COL_HINT + " TEXT, " +
                    FORM_DEF_FIELD_COL_SYNC_PROFILE + " TEXT, " +
                    FORM_DEF_FIELD_COL_QUALITY + " TEXT, " +
                    FORM_DEF_FIELD_COL_CAPTURE_METHODS + " TEXT, " +
                    FORM_DEF_FIELD_COL_ADDITIONAL_INFO + " TEXT, " +
                    FORM_DEF_FIELD_COL_BARCODE_TYPES + " TEXT, " +
                    FORM_DEF_FIELD_COL_ACCURACY + " TEXT DEFAULT 'null', " +
                    FORM_DEF_FIELD_COL_TIMEOUT + " INTEGER, " +
                    FORM_DEF_FIELD_COL_CLEAR_ON_FOCUS + " INTEGER, " +
                    FORM_DEF_FIELD_COL_CARDINALITY + " TEXT DEFAULT '1', " +
                    FORM_DEF_FIELD_COL_PRIMARY_KEY + " TEXT, " +
                    FORM_DEF_FIELD_COL_ADD_ALLOWED + " INTEGER, " +
                    FORM_DEF_FIELD_COL_REMOVE_ALLOWED + " INTEGER, " +
                    FORM_DEF_FIELD_COL_MAP_SELECTION_ALLOWED + " INTEGER, " +
                    FORM_DEF_FIELD_COL_ACTION_EXPRESSION + " TEXT " +
                    ")";

    /**
     * Paired with FORM_DEF_FIELD_TABLE_CREATE in cleanTables, and only on a token reset.
     */
    private static final String FORM_DEF_FIELD_TABLE_DROP =
            "DROP TABLE IF EXISTS " + FORM_DEF_FIELD_TABLE_NAME;

    //</editor-fold desc="Table: form_def_field">

    //<editor-fold desc="Table form_def_field_form_def_relation">

    public static final String FORM_DEF_FIELD_FORM_DEF_RELATION_TABLE_NAME = "form_def_field_form_def_relation";

    /**
     * Link between a form_def_field and a form_def. The table has no primary key, so the same pair
     * can be stored more than once.
     */
    public static final String FORM_DEF_FIELD_FORM_DEF_RELATION_COL_FORM_DEF_FIELD_ID = "form_def_field_id";
    public static final String FORM_DEF_FIELD_FORM_DEF_RELATION_COL_FORM_DEF_ID = "form_def_id";

    /**
     * Cascades when the field row is deleted, but RESTRICT blocks deleting a form_def that is
     * still referenced here, once foreign keys are enforced.
     */
    private static final String FORM_DEF_FIELD_FORM_DEF_RELATION_TABLE_CREATE =
            "CREATE TABLE " + FORM_DEF_FIELD_FORM_DEF_RELATION_TABLE_NAME + "(" +
                    FORM_DEF_FIELD_FORM_DEF_RELATION_COL_FORM_DEF_FIELD_ID + " INTEGER NOT NULL REFERENCES form_def_field ON DELETE CASCADE, " +
                    FORM_DEF_FIELD_FORM_DEF_RELATION_COL_FORM_DEF_ID + " INTEGER NOT NULL REFERENCES  form_def ON DELETE RESTRICT" +
                    ")";

    private static final String FORM_DEF_FIELD_FORM_DEF_RELATION_TABLE_DROP =
            "DROP TABLE IF EXISTS " + FORM_DEF_FIELD_FORM_DEF_RELATION_TABLE_NAME;

    //</editor-fold desc="Table: form_def_field_form_def_relation">

    //<editor-fold desc="Table form_validation">

    public static final String FORM_VALIDATION_TABLE_NAME = "form_validation";

    /**
     * Validation rules attached to a form definition. The warning column is an integer flag next
     * to the predicate and message text.
     */
    public static final String FORM_VALIDATION_COL_ID = "id";
    public static final String FORM_VALIDATION_COL_FORM_DEF_ID = "form_def_id";
    public static final String FORM_VALIDATION_COL_PREDICATE = "predicate";
    public static final String FORM_VALIDATION_COL_MESSAGE = "message";
    public static final String FORM_VALIDATION_COL_WARNING = "warning";

    /**
     * Rows cascade away with their form_def when foreign keys are enforced. The AUTOINCREMENT id
     * keeps rule ids strictly increasing.
     */
    private static final String FORM_VALIDATION_TABLE_CREATE =
            "CREATE TABLE " + FORM_VALIDATION_TABLE_NAME + "(" +
                    FORM_VALIDATION_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    FORM_VALIDATION_COL_FORM_DEF_ID + " INTEGER NOT NULL REFERENCES form_def ON DELETE CASCADE, " +
                    FORM_VALIDATION_COL_PREDICATE + " TEXT, " +
                    FORM_VALIDATION_COL_MESSAGE + " TEXT, " +
                    FORM_VALIDATION_COL_WARNING + " INTEGER " +
                    ")";

    private static final String FORM_VALIDATION_TABLE_DROP =
            "DROP TABLE IF EXISTS " + FORM_VALIDATION_TABLE_NAME;

    //</editor-fold desc="Table: form_validation">

    //<editor-fold desc="Table form">

    public static final String FORM_TABLE_NAME = "form";

    /**
     * Column names for form instances. owner_form_id lets one form row point to another form row
     * in the same table.
     */
    public static final String FORM_COL_ID = "id";
    public static final String FORM_COL_FORM_DEF_ID = "form_def_id";
    public static final String FORM_COL_OWNER_FORM_ID = "owner_form_id";
    public static final String FORM_COL_HAS_BEEN_VALIDATED = "has_been_validated";

    /**
     * form_def_id uses RESTRICT, so a definition cannot be deleted while instances exist.
     * owner_form_id cascades, so deleting a form deletes every form that names it as owner; both
     * apply only with foreign keys enforced. owner_form_id may be NULL.
     */
    private static final String FORM_TABLE_CREATE =
            "CREATE TABLE " + FORM_TABLE_NAME + "(" +
                    FORM_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    FORM_COL_FORM_DEF_ID + " INTEGER NOT NULL REFERENCES form_def ON DELETE RESTRICT, " +
                    FORM_COL_OWNER_FORM_ID + " INTEGER REFERENCES form ON DELETE CASCADE, " +
                    FORM_COL_HAS_BEEN_VALIDATED + " INTEGER " +
                    ")";

    private static final String FORM_TABLE_DROP =
            "DROP TABLE IF EXISTS " + FORM_TABLE_NAME;

    //</editor-fold desc="Table: form">

    //<editor-fold desc="Table form_data">

    public static final String FORM_DATA_TABLE_NAME = "form_data";

    /**
     * Values entered in a form, one row per form and field pair. There is no key, so uniqueness of
     * that pair is left to the code that writes here.
     */
    public static final String FORM_DATA_COL_FORM_ID = "form_id";
    public static final String FORM_DATA_COL_FORM_DEF_FIELD_ID = "form_def_field_id";
    public static final String FORM_DATA_COL_VALUE = "value";
    public static final String FORM_DATA_COL_LAST_UPDATE = "last_update";
    public static final String FORM_DATA_COL_REGEX_VALIDATOR = "regex_validator";
    public static final String FORM_DATA_COL_HINT = "hint";

    /**
     * form_id cascades with its form, and form_def_field_id uses RESTRICT against deleting a field
     * that still has data, both under foreign-key enforcement. regex_validator and hint repeat
     * names found on form_def_field.
     */
    private static final String FORM_DATA_TABLE_CREATE =
            "CREATE TABLE " + FORM_DATA_TABLE_NAME + "(" +
                    FORM_DATA_COL_FORM_ID + " INTEGER NOT NULL REFERENCES form ON DELETE CASCADE, " +
                    FORM_DATA_COL_FORM_DEF_FIELD_ID + " INTEGER NOT NULL REFERENCES form_def_field ON DELETE RESTRICT, " +
                    FORM_DATA_COL_VALUE + " TEXT, " +
                    FORM_DATA_COL_LAST_UPDATE + " TEXT, " +
                    FORM_DATA_COL_REGEX_VALIDATOR + " TEXT, " +
                    FORM_DATA_COL_HINT + " TEXT " +
                    ")";

    private static final String FORM_DATA_TABLE_DROP =
            "DROP TABLE IF EXISTS " + FORM_DATA_TABLE_NAME;

    //</editor-fold desc="Table: form_data">

    //<editor-fold desc="Table form_data_small_picture">

    public static final String FORM_DATA_SMALL_PICTURE_TABLE_NAME = "form_data_small_picture";

    /**
     * Keyed by form_data_id, with the picture value kept as text.
     */
    public static final String FORM_DATA_SMALL_PICTURE_COL_FORM_DATA_ID = "form_data_id";
    public static final String FORM_DATA_SMALL_PICTURE_COL_VALUE = "value";

    /**
     * INTEGER PRIMARY KEY makes form_data_id the table's rowid, so each id has at most one row and
     * inserting an existing id fails.
     */
    private static final String FORM_DATA_SMALL_PICTURE_TABLE_CREATE =
            "CREATE TABLE " + FORM_DATA_SMALL_PICTURE_TABLE_NAME + "(" +
                    FORM_DATA_SMALL_PICTURE_COL_FORM_DATA_ID + " INTEGER NOT NULL PRIMARY KEY, " +
                    FORM_DATA_SMALL_PICTURE_COL_VALUE + " TEXT " +
                    ")";

    private static final String FORM_DATA_SMALL_PICTURE_TABLE_DROP =
            "DROP TABLE IF EXISTS " + FORM_DATA_SMALL_PICTURE_TABLE_NAME;

    //</editor-fold desc="Table: form_data_small_picture">

    //<editor-fold desc="Table task">

    public static final String TASK_TABLE_NAME = "task";

    /**
     * Column names for tasks. Several columns were added one by one in the upgrade chain, which is
     * why many of them are nullable with per-step defaults.
     */
    public static final String TASK_COL_ID = "id";
    public static final String TASK_COL_BUSINESS_ID = "business_id";
    public static final String TASK_COL_AUTH_CODE = "auth_code";
    public static final String TASK_COL_TASK_TYPE = "task_type";
    public static final String TASK_COL_TASK_TYPE_DISPLAY_NAME = "task_type_display_name";
    public static final String TASK_COL_EXECUTION_RESTRICTION = "execution_restriction";
    public static final String TASK_COL_REJECTION_ALLOWED = "rejection_allowed";
    public static final String TASK_COL_STOP_ALLOWED = "stop_allowed";
    public static final String TASK_COL_IS_JOINABLE = "is_joinable";
    public static final String TASK_COL_PRE_COMPLETED_STATE_ALLOWED = "pre_completed_state_allowed";
    public static final String TASK_COL_REQUIRE_AUTH_CODE = "require_auth_code";
    public static final String TASK_COL_REQUIRE_SUMMARY = "require_summary";
    public static final String TASK_COL_FORM_ID = "form_id";
    public static final String TASK_COL_DEPENDS = "depends";
    public static final String TASK_COL_WORK_ORDER = "work_order";
    /**
     * The Java name says WORK_ORDER_STEP, but the stored column is step_order. Queries must use
     * the constant, not a column name guessed from the Java name.
     */
    public static final String TASK_COL_WORK_ORDER_STEP = "step_order";
    public static final String TASK_COL_OWNER = "owner";
    /**
     * Latitude and longitude are stored in columns declared DOUBLE, which SQLite treats as REAL
     * affinity.
     */
    public static final String TASK_COL_LAT = "latitude";
    public static final String TASK_COL_LON = "longitude";
    public static final String TASK_COL_ADDRESS = "address";
    public static final String TASK_COL_ADDRESS_STREET = "address_street";
    /**
     * Declared INTEGER here, while the version-91 upgrade step adds it as TEXT. Code reading it
     * should not assume one storage class.
     */
    public static final String TASK_COL_ADDRESS_NUMBER = "address_number";
    public static final String TASK_COL_ADDRESS_OTHERS = "address_others";
    public static final String TASK_COL_PRIORITY = "priority";
    public static final String TASK_COL_SCHEDULED_BEGIN = "scheduled_begin";
    public static final String TASK_COL_DUE_TIME = "due_time";
    public static final String TASK_COL_SUMMARY = "summary";
    public static final String TASK_COL_DISPATCHER_COMMENTS = "dispatcher_comments";
    public static final String TASK_COL_STATE = "state";
    public static final String TASK_COL_NOTIFY = "notify";
    public static final String TASK_COL_HTML_INFO = "html_info";
    public static final String TASK_COL_IS_REMOTE = "is_remote";
    public static final String TASK_COL_TEXT_TO_SEARCH = "text_to_search";
    public static final String TASK_COL_TASK_COLOR = "task_color";
    public static final String TASK_COL_REMOTE_COMMENTS = "remote_comments";

    /**
     * form_id is NOT NULL and uses RESTRICT against form, so every task needs an existing form row
     * when foreign keys are enforced. The space before the parenthesis is only formatting.
     */
    private static final String TASK_TABLE_CREATE =
            "CREATE TABLE " + TASK_TABLE_NAME + " (" +
                    TASK_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    TASK_COL_BUSINESS_ID + " TEXT, " +
                    TASK_COL_AUTH_CODE + " TEXT, " +
                    TASK_COL_TASK_TYPE + " TEXT, " +
                    TASK_COL_TASK_TYPE_DISPLAY_NAME + " TEXT, " +
                    TASK_COL_EXECUTION_RESTRICTION + " INTEGER, " +
                    TASK_COL_REJECTION_ALLOWED + " INTEGER, " +
                    TASK_COL_STOP_ALLOWED + " INTEGER, " +
                    TASK_COL_IS_JOINABLE + " INTEGER, " +
                    TASK_COL_PRE_COMPLETED_STATE_ALLOWED + " INTEGER, " +
                    TASK_COL_REQUIRE_AUTH_CODE + " INTEGER, " +
                    TASK_COL_REQUIRE_SUMMARY + " INTEGER, " +
                    TASK_COL_FORM_ID + " INTEGER NOT NULL REFERENCES form ON DELETE RESTRICT, " +
                    TASK_COL_DEPENDS + " TEXT, " +
                    TASK_COL_WORK_ORDER + " TEXT, " +
                    TASK_COL_WORK_ORDER_STEP + " INTEGER, " +
                    TASK_COL_OWNER + " TEXT, " +
                    TASK_COL_LAT + " DOUBLE, " +
                    TASK_COL_LON + " DOUBLE, " +
                    TASK_COL_ADDRESS + " TEXT, " +
                    TASK_COL_ADDRESS_STREET + " TEXT, " +
                    TASK_COL_ADDRESS_NUMBER + " INTEGER, " +
                    TASK_COL_ADDRESS_OTHERS + " TEXT, " +
                    TASK_COL_PRIORITY + " TEXT, " +
                    TASK_COL_SCHEDULED_BEGIN + " TEXT, " +
                    TASK_COL_DUE_TIME + " TEXT, " +
                    TASK_COL_SUMMARY + " TEXT, " +
                    TASK_COL_DISPATCHER_COMMENTS + " TEXT, " +
                    TASK_COL_STATE + " TEXT, " +
                    TASK_COL_NOTIFY + " INTEGER, " +
                    TASK_COL_HTML_INFO + " TEXT, " +
                    TASK_COL_IS_REMOTE + " INTEGER, " +
                    TASK_COL_TEXT_TO_SEARCH + " TEXT, " +
                    TASK_COL_TASK_COLOR + " TEXT, " +
                    TASK_COL_REMOTE_COMMENTS + " TEXT " +
                    ")";

    /**
     * Dropping the table also drops task_business_id_ix. That is why cleanTables issues
     * TASK_TABLE_INDEX_CREATE right after recreating the table.
     */
    private static final String TASK_TABLE_DROP =
            "DROP TABLE IF EXISTS " + TASK_TABLE_NAME;

    /**
     * A plain CREATE INDEX without IF NOT EXISTS, so it fails if the index is already present.
     * Each call site runs it just after the task table is created or recreated, or in the
     * version-64 upgrade step.
     */
    private static final String TASK_TABLE_INDEX_CREATE =
            "CREATE INDEX task_business_id_ix ON task(" + TASK_COL_BUSINESS_ID + ")";

    //</editor-fold desc="Table: task">

    //<editor-fold desc="Table task_tag">

    public static final String TASK_TAG_TABLE_NAME = "task_tag";

    /**
     * Tags attached to tasks: a task id, the tag text and a color, with no key or reference.
     */
    public static final String TASK_TAG_COL_TASK_ID = "task_id";
    public static final String TASK_TAG_COL_TAG = "tag";
    public static final String TASK_TAG_COL_COLOR = "color";

    /**
     * There is no foreign key, so tag rows are not removed when a task is deleted. cleanTables
     * drops and recreates this table together with task.
     */
    private static final String TASK_TAG_TABLE_CREATE =
            "CREATE TABLE " + TASK_TAG_TABLE_NAME + "(" +
                    TASK_TAG_COL_TASK_ID + " INTEGER, " +
                    TASK_TAG_COL_TAG + " TEXT, " +
                    TASK_TAG_COL_COLOR + " TEXT " +
                    ")";


    private static final String TASK_TAG_TABLE_DROP =
            "DROP TABLE IF EXISTS " + TASK_TAG_TABLE_NAME;

    //</editor-fold desc="Table: task_tag">

    //<editor-fold desc="Table joined_task">

    public static final String JOINED_TASK_TABLE_NAME = "joined_task";

    /**
     * Pairs a leader task id with a member task id. It was created by the version-44 upgrade step
     * together with task.is_joinable.
     */
    public static final String JOINED_TASK_COL_LEADER_TASK_ID = "leader_task_id";
    public static final String JOINED_TASK_COL_TASK_ID = "task_id";

    /**
     * Both columns are plain integers with no key or reference. The same pair may appear twice,
     * and rows survive task deletion.
     */
    private static final String JOINED_TASK_TABLE_CREATE =
            "CREATE TABLE " + JOINED_TASK_TABLE_NAME + " (" +
                    JOINED_TASK_COL_LEADER_TASK_ID + " INTEGER, " +
                    JOINED_TASK_COL_TASK_ID + " INTEGER " +
                    ")";

    private static final String JOINED_TASK_TABLE_DROP =
            "DROP TABLE IF EXISTS " + JOINED_TASK_TABLE_NAME;

    //</editor-fold desc="Table: joined_task">

    //<editor-fold desc="Table remote_form">

    public static final String REMOTE_FORM_TABLE_NAME = "remote_form";

    /**
     * Column names for forms tied to remote handling. users and was_synchronized were added by the
     * version-55 and version-71 upgrade steps.
     */
    public static final String REMOTE_FORM_COL_ID = "id";
    public static final String REMOTE_FORM_COL_FORM_ID = "form_id";
    public static final String REMOTE_FORM_COL_STATUS = "status";
    public static final String REMOTE_FORM_COL_USERS = "users";
    public static final String REMOTE_FORM_COL_WAS_SYNCHRONIZED = "was_synchronized";

    /**
     * form_id uses RESTRICT against form. was_synchronized defaults to 0, so new rows count as not
     * yet synchronized unless the insert says otherwise.
     */
    private static final String REMOTE_FORM_TABLE_CREATE =
            "CREATE TABLE " + REMOTE_FORM_TABLE_NAME + " (" +
                    REMOTE_FORM_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    REMOTE_FORM_COL_FORM_ID + " INTEGER NOT NULL REFERENCES form ON DELETE RESTRICT, " +
                    REMOTE_FORM_COL_STATUS + " TEXT, " +
                    REMOTE_FORM_COL_USERS + " TEXT, " +
                    REMOTE_FORM_COL_WAS_SYNCHRONIZED + " INTEGER DEFAULT 0" +
                    ")";

    private static final String REMOTE_FORM_TABLE_DROP =
            "DROP TABLE IF EXISTS " + REMOTE_FORM_TABLE_NAME;

    //</editor-fold desc="Table: remote_form">

    //<editor-fold desc="Table task_activity">

    public static final String TASK_ACTIVITY_TABLE_NAME = "task_activity";

    /**
     * History of actions on a task. was_synchronized is an integer flag, and location and users
     * were added by the version-79 and version-55 upgrade steps.
     */
    public static final String TASK_ACTIVITY_COL_TASK_ID = "task_id";
    public static final String TASK_ACTIVITY_COL_ACTION = "action";
    public static final String TASK_ACTIVITY_COL_ACTIVITY_DATE = "activity_date";
    public static final String TASK_ACTIVITY_COL_NOTES = "notes";
    public static final String TASK_ACTIVITY_COL_WAS_SYNCHRONIZED = "was_synchronized";
    public static final String TASK_ACTIVITY_COL_USERS = "users";
    public static final String TASK_ACTIVITY_COL_LOCATION = "location";

    /**
     * Rows cascade away with their task when foreign keys are enforced. There is no primary key,
     * so activities are ordered only by rowid or activity_date.
     */
    private static final String TASK_ACTIVITY_TABLE_CREATE =
            "CREATE TABLE " + TASK_ACTIVITY_TABLE_NAME + "(" +
                    TASK_ACTIVITY_COL_TASK_ID + " INTEGER NOT NULL REFERENCES task ON DELETE CASCADE, " +
                    TASK_ACTIVITY_COL_ACTION + " TEXT, " +
                    TASK_ACTIVITY_COL_ACTIVITY_DATE + " TEXT, " +
                    TASK_ACTIVITY_COL_NOTES + " TEXT, " +
                    TASK_ACTIVITY_COL_WAS_SYNCHRONIZED + " INTEGER, " +
                    TASK_ACTIVITY_COL_USERS + " TEXT, " +
                    TASK_ACTIVITY_COL_LOCATION + " TEXT " +
                    ")";

    private static final String TASK_ACTIVITY_TABLE_DROP =
            "DROP TABLE IF EXISTS " + TASK_ACTIVITY_TABLE_NAME;

    //</editor-fold desc="Table: task_activity">

    //<editor-fold desc="Table table_def">

    public static final String TABLE_DEF_TABLE_NAME = "table_def";

    /**
     * Registry of tables that are not fixed in this file. cleanTables drops every table whose name
     * is listed here on a token reset.
     */
    public static final String TABLE_DEF_COL_ID = "id";
    public static final String TABLE_DEF_COL_NAME = "name";
    public static final String TABLE_DEF_COL_SYNC_TOKEN = "sync_token";


    /**
     * name is UNIQUE, so each table can be registered once. Registering it again makes
     * SQLiteDatabase.insert return -1. sync_token starts at 0 for every entry the seed helpers
     * add.
     */
    private static final String TABLE_DEF_TABLE_CREATE =
            "CREATE TABLE " + TABLE_DEF_TABLE_NAME + "(" +
                    TABLE_DEF_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    TABLE_DEF_COL_NAME + " TEXT NOT NULL UNIQUE, " +
                    TABLE_DEF_COL_SYNC_TOKEN + " INTEGER " +
                    ")";

    private static final String TABLE_DEF_TABLE_DROP =
            "DROP TABLE IF EXISTS " + TABLE_DEF_TABLE_NAME;

    //</editor-fold desc="Table: table_def">

    //<editor-fold desc="Table table_def_field">

    public static final String TABLE_DEF_FIELD_TABLE_NAME = "table_def_field";

    /**
     * One row per registered column: the table_def id it belongs to, the column name and a type
     * word such as "text", "integer" or "real".
     */
    public static final String TABLE_DEF_FIELD_COL_ID = "id";
    public static final String TABLE_DEF_FIELD_COL_TABLE_DEF_ID = "table_def_id";
    public static final String TABLE_DEF_FIELD_COL_FIELD_NAME = "field_name";
    public static final String TABLE_DEF_FIELD_COL_FIELD_TYPE = "field_type";

    /**
     * Rows cascade with their table_def entry when foreign keys are enforced. cleanTables drops
     * and recreates this table on a token reset anyway.
     */
    private static final String TABLE_DEF_FIELD_TABLE_CREATE =
            "CREATE TABLE " + TABLE_DEF_FIELD_TABLE_NAME + "(" +
                    TABLE_DEF_FIELD_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    TABLE_DEF_FIELD_COL_TABLE_DEF_ID + " INTEGER NOT NULL REFERENCES table_def ON DELETE CASCADE, " +
                    TABLE_DEF_FIELD_COL_FIELD_NAME + " TEXT, " +
                    TABLE_DEF_FIELD_COL_FIELD_TYPE + " TEXT " +
                    ")";

    private static final String TABLE_DEF_FIELD_TABLE_DROP =
            "DROP TABLE IF EXISTS " + TABLE_DEF_FIELD_TABLE_NAME;

    //</editor-fold desc="Table: table_def_field">

    //<editor-fold desc="Table centrality_map_layer">

    public static final String CENTRALITY_MAP_LAYER_TABLE_NAME = "centrality_map_layer";

    /**
     * Map layer definitions with a unique name, a URL template, a zoom range, a stacking order and
     * base-map and active flags.
     */
    public static final String CENTRALITY_MAP_LAYER_COL_NAME = "name";
    public static final String CENTRALITY_MAP_LAYER_COL_DISPLAY_NAME = "display_name";
    public static final String CENTRALITY_MAP_LAYER_COL_URL_TEMPLATE = "url_template";
    public static final String CENTRALITY_MAP_LAYER_COL_EXT = "ext";
    public static final String CENTRALITY_MAP_LAYER_COL_MIN_ZOOM = "min_zoom";
    public static final String CENTRALITY_MAP_LAYER_COL_MAX_ZOOM = "max_zoom";
    public static final String CENTRALITY_MAP_LAYER_COL_Z_ORDER = "z_order";
    public static final String CENTRALITY_MAP_LAYER_COL_IS_BASE_MAP = "is_base_map";
    public static final String CENTRALITY_MAP_LAYER_COL_IS_ACTIVE = "is_active";

    /**
     * name is the only key and is UNIQUE. cleanTables drops and recreates the table only on a
     * token reset.
     */
    private static final String CENTRALITY_MAP_LAYER_TABLE_CREATE =
            "CREATE TABLE " + CENTRALITY_MAP_LAYER_TABLE_NAME + "(" +
                    CENTRALITY_MAP_LAYER_COL_NAME + " TEXT NOT NULL UNIQUE, " +
                    CENTRALITY_MAP_LAYER_COL_DISPLAY_NAME + " TEXT, " +
                    CENTRALITY_MAP_LAYER_COL_URL_TEMPLATE + " TEXT, " +
                    CENTRALITY_MAP_LAYER_COL_EXT + " TEXT, " +
                    CENTRALITY_MAP_LAYER_COL_MIN_ZOOM + " INTEGER, " +
                    CENTRALITY_MAP_LAYER_COL_MAX_ZOOM + " INTEGER, " +
                    CENTRALITY_MAP_LAYER_COL_Z_ORDER + " INTEGER, " +
                    CENTRALITY_MAP_LAYER_COL_IS_BASE_MAP + " INTEGER, " +
                    CENTRALITY_MAP_LAYER_COL_IS_ACTIVE + " INTEGER " +
                    ")";

    private static final String CENTRALITY_MAP_LAYER_TABLE_DROP =
            "DROP TABLE IF EXISTS " + CENTRALITY_MAP_LAYER_TABLE_NAME;

    //</editor-fold desc="Table: centrality_map_layer">

    //<editor-fold desc="Table wfm_offline_search_definition">

    public static final String TABLE_SEARCH_TABLE_NAME = "wfm_offline_search_definition";

    /**
     * Column names for the search-definition table, which insertInTableSearch registers in
     * table_def. display_name is UNIQUE, so each definition name appears once.
     */
    public static final String TABLE_SEARCH_COL_ID = "id";
    public static final String TABLE_SEARCH_COL_DISPLAY_NAME = "display_name";
    public static final String TABLE_SEARCH_COL_QUERY = "query";
    public static final String TABLE_SEARCH_COL_HAS_LOCATION = "has_location";

    /**
     * There is no DROP constant. On a token reset the table is dropped through the table_def
     * registry loop in cleanTables and then recreated with this statement.
     */
    private static final String TABLE_SEARCH_TABLE_CREATE =
            "CREATE TABLE " + TABLE_SEARCH_TABLE_NAME + "(" +
                    TABLE_SEARCH_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    TABLE_SEARCH_COL_DISPLAY_NAME + " TEXT NOT NULL UNIQUE, " +
                    TABLE_SEARCH_COL_QUERY + " TEXT, " +
                    TABLE_SEARCH_COL_HAS_LOCATION + " INTEGER " +
                    ")";

    //</editor-fold desc="Table: wfm_offline_search_definition">

    //<editor-fold desc="Table wfm_dt_offline_search_object_map">

    public static final String SEARCH_OBJECT_MAP_TABLE_NAME = "wfm_dt_offline_search_object_map";

    /**
     * Map object rows keyed by a unique business id. insertInTableMapObject registers every column
     * here except id in table_def_field.
     */
    public static final String SEARCH_OBJECT_MAP_COL_ID = "id";
    public static final String SEARCH_OBJECT_MAP_COL_BUSINESS_ID = "business_id";
    public static final String SEARCH_OBJECT_MAP_COL_LATITUDE = "latitude";
    public static final String SEARCH_OBJECT_MAP_COL_LONGITUDE = "longitude";
    public static final String SEARCH_OBJECT_MAP_COL_TYPE = "type";
    public static final String SEARCH_OBJECT_MAP_COL_DESCRIPTION = "description";
    public static final String SEARCH_OBJECT_MAP_COL_HTML_INFO = "html_info";

    /**
     * Uses IF NOT EXISTS because it also runs in the version-54 upgrade step and after the
     * registry drop loop in cleanTables. If the table is already present nothing happens.
     */
    private static final String SEARCH_OBJECT_MAP_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + SEARCH_OBJECT_MAP_TABLE_NAME + "(" +
                    SEARCH_OBJECT_MAP_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    SEARCH_OBJECT_MAP_COL_BUSINESS_ID + " TEXT NOT NULL UNIQUE, " +
                    SEARCH_OBJECT_MAP_COL_LATITUDE + " DOUBLE, " +
                    SEARCH_OBJECT_MAP_COL_LONGITUDE + " DOUBLE, " +
                    SEARCH_OBJECT_MAP_COL_TYPE + " TEXT, " +
                    SEARCH_OBJECT_MAP_COL_DESCRIPTION + " TEXT, " +
                    SEARCH_OBJECT_MAP_COL_HTML_INFO + " TEXT" +
                    ")";

    //</editor-fold desc="Table: wfm_dt_offline_search_object_map">

    //<editor-fold desc="Table pending_activity">

    public static final String PENDING_ACTIVITY_TABLE_NAME = "pending_activity";

    /**
     * Column names for queued activities. command_v5, backup_file_name, reload_maps,
     * mobile_data_download_allowed and send_credentials were added by later upgrade steps.
     */
    public static final String PENDING_ACTIVITY_COL_ID = "id";
    public static final String PENDING_ACTIVITY_COL_FILE_NAME = "file_name";
    public static final String PENDING_ACTIVITY_COL_MD5 = "md5";
    public static final String PENDING_ACTIVITY_COL_LOCATION = "location";
    public static final String PENDING_ACTIVITY_COL_COMPRESSED = "compressed";
    public static final String PENDING_ACTIVITY_COL_COMMAND = "command";
    public static final String PENDING_ACTIVITY_COL_COMMAND_V5 = "command_v5";
    public static final String PENDING_ACTIVITY_COL_BACKUP_FILE_NAME = "backup_file_name";
    public static final String PENDING_ACTIVITY_COL_RELOAD_MAPS = "reload_maps";
    public static final String PENDING_ACTIVITY_COL_MOBILE_DATA_DOWNLOAD_ALLOWED = "mobile_data_download_allowed";
    public static final String PENDING_ACTIVITY_COL_DOWNLOAD_DATE = "download_date";
    public static final String PENDING_ACTIVITY_COL_SEND_CREDENTIALS = "send_credentials";

    /**
     * The AUTOINCREMENT id gives a strictly increasing queue order. cleanTables drops and
     * recreates the table only on a token reset.
     */
    private static final String PENDING_ACTIVITY_TABLE_CREATE =
            "CREATE TABLE " + PENDING_ACTIVITY_TABLE_NAME + "(" +
                    PENDING_ACTIVITY_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    PENDING_ACTIVITY_COL_FILE_NAME + " TEXT, " +
                    PENDING_ACTIVITY_COL_MD5 + " TEXT, " +
                    PENDING_ACTIVITY_COL_LOCATION + " TEXT, " +
                    PENDING_ACTIVITY_COL_COMPRESSED + " INTEGER, " +
                    PENDING_ACTIVITY_COL_COMMAND + " TEXT, " +
                    PENDING_ACTIVITY_COL_COMMAND_V5 + " TEXT, " +
                    PENDING_ACTIVITY_COL_BACKUP_FILE_NAME + " TEXT, " +
                    PENDING_ACTIVITY_COL_RELOAD_MAPS + " INTEGER, " +
                    PENDING_ACTIVITY_COL_MOBILE_DATA_DOWNLOAD_ALLOWED + " INTEGER, " +
                    PENDING_ACTIVITY_COL_DOWNLOAD_DATE + " TEXT, " +
                    PENDING_ACTIVITY_COL_SEND_CREDENTIALS + " INTEGER " +
                    ")";

    private static final String PENDING_ACTIVITY_TABLE_DROP =
            "DROP TABLE IF EXISTS " + PENDING_ACTIVITY_TABLE_NAME;

    //</editor-fold desc="Table: pending_activity">

    //<editor-fold desc="Table marker_on_map">

    public static final String MARKER_ON_MAP_TABLE_NAME = "marker_on_map";

    /**
     * Markers keyed by a unique business id. is_remote was added by the version-63 upgrade step
     * with default 1.
     */
    public static final String MARKER_ON_MAP_COL_BUSINESS_ID = "business_id";
    public static final String MARKER_ON_MAP_COL_LATITUDE = "latitude";
    public static final String MARKER_ON_MAP_COL_LONGITUDE = "longitude";
    public static final String MARKER_ON_MAP_COL_TYPE = "type";
    public static final String MARKER_ON_MAP_COL_DESCRIPTION = "description";
    public static final String MARKER_ON_MAP_COL_HTML_INFO = "html_info";
    public static final String MARKER_ON_MAP_COL_IS_REMOTE = "is_remote";

    /**
     * business_id is NOT NULL UNIQUE and the coordinates are REAL. Inserting a second marker with
     * the same business id fails.
     */
    private static final String MARKER_ON_MAP_TABLE_CREATE =
            "CREATE TABLE " + MARKER_ON_MAP_TABLE_NAME + "(" +
                    MARKER_ON_MAP_COL_BUSINESS_ID + " TEXT NOT NULL UNIQUE, " +
                    MARKER_ON_MAP_COL_LATITUDE + " REAL, " +
                    MARKER_ON_MAP_COL_LONGITUDE + " REAL, " +
                    MARKER_ON_MAP_COL_TYPE + " TEXT, " +
                    MARKER_ON_MAP_COL_DESCRIPTION + " TEXT, " +
                    MARKER_ON_MAP_COL_HTML_INFO + " TEXT, " +
                    MARKER_ON_MAP_COL_IS_REMOTE + " INTEGER " +
                    ")";

    private static final String MARKER_ON_MAP_TABLE_DROP =
            "DROP TABLE IF EXISTS " + MARKER_ON_MAP_TABLE_NAME;

    //</editor-fold desc="Table: marker_on_map">

    //<editor-fold desc="Table terminal_event">

    public static final String TERMINAL_EVENT_TABLE_NAME = "terminal_event";

    /**
     * Terminal event log with a was_synchronized integer flag. cleanTables recreates this table
     * only when no password is stored.
     */
    public static final String TERMINAL_EVENT_COL_EVENT = "event";
    public static final String TERMINAL_EVENT_COL_EVENT_DATE = "event_date";
    public static final String TERMINAL_EVENT_COL_DESCRIPTION = "description";
    public static final String TERMINAL_EVENT_COL_WAS_SYNCHRONIZED = "was_synchronized";

    /**
     * No key or constraint, so duplicate events are kept as separate rows.
     */
    private static final String TERMINAL_EVENT_TABLE_CREATE =
            "CREATE TABLE " + TERMINAL_EVENT_TABLE_NAME + "(" +
                    TERMINAL_EVENT_COL_EVENT + " TEXT, " +
                    TERMINAL_EVENT_COL_EVENT_DATE + " TEXT, " +
                    TERMINAL_EVENT_COL_DESCRIPTION + " TEXT, " +
                    TERMINAL_EVENT_COL_WAS_SYNCHRONIZED + " INTEGER " +
                    ")";

    private static final String TERMINAL_EVENT_TABLE_DROP =
            "DROP TABLE IF EXISTS " + TERMINAL_EVENT_TABLE_NAME;

    //</editor-fold desc="Table: terminal_event">

    //<editor-fold desc="Table local_variable">

    public static final String LOCAL_VARIABLE_TABLE_NAME = "local_variable";

    /**
     * Variables scoped by an integer form level and a name. is_nested and parse_quote_allowed are
     * integer flags added by later upgrade steps.
     */
    public static final String LOCAL_VARIABLE_COL_FORM_LEVEL = "form_level";
    public static final String LOCAL_VARIABLE_COL_NAME = "name";
    public static final String LOCAL_VARIABLE_COL_VALUE = "value";
    public static final String LOCAL_VARIABLE_COL_IS_NESTED = "is_nested";
    public static final String LOCAL_VARIABLE_COL_PARSE_QUOTE_ALLOWED = "parse_quote_allowed";

    /**
     * The composite primary key (form_level, name) allows the same name at different levels but
     * rejects a second row with the same level and name. Both flags default to 0 here.
     */
    private static final String LOCAL_VARIABLE_TABLE_CREATE =
            "CREATE TABLE " + LOCAL_VARIABLE_TABLE_NAME + "(" +
                    LOCAL_VARIABLE_COL_FORM_LEVEL + " INTEGER NOT NULL, " +
                    LOCAL_VARIABLE_COL_NAME + " TEXT NOT NULL, " +
                    LOCAL_VARIABLE_COL_VALUE + " TEXT, " +
                    LOCAL_VARIABLE_COL_IS_NESTED + " INTEGER DEFAULT 0, " +
                    LOCAL_VARIABLE_COL_PARSE_QUOTE_ALLOWED + " INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (" + LOCAL_VARIABLE_COL_FORM_LEVEL + "," + LOCAL_VARIABLE_COL_NAME + ") " +
                    ")";

    private static final String LOCAL_VARIABLE_TABLE_DROP =
            "DROP TABLE IF EXISTS " + LOCAL_VARIABLE_TABLE_NAME;


    //</editor-fold desc="Table: local_variable">

    //<editor-fold desc="Table global_variable">

    public static final String GLOBAL_VARIABLE_TABLE_NAME = "global_variable";

    /**
     * Global variables keyed by name. can_edit and from_action_expression are integer flags added
     * by the version-58 and version-85 upgrade steps.
     */
    public static final String GLOBAL_VARIABLE_COL_NAME = "name";
    public static final String GLOBAL_VARIABLE_COL_VALUE = "value";
    public static final String GLOBAL_VARIABLE_COL_CAN_EDIT = "can_edit";
    public static final String GLOBAL_VARIABLE_COL_FROM_ACTION_EXPRESSION = "from_action_expression";

    /**
     * name is NOT NULL UNIQUE and value defaults to SQL NULL. cleanTables drops and recreates this
     * table on every call.
     */
    private static final String GLOBAL_VARIABLE_TABLE_CREATE =
            "CREATE TABLE " + GLOBAL_VARIABLE_TABLE_NAME + "(" +
                    GLOBAL_VARIABLE_COL_NAME + " TEXT NOT NULL UNIQUE, " +
                    GLOBAL_VARIABLE_COL_VALUE + " TEXT DEFAULT NULL, " +
                    GLOBAL_VARIABLE_COL_CAN_EDIT + " INTEGER, " +
                    GLOBAL_VARIABLE_COL_FROM_ACTION_EXPRESSION + " INTEGER " +
                    ")";

    private static final String GLOBAL_VARIABLE_TABLE_DROP =
            "DROP TABLE IF EXISTS " + GLOBAL_VARIABLE_TABLE_NAME;

    //</editor-fold desc="Table: global_variable">

    //<editor-fold desc="Table marker_on_task_related_map">

    public static final String MARKER_ON_TASK_RELATED_MAP_TABLE_NAME = "marker_on_task_related_map";

    /**
     * Links a marker to the task, form and form fields it came from. All columns are plain
     * integers.
     */
    public static final String MARKER_ON_TASK_RELATED_MAP_COL_BUSINESS_ID_FORM_FIELD_ID = "business_id_form_field_id";
    public static final String MARKER_ON_TASK_RELATED_MAP_COL_COORDINATES_FORM_FIELD_ID = "coordinates_form_field_id";
    public static final String MARKER_ON_TASK_RELATED_MAP_COL_FORM_ID = "form_id";
    public static final String MARKER_ON_TASK_RELATED_MAP_COL_TASK_ID = "task_id";
    public static final String MARKER_ON_TASK_RELATED_MAP_COL_MARKER_ON_MAP_ID = "marker_on_map_id";

    /**
     * Has no key, uniqueness rule or foreign key. Rows are not cleaned up when the referenced rows
     * go away, only when cleanTables recreates the table.
     */
    private static final String MARKER_ON_TASK_RELATED_MAP_TABLE_CREATE =
            "CREATE TABLE " + MARKER_ON_TASK_RELATED_MAP_TABLE_NAME + "(" +
                    MARKER_ON_TASK_RELATED_MAP_COL_BUSINESS_ID_FORM_FIELD_ID + " INTEGER, " +
                    MARKER_ON_TASK_RELATED_MAP_COL_COORDINATES_FORM_FIELD_ID + " INTEGER, " +
                    MARKER_ON_TASK_RELATED_MAP_COL_FORM_ID + " INTEGER, " +
                    MARKER_ON_TASK_RELATED_MAP_COL_TASK_ID + " INTEGER, " +
                    MARKER_ON_TASK_RELATED_MAP_COL_MARKER_ON_MAP_ID + " INTEGER " +
                    ")";

    private static final String MARKER_ON_TASK_RELATED_MAP_TABLE_DROP =
            "DROP TABLE IF EXISTS " + MARKER_ON_TASK_RELATED_MAP_TABLE_NAME;

    //</editor-fold desc="Table: marker_on_task_related_map">

    //<editor-fold desc="Table location_data">

    public static final String LOCATION_DATA_TABLE_NAME = "location_data";

    /**
     * Stored location entries: data as text and date as text, with an AUTOINCREMENT id giving
     * insertion order.
     */
    public static final String LOCATION_DATA_COL_ID = "id";
    public static final String LOCATION_DATA_COL_DATA = "data";
    public static final String LOCATION_DATA_COL_DATE = "date";

    /**
     * Created by the version-102 upgrade step. cleanTables drops and recreates it only on a token
     * reset.
     */
    private static final String LOCATION_DATA_TABLE_CREATE =
            "CREATE TABLE " + LOCATION_DATA_TABLE_NAME + "(" +
                    LOCATION_DATA_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    LOCATION_DATA_COL_DATA + " TEXT, " +
                    LOCATION_DATA_COL_DATE + " TEXT " +
                    ")";

    private static final String LOCATION_DATA_TABLE_DROP =
            "DROP TABLE IF EXISTS " + LOCATION_DATA_TABLE_NAME;

    //</editor-fold desc="Table: location_data">

    //<editor-fold desc="Table crew_member">

    public static final String CREW_MEMBER_TABLE_NAME = "crew_member";

    /**
     * Crew members with a unique name, a description and two integer flags, optional and selected.
     */
    public static final String CREW_MEMBER_COL_NAME = "name";
    public static final String CREW_MEMBER_COL_DESCRIPTION = "description";
    public static final String CREW_MEMBER_COL_OPTIONAL = "optional";
    public static final String CREW_MEMBER_COL_SELECTED = "selected";

    /**
     * name is NOT NULL UNIQUE. The version-55 upgrade step creates this table with the full
     * current definition.
     */
    private static final String CREW_MEMBER_TABLE_CREATE =
            "CREATE TABLE " + CREW_MEMBER_TABLE_NAME + "(" +
                    CREW_MEMBER_COL_NAME + " TEXT NOT NULL UNIQUE, " +
                    CREW_MEMBER_COL_DESCRIPTION + " TEXT, " +
                    CREW_MEMBER_COL_OPTIONAL + " INTEGER, " +
                    CREW_MEMBER_COL_SELECTED + " INTEGER " +
                    ")";

    private static final String CREW_MEMBER_TABLE_DROP =
            "DROP TABLE IF EXISTS " + CREW_MEMBER_TABLE_NAME;

    //</editor-fold desc="Table: crew_member">

    //<editor-fold desc="Table worker_shift_data">

    public static final String WORKER_SHIFT_DATA_TABLE_NAME = "worker_shift_data";

    /**
     * Worker shift records with start and end times as text, extra hours as an integer, a
     * last-update text column and a was_synchronized flag.
     */
    public static final String WORKER_SHIFT_DATA_COL_ID = "id";
    public static final String WORKER_SHIFT_DATA_COL_START_SHIFT_TIME = "start_shift_time";
    public static final String WORKER_SHIFT_DATA_COL_END_SHIFT_TIME = "end_shift_time";
    public static final String WORKER_SHIFT_DATA_COL_EXTRA_HOURS = "extra_hours";
    /**
     * The Java name says LAST_UPDATE, but the stored column is shift_last_update.
     */
    public static final String WORKER_SHIFT_DATA_COL_LAST_UPDATE = "shift_last_update";
    public static final String WORKER_SHIFT_DATA_COL_WAS_SYNCHRONIZED = "was_synchronized";

    /**
     * The AUTOINCREMENT id orders shift records. Created by the version-89 upgrade step, and reset
     * in cleanTables only on a token reset.
     */
    private static final String WORKER_SHIFT_DATA_TABLE_CREATE =
            "CREATE TABLE " + WORKER_SHIFT_DATA_TABLE_NAME + "(" +
                    WORKER_SHIFT_DATA_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    WORKER_SHIFT_DATA_COL_START_SHIFT_TIME + " TEXT, " +
                    WORKER_SHIFT_DATA_COL_END_SHIFT_TIME + " TEXT, " +
                    WORKER_SHIFT_DATA_COL_EXTRA_HOURS + " INTEGER, " +
                    WORKER_SHIFT_DATA_COL_LAST_UPDATE + " TEXT, " +
                    WORKER_SHIFT_DATA_COL_WAS_SYNCHRONIZED + " INTEGER " +
                    ")";

    private static final String WORKER_SHIFT_DATA_TABLE_DROP =
            "DROP TABLE IF EXISTS " + WORKER_SHIFT_DATA_TABLE_NAME;

    //</editor-fold desc="Table: worker_shift_data">

    //<editor-fold desc="Table current_shift">

    public static final String CURRENT_SHIFT_TABLE_NAME = "current_shift";

    /**
     * State of the shift in progress, split into separate date and time text columns for start,
     * pause, resume and closing.
     */
    public static final String CURRENT_SHIFT_COL_START_DATE = "start_date";
    public static final String CURRENT_SHIFT_COL_START_TIME = "start_time";
    public static final String CURRENT_SHIFT_COL_ADDITIONAL_HOURS = "additional_hours";
    public static final String CURRENT_SHIFT_COL_PAUSED_DATE = "paused_date";
    public static final String CURRENT_SHIFT_COL_PAUSED_TIME = "paused_time";
    public static final String CURRENT_SHIFT_COL_PAUSED_REASON = "paused_reason";
    public static final String CURRENT_SHIFT_COL_RESUME_DATE = "resume_date";
    public static final String CURRENT_SHIFT_COL_RESUME_TIME = "resume_time";
    public static final String CURRENT_SHIFT_COL_CLOSING_DATE = "closing_date";
    public static final String CURRENT_SHIFT_COL_CLOSING_TIME = "closing_time";

    /**
     * Holds a single row that insertInTableCurrentShift inserts right after each creation: in
     * onCreate, in the version-120 upgrade step and in cleanTables.
     */
    private static final String CURRENT_SHIFT_TABLE_CREATE =
            "CREATE TABLE " + CURRENT_SHIFT_TABLE_NAME + "(" +
                    CURRENT_SHIFT_COL_START_DATE + " TEXT, " +
                    CURRENT_SHIFT_COL_START_TIME + " TEXT, " +
                    CURRENT_SHIFT_COL_ADDITIONAL_HOURS + " INTEGER, " +
                    CURRENT_SHIFT_COL_PAUSED_DATE + " TEXT, " +
                    CURRENT_SHIFT_COL_PAUSED_TIME + " TEXT, " +
                    CURRENT_SHIFT_COL_PAUSED_REASON + " TEXT, " +
                    CURRENT_SHIFT_COL_RESUME_DATE + " TEXT, " +
                    CURRENT_SHIFT_COL_RESUME_TIME + " TEXT, " +
                    CURRENT_SHIFT_COL_CLOSING_DATE + " TEXT, " +
                    CURRENT_SHIFT_COL_CLOSING_TIME + " TEXT " +
                    ")";

    private static final String CURRENT_SHIFT_TABLE_DROP =
            "DROP TABLE IF EXISTS " + CURRENT_SHIFT_TABLE_NAME;

    //</editor-fold desc="Table: current_shift">

    //<editor-fold desc="Table shift_event">

    public static final String SHIFT_EVENT_TABLE_NAME = "shift_event";

    /**
     * Shift event log with an event name, dates, an hours count, a reason and a was_synchronized
     * flag.
     */
    public static final String SHIFT_EVENT_COL_EVENT = "event";
    public static final String SHIFT_EVENT_COL_EVENT_DATE = "event_date";
    public static final String SHIFT_EVENT_COL_SHIFT_END_DATE = "shift_end_date";
    public static final String SHIFT_EVENT_COL_HOURS = "hours";
    public static final String SHIFT_EVENT_COL_REASON = "reason";
    public static final String SHIFT_EVENT_COL_WAS_SYNCHRONIZED = "was_synchronized";

    /**
     * No key, so repeated events are kept as separate rows. Created together with current_shift in
     * the version-120 upgrade step.
     */
    private static final String SHIFT_EVENT_TABLE_CREATE =
            "CREATE TABLE " + SHIFT_EVENT_TABLE_NAME + "(" +
                    SHIFT_EVENT_COL_EVENT + " TEXT, " +
                    SHIFT_EVENT_COL_EVENT_DATE + " TEXT, " +
                    SHIFT_EVENT_COL_SHIFT_END_DATE + " TEXT, " +
                    SHIFT_EVENT_COL_HOURS + " INTEGER, " +
                    SHIFT_EVENT_COL_REASON + " TEXT, " +
                    SHIFT_EVENT_COL_WAS_SYNCHRONIZED + " INTEGER " +
                    ")";

    private static final String SHIFT_EVENT_TABLE_DROP =
            "DROP TABLE IF EXISTS " + SHIFT_EVENT_TABLE_NAME;

    //</editor-fold desc="Table: shift_event">

    //<editor-fold desc="Table work_order">

    public static final String WORK_ORDER_TABLE_NAME = "work_order";

    /**
     * Work order settings. Most columns were added by upgrade steps that run only when the table
     * already existed, that is for oldVersion 67 or higher.
     */
    public static final String WORK_ORDER_COL_BUSINESS_ID = "business_id";
    public static final String WORK_ORDER_COL_DESCRIPTION = "description";
    public static final String WORK_ORDER_COL_TASK_TTS_COLUMN_NAME = "task_tts_column_name";
    public static final String WORK_ORDER_COL_TASK_TTS_USE_AS_TITLE = "task_tts_use_as_title";
    public static final String WORK_ORDER_COL_TASK_TTS_SEARCH_MODE = "task_tts_search_mode";
    public static final String WORK_ORDER_COL_TASK_TTS_SEARCH_TYPE = "task_tts_search_type";
    public static final String WORK_ORDER_COL_REMOTE_CREATION_TASK_TYPE = "remote_creation_task_type";
    public static final String WORK_ORDER_COL_USAGE_MODES = "usage_modes";
    public static final String WORK_ORDER_COL_CLOSE_MODE = "close_mode";
    public static final String WORK_ORDER_COL_ENABLE_CHECK_TO_CLOSE = "enable_check_to_close";
    public static final String WORK_ORDER_COL_STRICT_ORDER = "strict_order";
    public static final String WORK_ORDER_COL_STATE = "state";

    /**
     * No key and no uniqueness on business_id. cleanTables drops and recreates this table on every
     * call.
     */
    private static final String WORK_ORDER_TABLE_CREATE =
            "CREATE TABLE " + WORK_ORDER_TABLE_NAME + "(" +
                    WORK_ORDER_COL_BUSINESS_ID + " TEXT, " +
                    WORK_ORDER_COL_DESCRIPTION + " TEXT, " +
                    WORK_ORDER_COL_TASK_TTS_COLUMN_NAME + " TEXT, " +
                    WORK_ORDER_COL_TASK_TTS_USE_AS_TITLE + " INTEGER, " +
                    WORK_ORDER_COL_TASK_TTS_SEARCH_MODE + " TEXT, " +
                    WORK_ORDER_COL_TASK_TTS_SEARCH_TYPE + " TEXT, " +
                    WORK_ORDER_COL_REMOTE_CREATION_TASK_TYPE + " TEXT, " +
                    WORK_ORDER_COL_USAGE_MODES + " TEXT, " +
                    WORK_ORDER_COL_CLOSE_MODE + " TEXT, " +
                    WORK_ORDER_COL_ENABLE_CHECK_TO_CLOSE + " INTEGER, " +
                    WORK_ORDER_COL_STRICT_ORDER + " INTEGER, " +
                    WORK_ORDER_COL_STATE + " TEXT " +
                    ")";

    private static final String WORK_ORDER_TABLE_DROP =
            "DROP TABLE IF EXISTS " + WORK_ORDER_TABLE_NAME;

    //</editor-fold desc="Table: work_order">

    //<editor-fold desc="Table centrality_message">

    public static final String CENTRALITY_MESSAGE_TABLE_NAME = "centrality_message";

    /**
     * Messages with importance, icon code, date, sender, body and page. icon_code and message_page
     * were added by the version-117 and version-116 upgrade steps.
     */
    public static final String CENTRALITY_MESSAGE_COL_ID = "id";
    public static final String CENTRALITY_MESSAGE_COL_IMPORTANCE = "importance";
    public static final String CENTRALITY_MESSAGE_COL_ICON_CODE = "icon_code";
    public static final String CENTRALITY_MESSAGE_COL_DATE = "date";
    public static final String CENTRALITY_MESSAGE_COL_SENDER = "sender";
    public static final String CENTRALITY_MESSAGE_COL_MESSAGE = "message";
    public static final String CENTRALITY_MESSAGE_COL_MESSAGE_PAGE = "message_page";

    /**
     * The AUTOINCREMENT id keeps message ids strictly increasing. Created by the version-70
     * upgrade step.
     */
    private static final String CENTRALITY_MESSAGE_TABLE_CREATE =
            "CREATE TABLE " + CENTRALITY_MESSAGE_TABLE_NAME + "(" +
                    CENTRALITY_MESSAGE_COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    CENTRALITY_MESSAGE_COL_IMPORTANCE + " TEXT, " +
                    CENTRALITY_MESSAGE_COL_ICON_CODE + " TEXT, " +
                    CENTRALITY_MESSAGE_COL_DATE + " TEXT, " +
                    CENTRALITY_MESSAGE_COL_SENDER + " TEXT, " +
                    CENTRALITY_MESSAGE_COL_MESSAGE + " TEXT, " +
                    CENTRALITY_MESSAGE_COL_MESSAGE_PAGE + " TEXT " +
                    ")";

    private static final String CENTRALITY_MESSAGE_TABLE_DROP =
            "DROP TABLE IF EXISTS " + CENTRALITY_MESSAGE_TABLE_NAME;

    //</editor-fold desc="Table: centrality_message">

    //<editor-fold desc="Table translation">

    public static final String TRANSLATION_TABLE_NAME = "translation";

    /**
     * Translation labels keyed by name.
     */
    public static final String TRANSLATION_COL_NAME = "name";
    public static final String TRANSLATION_COL_LABEL = "label";

    /**
     * name is NOT NULL UNIQUE, so each key has one label, and inserting an existing key fails.
     */
    private static final String TRANSLATION_TABLE_CREATE =
            "CREATE TABLE " + TRANSLATION_TABLE_NAME + "(" +
                    TRANSLATION_COL_NAME + " TEXT NOT NULL UNIQUE," +
                    TRANSLATION_COL_LABEL + " TEXT" +
                    ")";

    private static final String TRANSLATION_TABLE_DROP =
            "DROP TABLE IF EXISTS " + TRANSLATION_TABLE_NAME;

    //</editor-fold desc="Table: translation">

    //<editor-fold desc="Table user_activity_log">

    public static final String USER_ACTIVITY_LOG_TABLE_NAME = "user_activity_log";

    /**
     * Activity log rows with a business id, a date, a description and a was_synchronized flag.
     */
    public static final String USER_ACTIVITY_LOG_COL_BUSINESS_ID = "business_id";
    public static final String USER_ACTIVITY_LOG_COL_DATE = "date";
    public static final String USER_ACTIVITY_LOG_COL_DESCRIPTION = "description";
    public static final String USER_ACTIVITY_LOG_COL_WAS_SYNCHRONIZED = "was_synchronized";

    /**
     * No key. business_id was added by the version-84 upgrade step only for files that already had
     * the table.
     */
    private static final String USER_ACTIVITY_LOG_TABLE_CREATE =
            "CREATE TABLE " + USER_ACTIVITY_LOG_TABLE_NAME + "(" +
                    USER_ACTIVITY_LOG_COL_BUSINESS_ID + " TEXT, " +
                    USER_ACTIVITY_LOG_COL_DATE + " TEXT, " +
                    USER_ACTIVITY_LOG_COL_DESCRIPTION + " TEXT, " +
                    USER_ACTIVITY_LOG_COL_WAS_SYNCHRONIZED + " INTEGER " +
                    ")";

    private static final String USER_ACTIVITY_LOG_TABLE_DROP =
            "DROP TABLE IF EXISTS " + USER_ACTIVITY_LOG_TABLE_NAME;

    //</editor-fold desc="Table: user_activity_log">

    //<editor-fold desc="Table remote_task_type_def">

    public static final String REMOTE_TASK_TYPE_DEF_TABLE_NAME = "remote_task_type_def";

    /**
     * Remote task type definitions keyed by a unique name. form_def_id is a plain integer with no
     * reference clause.
     */
    public static final String REMOTE_TASK_TYPE_DEF_COL_FORM_DEF_ID = "form_def_id";
    public static final String REMOTE_TASK_TYPE_DEF_COL_NAME = "name";
    public static final String REMOTE_TASK_TYPE_DEF_COL_DISPLAY_NAME = "display_name";
    public static final String REMOTE_TASK_TYPE_DEF_COL_EXECUTION_RESTRICTION = "execution_restriction";
    public static final String REMOTE_TASK_TYPE_DEF_COL_AUTO_ACCEPT = "auto_accept";
    public static final String REMOTE_TASK_TYPE_DEF_COL_REJECTION_ALLOWED = "rejection_allowed";
    public static final String REMOTE_TASK_TYPE_DEF_COL_STOP_ALLOWED = "stop_allowed";
    public static final String REMOTE_TASK_TYPE_DEF_COL_IS_JOINABLE = "is_joinable";
    public static final String REMOTE_TASK_TYPE_DEF_COL_PRE_COMPLETED_STATE_ALLOWED = "pre_completed_state_allowed";
    public static final String REMOTE_TASK_TYPE_DEF_COL_PUBLISHED = "published";
    public static final String REMOTE_TASK_TYPE_DEF_COL_REQUIRE_AUTH_CODE = "require_auth_code";
    public static final String REMOTE_TASK_TYPE_DEF_COL_REQUIRE_SUMMARY = "require_summary";

    /**
     * name is NOT NULL UNIQUE. The integer flag columns mirror task's permission flags, and
     * several were added by upgrade steps limited to oldVersion 80 and up.
     */
    private static final String REMOTE_TASK_TYPE_DEF_TABLE_CREATE =
            "CREATE TABLE " + REMOTE_TASK_TYPE_DEF_TABLE_NAME + "(" +
                    REMOTE_TASK_TYPE_DEF_COL_FORM_DEF_ID + " INTEGER, " +
                    REMOTE_TASK_TYPE_DEF_COL_NAME + " TEXT NOT NULL UNIQUE, " +
                    REMOTE_TASK_TYPE_DEF_COL_DISPLAY_NAME + " TEXT, " +
                    REMOTE_TASK_TYPE_DEF_COL_EXECUTION_RESTRICTION + " TEXT, " +
                    REMOTE_TASK_TYPE_DEF_COL_AUTO_ACCEPT + " INTEGER, " +
                    REMOTE_TASK_TYPE_DEF_COL_REJECTION_ALLOWED + " INTEGER, " +
                    REMOTE_TASK_TYPE_DEF_COL_STOP_ALLOWED + " INTEGER, " +
                    REMOTE_TASK_TYPE_DEF_COL_IS_JOINABLE + " INTEGER, " +
                    REMOTE_TASK_TYPE_DEF_COL_PUBLISHED + " INTEGER, " +
                    REMOTE_TASK_TYPE_DEF_COL_PRE_COMPLETED_STATE_ALLOWED + " INTEGER, " +
                    REMOTE_TASK_TYPE_DEF_COL_REQUIRE_AUTH_CODE + " INTEGER, " +
                    REMOTE_TASK_TYPE_DEF_COL_REQUIRE_SUMMARY + " INTEGER " +
                    ")";

    private static final String REMOTE_TASK_TYPE_DEF_TABLE_DROP =
            "DROP TABLE IF EXISTS " + REMOTE_TASK_TYPE_DEF_TABLE_NAME;

    //</editor-fold desc="Table: remote_task_type_def">

    //<editor-fold desc="Table wfm_dt_crew">

    public static final String CREW_TABLE_NAME = "wfm_dt_crew";

    /**
     * Crew table registered in table_def by insertInTableCrew and dropped by the registry loop in
     * cleanTables.
     */
    public static final String CREW_COL_NAME = "name";
    public static final String CREW_COL_DESCRIPTION = "description";

    /**
     * IF NOT EXISTS lets the version-81 upgrade step and cleanTables run this without failing when
     * the table is still present. There is no DROP constant.
     */
    private static final String CREW_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + CREW_TABLE_NAME + "(" +
                    CREW_COL_NAME + " TEXT NOT NULL UNIQUE, " +
                    CREW_COL_DESCRIPTION + " TEXT " +
                    ")";

    //</editor-fold desc="Table: wfm_dt_crew">

    //<editor-fold desc="Table wfm_dt_crew_member">

    public static final String DT_CREW_MEMBER_TABLE_NAME = "wfm_dt_crew_member";

    /**
     * Crew member table registered by insertInTableCrewMember, which lists id, name and
     * description as its fields.
     */
    public static final String DT_CREW_MEMBER_COL_ID = "id";
    public static final String DT_CREW_MEMBER_COL_NAME = "name";
    public static final String DT_CREW_MEMBER_COL_DESCRIPTIN = "description";

    /**
     * IF NOT EXISTS for the same reason as CREW_TABLE_CREATE. On a token reset the registry loop
     * drops the table before this statement recreates it.
     */
    private static final String DT_CREW_MEMBER_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DT_CREW_MEMBER_TABLE_NAME + "(" +
                    DT_CREW_MEMBER_COL_ID + " INTREGER NOT NULL PRIMARY KEY, " +
                    DT_CREW_MEMBER_COL_NAME + " TEXT, " +
                    DT_CREW_MEMBER_COL_DESCRIPTIN + " TEXT " +
                    ")";

    //</editor-fold desc="Table: wfm_dt_crew_member">

    //<editor-fold desc="Table wfm_dt_vehicle">

    public static final String VEHICLE_TABLE_NAME = "wfm_dt_vehicle";

    /**
     * Vehicle table keyed by a unique business id and registered by insertInTableVehicle.
     */
    public static final String VEHICLE_COL_BUSINESS_ID = "business_id";
    public static final String VEHICLE_COL_NAME = "name";

    /**
     * IF NOT EXISTS lets the statement run again after the registry drop in cleanTables or during
     * the version-81 upgrade step without error.
     */
    private static final String VEHICLE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + VEHICLE_TABLE_NAME + "(" +
                    VEHICLE_COL_BUSINESS_ID + " TEXT NOT NULL UNIQUE, " +
                    VEHICLE_COL_NAME + " TEXT " +
                    ")";

    //</editor-fold desc="Table: wfm_dt_vehicle">

    private static GNATDbHelper localInstance;
    /**
     * Used for file paths, settings and the task manager through casts to OsmandApplication. The
     * cast in cleanTables applies to this object directly rather than to its application context.
     */
    private final Context context;

    /**
     * Private so that initInstance is the only way to build the helper. The null argument selects
     * the default cursor factory.
     */
    private GNATDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. Later calls keep the
     * first context and ignore the one passed in.
     */
    public static synchronized void initInstance(Context context) {
        if (localInstance == null) {
            localInstance = new GNATDbHelper(context);
        }
    }

    /**
     * Not synchronized and never creates the helper. Calling it before initInstance throws
     * GNATDbHelperException, so initInstance must run first.
     */
    public static GNATDbHelper getInstance() throws GNATDbHelperException {
        if (localInstance != null) {
            return localInstance;
        } else {
            throw new GNATDbHelperException("The instance is null.");
        }
    }

    /**
     * Adds one reference on top of the database that the base helper returns.
     * SQLiteDatabase.close() releases one reference, so each caller should close once per call,
     * and the shared connection stays open until every added reference is released.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        // The extra reference makes a caller's close() undo only its own acquire instead of
        // closing the connection that other callers share.
        db.acquireReference();
        return db;
    }

    /**
     * Same reference-counting rule as getWritableDatabase: one acquire per call, to be balanced by
     * one close.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = super.getReadableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Runs only for a new file, inside the transaction the base helper opens. The insert helpers
     * called here open nested transactions, which commit only if this one commits.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        // The base helper already runs onCreate inside a transaction, so this begins a nested one
        // on the same connection.
        SQLiteDatabase db = beginTransaction(database, "onCreate");

        try {
            // The terminal table is created and filled first. Nothing later in this method reads
            // it.
            db.execSQL(TERMINAL_TABLE_CREATE);
            // A single timestamp is reused for both sync columns so that they hold the same value.
            String now = GNATUtils.calendarDateTimeToString(Calendar.getInstance());
            // Inserts the one terminal row that updateTerminal later updates with no WHERE clause.
            // Its values match the token-reset branch of updateTerminal: both sync stamps set to
            // now, message id and table-def token 0, everything else null. now is placed inside
            // quotes in the SQL text rather than bound as a parameter.
            db.execSQL(
                    "INSERT INTO " + TERMINAL_TABLE_NAME +
                            "(" +
                            TERMINAL_COL_LAST_SYNC + ", " +
                            TERMINAL_COL_LAST_SYNC_HIGH_SPEED_NETWORK + ", " +
                            TERMINAL_COL_TOKEN + ", " +
                            TERMINAL_COL_PENDING_ACTIVITY_SYNC_TOKEN + ", " +
                            TERMINAL_COL_MESSAGE_ID + ", " +
                            TERMINAL_COL_LAST_MESSAGE + ", " +
                            TERMINAL_COL_TOKEN_TABLE_DEF + ", " +
                            TERMINAL_COL_HAS_MORE_TOKEN_TABLE_DEF + ", " +
                            TERMINAL_COL_LAST_SYNC_TABLE_DEF +
                            ") " +
                            "VALUES('" + now + "', '" + now + "', null, null, 0, null, 0, null, null)"
            );

            // Schema creation in the same order as the constants. Tables with REFERENCES clauses
            // do not need their parent to exist at creation time, but each insert helper below
            // must run after the tables it writes to.
            db.execSQL(PENDING_MESSAGE_TABLE_CREATE);
            db.execSQL(PENDING_MESSAGE_BIG_TABLE_CREATE);
            db.execSQL(FORM_DEF_TABLE_CREATE);
            db.execSQL(FORM_DEF_FIELD_TABLE_CREATE);
            db.execSQL(FORM_DEF_FIELD_FORM_DEF_RELATION_TABLE_CREATE);
            db.execSQL(FORM_VALIDATION_TABLE_CREATE);
            db.execSQL(FORM_TABLE_CREATE);
            db.execSQL(FORM_DATA_TABLE_CREATE);
            db.execSQL(FORM_DATA_SMALL_PICTURE_TABLE_CREATE);
            db.execSQL(TASK_TABLE_CREATE);
            // Creo un índice sobre el business_id de las tareas.
            db.execSQL(TASK_TABLE_INDEX_CREATE);
            db.execSQL(TASK_TAG_TABLE_CREATE);
            db.execSQL(JOINED_TASK_TABLE_CREATE);
            db.execSQL(REMOTE_FORM_TABLE_CREATE);
            db.execSQL(TASK_ACTIVITY_TABLE_CREATE);
            db.execSQL(TABLE_DEF_TABLE_CREATE);
            db.execSQL(TABLE_DEF_FIELD_TABLE_CREATE);
            db.execSQL(TABLE_SEARCH_TABLE_CREATE);
            db.execSQL(SEARCH_OBJECT_MAP_TABLE_CREATE);
            // Ahora registro a mano en table_def y table_def_field las tablas de búsqueda y de objetos del mapa.
            insertInTableSearch(db);
            // Registers the map object table and its six columns in table_def and table_def_field.
            // SEARCH_OBJECT_MAP_TABLE_CREATE above has already created the table itself.
            insertInTableMapObject(db);
            db.execSQL(PENDING_ACTIVITY_TABLE_CREATE);
            db.execSQL(TERMINAL_EVENT_TABLE_CREATE);
            db.execSQL(MARKER_ON_MAP_TABLE_CREATE);
            db.execSQL(LOCAL_VARIABLE_TABLE_CREATE);
            db.execSQL(GLOBAL_VARIABLE_TABLE_CREATE);
            db.execSQL(LOCATION_DATA_TABLE_CREATE);
            db.execSQL(CREW_MEMBER_TABLE_CREATE);
            db.execSQL(WORKER_SHIFT_DATA_TABLE_CREATE);
            db.execSQL(CURRENT_SHIFT_TABLE_CREATE);
            // Needs current_shift to exist. It adds the one all-null row that the shift state
            // lives in.
            insertInTableCurrentShift(db);
            db.execSQL(SHIFT_EVENT_TABLE_CREATE);
            db.execSQL(CENTRALITY_MAP_LAYER_TABLE_CREATE);
            db.execSQL(WORK_ORDER_TABLE_CREATE);
            db.execSQL(CENTRALITY_MESSAGE_TABLE_CREATE);
            db.execSQL(TRANSLATION_TABLE_CREATE);
            db.execSQL(USER_ACTIVITY_LOG_TABLE_CREATE);
            db.execSQL(REMOTE_TASK_TYPE_DEF_TABLE_CREATE);
            db.execSQL(MARKER_ON_TASK_RELATED_MAP_TABLE_CREATE);
            db.execSQL(CREW_TABLE_CREATE);
            // Each crew-related table is created right before its registration. The registration
            // writes only to table_def and table_def_field, which exist by now.
            insertInTableCrew(db);
            db.execSQL(DT_CREW_MEMBER_TABLE_CREATE);
            insertInTableCrewMember(db);
            db.execSQL(VEHICLE_TABLE_CREATE);
            insertInTableVehicle(db);
            // Writes one form_def row and four form_def_field rows. It relies on form_def not yet
            // holding the crew form's unique name, which holds on a fresh file.
            insertFormCrewConfiguration(db);
            // Without this call endTransaction rolls back everything above. Because the
            // transaction is nested, that rollback also fails the base helper's transaction.
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on error. An exception still propagates past this finally, so
            // the tile cleanup below is skipped when creation fails.
            db.endTransaction();
        }

        // Borro todos los archivos de tiles al crear la db.
        OsmandApplication osmApp = (OsmandApplication) context.getApplicationContext();
        // Deletes the files under the app's tiles/ directory only after the schema transaction has
        // ended without an exception. This file work is not part of the database transaction.
        Algorithms.removeAllFiles(osmApp.getAppPath("tiles/"));
    }

    /**
     * The base helper calls this inside its own transaction, which also stores the new version. A
     * caught exception here leaves the nested transaction unmarked; Android then rolls back the
     * enclosing one too, so the stored version stays old and the upgrade runs again the next time
     * the helper opens the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Nested transaction so that every step of updateTablesOldVersion commits or rolls back as
        // one unit.
        SQLiteDatabase db = beginTransaction(database, "onUpgrade");
        try {

            // Runs every step whose threshold is above oldVersion, in increasing order. newVersion
            // is not consulted; the chain always goes up to the current schema.
            updateTablesOldVersion(db, oldVersion);

            // Reached only when every step finished without throwing. A partial upgrade is never
            // marked successful.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // The exception is printed and swallowed, so getWritableDatabase returns normally even
            // though all schema changes from this pass are rolled back. Settings already written
            // by upgrade steps are not undone.
            e.printStackTrace();
        } finally {
            // Ends the nested transaction, committing it only if setTransactionSuccessful ran
            // above.
            db.endTransaction();
        }
    }

    /**
     * Steps are cumulative. For example, oldVersion 110 runs the steps for 111 through 120 and
     * skips all earlier ones, while oldVersion 40 runs every step. A plain CREATE TABLE or ADD
     * COLUMN throws if the table or column already exists, and apart from the guarded version-51
     * step such a throw cancels the whole upgrade in onUpgrade. Each step must therefore match
     * what older files actually contain.
     */
    private void updateTablesOldVersion(SQLiteDatabase db, int oldVersion) {

        // Only files older than version 43 get these two columns. timeout receives the text
        // default 'null' here, while the create statement gives it no default.
        if (oldVersion < 43) {
            // En la versión 43 se agregó los campos accuracy y timeout en la table form_def_field.
            db.execSQL(
                    "ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " " +
                            "ADD COLUMN " + FORM_DEF_FIELD_COL_ACCURACY + " TEXT DEFAULT 'null'"
            );
            db.execSQL(
                    "ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " " +
                            "ADD COLUMN " + FORM_DEF_FIELD_COL_TIMEOUT + " INTEGER DEFAULT 'null'"

            );
        }
        // The CREATE TABLE has no IF NOT EXISTS, so this step assumes files older than version 44
        // have no joined_task table.
        if (oldVersion < 44) {
            // En la versión 44 se crea la table joined_task y se agrega la columna is_joinable a la table task.
            db.execSQL(JOINED_TASK_TABLE_CREATE);
            db.execSQL(
                    "ALTER TABLE " + TASK_TABLE_NAME + " " +
                            "ADD COLUMN " + TASK_COL_IS_JOINABLE + " INTEGER DEFAULT 0"
            );
        }
        // New columns default to 1, so existing field rows count as allowing both adding and
        // removing.
        if (oldVersion < 47) {
            // En la versión 47 se agregaron dos atributos a form_def_field
            db.execSQL(
                    "ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " " +
                            "ADD COLUMN " + FORM_DEF_FIELD_COL_ADD_ALLOWED + " INTEGER DEFAULT 1"
            );
            db.execSQL(
                    "ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " " +
                            "ADD COLUMN " + FORM_DEF_FIELD_COL_REMOVE_ALLOWED + " INTEGER DEFAULT 1"
            );
        }
        // Existing field rows get 0 for map selection.
        if (oldVersion < 48) {
            db.execSQL(
                    "ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " " +
                            "ADD COLUMN " + FORM_DEF_FIELD_COL_MAP_SELECTION_ALLOWED + " INTEGER DEFAULT 0"
            );
        }
        // Adds action_expression to form_def_field for files older than 49. The version-51 step
        // tries the same column again and guards that attempt.
        if (oldVersion < 49) {
            db.execSQL(
                    "ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " " +
                            "ADD COLUMN " + FORM_DEF_FIELD_COL_ACTION_EXPRESSION + " TEXT DEFAULT NULL"
            );
        }
        // Existing field rows get SQL NULL as their default expression.
        if (oldVersion < 50) {
            db.execSQL(
                    "ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " " +
                            "ADD COLUMN " + FORM_DEF_FIELD_COL_DEFAULT_EXPRESSION + " TEXT DEFAULT NULL"
            );
        }
        // For oldVersion below 49 the version-49 step has already added action_expression, so this
        // ALTER throws a duplicate-column error. The catch prints it and lets the upgrade
        // continue, because a failed ALTER does not end the SQLite transaction.
        if (oldVersion < 51) {
            try {
                db.execSQL("" +
                        "ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " " +
                        "ADD COLUMN " + FORM_DEF_FIELD_COL_ACTION_EXPRESSION + " TEXT DEFAULT NULL");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Creates marker_on_map with the full current definition, including is_remote. That is why
        // the version-63 step is limited to oldVersion 52 and up.
        if (oldVersion < 52) {
            db.execSQL(MARKER_ON_MAP_TABLE_CREATE);
        }
        // Creates global_variable with can_edit and from_action_expression already present, so the
        // later ADD COLUMN steps for those columns require oldVersion of at least 53.
        if (oldVersion < 53) {
            db.execSQL(GLOBAL_VARIABLE_TABLE_CREATE);
        }
        // Retires the old map_object table. The search object map table created below takes its
        // place.
        if (oldVersion < 54) {
            // IF EXISTS keeps the step from failing on files where map_object was never created.
            db.execSQL("DROP TABLE IF EXISTS map_object");
            // The table_def_field rows go first because the subquery finds map_object's id through
            // its table_def row. Deleting that row first would make the subquery return NULL and
            // leave the field rows behind.
            db.execSQL("delete from table_def_field where table_def_id = (select id from table_def where name = 'map_object')");
            db.execSQL("delete from table_def where name = 'map_object'");
            // IF NOT EXISTS in this statement keeps the step from failing if the table is already
            // present.
            db.execSQL(SEARCH_OBJECT_MAP_TABLE_CREATE);
        }
        // Adds users to remote_form and task_activity, then creates crew_member with its current
        // definition.
        if (oldVersion < 55) {
            db.execSQL("ALTER TABLE " + REMOTE_FORM_TABLE_NAME + " " +
                    "ADD COLUMN " + REMOTE_FORM_COL_USERS + " TEXT");
            db.execSQL("ALTER TABLE " + TASK_ACTIVITY_TABLE_NAME + " ADD COLUMN " + TASK_ACTIVITY_COL_USERS + " TEXT");
            db.execSQL(CREW_MEMBER_TABLE_CREATE);
        }
        if (oldVersion < 56) {
            db.execSQL(CENTRALITY_MAP_LAYER_TABLE_CREATE);
        }
        if (oldVersion < 57) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_DEPENDS + " TEXT");
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_WORK_ORDER + " TEXT");
        }
        // The lower bound skips the ALTER when the version-53 step created global_variable in this
        // same pass, because that definition already has can_edit. For example, oldVersion 50
        // creates the table and skips this step, while oldVersion 55 adds the column here.
        if (oldVersion < 58 && oldVersion >= 53) {
            db.execSQL("ALTER TABLE " + GLOBAL_VARIABLE_TABLE_NAME + " ADD COLUMN " + GLOBAL_VARIABLE_COL_CAN_EDIT + " INTEGER DEFAULT 0");
        }
        // Existing field rows get the text default '1', the same default the create statement
        // uses.
        if (oldVersion < 59) {
            db.execSQL("ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " ADD COLUMN " + FORM_DEF_FIELD_COL_CARDINALITY + " TEXT DEFAULT '1'");
        }
        if (oldVersion < 60) {
            db.execSQL(LOCAL_VARIABLE_TABLE_CREATE);
        }
        if (oldVersion < 61) {
            db.execSQL("ALTER TABLE " + FORM_DEF_TABLE_NAME + " ADD COLUMN " + FORM_DEF_COL_INIT_EXPRESSION + " TEXT ");
        }
        // The lower bound matches the version-52 step: files at version 52 to 62 already have
        // marker_on_map without is_remote, while older files get it from the full create statement
        // in this pass.
        if (oldVersion < 63 && oldVersion >= 52) {
            db.execSQL("ALTER TABLE " + MARKER_ON_MAP_TABLE_NAME + " ADD COLUMN " + MARKER_ON_MAP_COL_IS_REMOTE + " INTEGER DEFAULT 1");
        }
        // Creates the business_id index for files older than 64. Newer files already have it, and
        // creating it again would fail.
        if (oldVersion < 64) {
            db.execSQL(TASK_TABLE_INDEX_CREATE);
        }
        if (oldVersion < 65) {
            db.execSQL("ALTER TABLE " + FORM_DEF_TABLE_NAME + " ADD COLUMN " + FORM_DEF_COL_ATTRIBUTE_ORDER_FOR_GRID + " TEXT DEFAULT NULL");
        }
        // Creates pending_message with an AUTOINCREMENT id. onCreate creates the same definition
        // on fresh files.
        if (oldVersion < 66) {
            db.execSQL(PENDING_MESSAGE_TABLE_CREATE);
        }
        // Creates work_order with every current column. All later work_order ADD COLUMN steps
        // therefore require oldVersion of at least 67.
        if (oldVersion < 67) {
            db.execSQL(WORK_ORDER_TABLE_CREATE);
        }
        if (oldVersion < 68) {
            // Cambio el default.
            OsmandApplication app = (OsmandApplication) context.getApplicationContext();
            // A settings write outside SQLite. It persists even if a later step fails and the
            // database changes roll back.
            app.getSettings().CENTRALITY_INTERVAL_GPS_LOC_TIME.set(1);

        }
        // Existing terminal rows get NULL for the new column.
        if (oldVersion < 69) {
            db.execSQL("ALTER TABLE " + TERMINAL_TABLE_NAME + " ADD COLUMN " + TERMINAL_COL_LAST_SYNC_TABLE_DEF + " TEXT DEFAULT NULL");
        }
        if (oldVersion < 70) {
            db.execSQL(CENTRALITY_MESSAGE_TABLE_CREATE);
        }
        if (oldVersion < 71) {
            db.execSQL("ALTER TABLE " + REMOTE_FORM_TABLE_NAME + " ADD COLUMN " + REMOTE_FORM_COL_WAS_SYNCHRONIZED + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 72) {
            db.execSQL(PENDING_MESSAGE_BIG_TABLE_CREATE);
        }
        if (oldVersion < 73) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_REJECTION_ALLOWED + " INTEGER DEFAULT 1");
        }
        if (oldVersion < 74) {
            db.execSQL(TRANSLATION_TABLE_CREATE);
        }
        if (oldVersion < 75) {
            db.execSQL("ALTER TABLE " + FORM_DEF_TABLE_NAME + " ADD COLUMN " + FORM_DEF_COL_SAVE_EXPRESSION + " TEXT ");
        }
        // The lower bound skips the ALTER when the version-60 step just created local_variable
        // with is_nested. For example, oldVersion 59 creates the table and skips this step, while
        // oldVersion 70 adds the column.
        if (oldVersion < 76 && oldVersion >= 60) {
            db.execSQL("ALTER TABLE " + LOCAL_VARIABLE_TABLE_NAME + " ADD COLUMN " + LOCAL_VARIABLE_COL_IS_NESTED + " INTEGER DEFAULT 0 ");
        }
        if (oldVersion < 77) {
            db.execSQL(USER_ACTIVITY_LOG_TABLE_CREATE);
        }
        // Existing tasks default to 0 for is_remote.
        if (oldVersion < 78) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_IS_REMOTE + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 79) {
            db.execSQL("ALTER TABLE " + TASK_ACTIVITY_TABLE_NAME + " ADD COLUMN " + TASK_ACTIVITY_COL_LOCATION + " TEXT ");
        }
        // Creates remote_task_type_def with every current column. The later ADD COLUMN steps for
        // this table therefore require oldVersion of at least 80.
        if (oldVersion < 80) {
            db.execSQL(REMOTE_TASK_TYPE_DEF_TABLE_CREATE);
        }
        // The same create-then-register sequence that onCreate uses for the crew, crew member and
        // vehicle tables, followed by the built-in crew form. Registration and the form insert
        // rely on table_def and form_def not yet holding these names.
        if (oldVersion < 81) {
            db.execSQL(CREW_TABLE_CREATE);
            insertInTableCrew(db);
            db.execSQL(DT_CREW_MEMBER_TABLE_CREATE);
            insertInTableCrewMember(db);
            db.execSQL(VEHICLE_TABLE_CREATE);
            insertInTableVehicle(db);
            insertFormCrewConfiguration(db);
        }
        if (oldVersion < 82) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_AUTH_CODE + " TEXT");
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_REQUIRE_AUTH_CODE + " INTEGER DEFAULT 0");
            // For oldVersion below 80, the table created in this pass already has
            // require_auth_code, so adding it again would fail. For example, oldVersion 79 skips
            // this ALTER and oldVersion 81 runs it.
            if (oldVersion >= 80) {
                db.execSQL("ALTER TABLE " + REMOTE_TASK_TYPE_DEF_TABLE_NAME + " ADD COLUMN " + REMOTE_TASK_TYPE_DEF_COL_REQUIRE_AUTH_CODE + " INTEGER DEFAULT 0");
            }
        }
        // Existing field rows get NULL for primary_key.
        if (oldVersion < 83) {
            db.execSQL("ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " ADD COLUMN " + FORM_DEF_FIELD_COL_PRIMARY_KEY + " TEXT");
        }
        // Skipped when the version-77 step created user_activity_log with business_id in this same
        // pass.
        if (oldVersion < 84 && oldVersion >= 77) {
            db.execSQL("ALTER TABLE " + USER_ACTIVITY_LOG_TABLE_NAME + " ADD COLUMN " + USER_ACTIVITY_LOG_COL_BUSINESS_ID + " TEXT");
        }
        // Same lower bound as the can_edit step, for the same reason: the version-53 create
        // already has from_action_expression.
        if (oldVersion < 85 && oldVersion >= 53) {
            db.execSQL("ALTER TABLE " + GLOBAL_VARIABLE_TABLE_NAME + " ADD COLUMN " + GLOBAL_VARIABLE_COL_FROM_ACTION_EXPRESSION + " INTEGER");
        }
        // Existing tasks default to 1 for stop_allowed. The remote type table gets the column only
        // if it was not created in this pass.
        if (oldVersion < 86) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_STOP_ALLOWED + " INTEGER DEFAULT 1");
            if (oldVersion >= 80) {
                db.execSQL("ALTER TABLE " + REMOTE_TASK_TYPE_DEF_TABLE_NAME + " ADD COLUMN " + REMOTE_TASK_TYPE_DEF_COL_STOP_ALLOWED + " INTEGER DEFAULT 1");
            }
        }
        if (oldVersion < 87) {
            db.execSQL(MARKER_ON_TASK_RELATED_MAP_TABLE_CREATE);
        }
        if (oldVersion < 88) {
            db.execSQL("ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " ADD COLUMN " + FORM_DEF_FIELD_COL_ADDITIONAL_INFO + " TEXT");
        }
        if (oldVersion < 89) {
            db.execSQL(WORKER_SHIFT_DATA_TABLE_CREATE);
        }
        // Existing pending activity rows get NULL for send_credentials.
        if (oldVersion < 90) {
            db.execSQL("ALTER TABLE " + PENDING_ACTIVITY_TABLE_NAME + " ADD COLUMN " + PENDING_ACTIVITY_COL_SEND_CREDENTIALS + " INTEGER");
        }
        // The three address parts are added as TEXT, although the create statement declares
        // address_number as INTEGER.
        if (oldVersion < 91) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_ADDRESS_STREET + " TEXT");
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_ADDRESS_NUMBER + " TEXT");
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_ADDRESS_OTHERS + " TEXT");
        }
        if (oldVersion < 92) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_TEXT_TO_SEARCH + " TEXT");
            // work_order gets this column only if the table predates this pass. A table created by
            // the version-67 step already has it.
            if (oldVersion >= 67) {
                db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_TASK_TTS_COLUMN_NAME + " TEXT");
            }
        }
        if (oldVersion < 93) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_WORK_ORDER_STEP + " INTEGER");
        }
        if (oldVersion < 94 && oldVersion >= 67) {
            db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_STRICT_ORDER + " INTEGER");
        }
        // Settings writes, not SQL. The cursor window size setting is written first, and then the
        // two application calls run in this order; none of it is rolled back with the database.
        if (oldVersion < 95) {
            OsmandApplication app = (OsmandApplication) context.getApplicationContext();
            app.getSettings().CENTRALITY_CURSOR_WINDOWS_SIZE.set(35);
            app.initializeCursorWindowSizeVariable();
            OsmandApplication.CursorWindowFixer.fix();
        }
        if (oldVersion < 97) {
            db.execSQL("ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " ADD COLUMN " + FORM_DEF_FIELD_COL_CAPTURE_METHODS + " TEXT");
        }
        // Both parts of this step add columns that later code reads. The work_order part depends
        // on the version-67 bound for the same reason as above.
        if (oldVersion < 98) {
            if (oldVersion >= 67) {
                db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_TASK_TTS_USE_AS_TITLE + " INTEGER");
            }
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_REMOTE_COMMENTS + " TEXT");
        }
        // Existing tasks get NULL for pre_completed_state_allowed, since no default is given.
        if (oldVersion < 100) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_PRE_COMPLETED_STATE_ALLOWED + " INTEGER");
        }
        // Creates location_data with an AUTOINCREMENT id for files older than 102.
        if (oldVersion < 102) {
            db.execSQL(LOCATION_DATA_TABLE_CREATE);
        }
        if (oldVersion < 103 && oldVersion >= 80) {
            db.execSQL("ALTER TABLE " + REMOTE_TASK_TYPE_DEF_TABLE_NAME + " ADD COLUMN " + REMOTE_TASK_TYPE_DEF_COL_PRE_COMPLETED_STATE_ALLOWED + " INTEGER");
        }
        if (oldVersion < 104 && oldVersion >= 67) {
            db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_STATE + " TEXT");
        }
        // The task column is always added. The remote type table gets it only if it existed before
        // this pass.
        if (oldVersion < 105) {
            if (oldVersion >= 80) {
                db.execSQL("ALTER TABLE " + REMOTE_TASK_TYPE_DEF_TABLE_NAME + " ADD COLUMN " + REMOTE_TASK_TYPE_DEF_COL_REQUIRE_SUMMARY + " INTEGER");
            }
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_REQUIRE_SUMMARY + " INTEGER");
        }
        if (oldVersion < 106 && oldVersion >= 67) {
            db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_TASK_TTS_SEARCH_MODE + " TEXT");
        }
        if (oldVersion < 107 && oldVersion >= 67) {
            db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_TASK_TTS_SEARCH_TYPE + " TEXT");
        }
        // Adds usage_modes when work_order existed before this pass, then copies values into it
        // from a column named mode.
        if (oldVersion < 108) {
            if (oldVersion >= 67) {
                db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_USAGE_MODES + " TEXT");
            }
            if (oldVersion >= 94) {
                // mode is not in WORK_ORDER_TABLE_CREATE, so a table created in this pass would
                // make this UPDATE fail. The oldVersion 94 bound limits the copy to older files,
                // and the copy overwrites every row's usage_modes.
                db.execSQL("UPDATE " + WORK_ORDER_TABLE_NAME + " SET " + WORK_ORDER_COL_USAGE_MODES + " = mode");
            }
        }
        if (oldVersion < 109 && oldVersion >= 67) {
            db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_ENABLE_CHECK_TO_CLOSE + " INTEGER");
        }
        if (oldVersion < 110 && oldVersion >= 80) {
            db.execSQL("ALTER TABLE " + REMOTE_TASK_TYPE_DEF_TABLE_NAME + " ADD COLUMN " + REMOTE_TASK_TYPE_DEF_COL_PUBLISHED + " INTEGER");
        }
        // Adds remote_creation_task_type to an existing work_order table, and for files at version
        // 101 or later copies it from remote_task_type_name.
        if (oldVersion < 111) {
            if (oldVersion >= 67) {
                db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_REMOTE_CREATION_TASK_TYPE + " TEXT");
            }
            if (oldVersion >= 101) {
                // remote_task_type_name is not part of the current create statement. The 101 bound
                // limits this copy to files that are already past that version.
                db.execSQL("UPDATE " + WORK_ORDER_TABLE_NAME + " SET " + WORK_ORDER_COL_REMOTE_CREATION_TASK_TYPE + " = remote_task_type_name");
            }
        }
        if (oldVersion < 112) {
            db.execSQL("ALTER TABLE " + FORM_DEF_FIELD_TABLE_NAME + " ADD COLUMN " + FORM_DEF_FIELD_COL_CLEAR_ON_FOCUS + " INTEGER");
        }
        // Three pending_activity columns are added together, with no defaults, so existing rows
        // get NULL in each.
        if (oldVersion < 113) {
            db.execSQL("ALTER TABLE " + PENDING_ACTIVITY_TABLE_NAME + " ADD COLUMN " + PENDING_ACTIVITY_COL_COMMAND_V5 + " TEXT");
            db.execSQL("ALTER TABLE " + PENDING_ACTIVITY_TABLE_NAME + " ADD COLUMN " + PENDING_ACTIVITY_COL_BACKUP_FILE_NAME + " TEXT");
            db.execSQL("ALTER TABLE " + PENDING_ACTIVITY_TABLE_NAME + " ADD COLUMN " + PENDING_ACTIVITY_COL_RELOAD_MAPS + " INTEGER");
        }
        if (oldVersion < 114) {
            db.execSQL("ALTER TABLE " + PENDING_ACTIVITY_TABLE_NAME + " ADD COLUMN " + PENDING_ACTIVITY_COL_MOBILE_DATA_DOWNLOAD_ALLOWED + " INTEGER");
        }
        if (oldVersion < 115 && oldVersion >= 67) {
            db.execSQL("ALTER TABLE " + WORK_ORDER_TABLE_NAME + " ADD COLUMN " + WORK_ORDER_COL_CLOSE_MODE + " TEXT");
        }
        // The lower bound skips the ALTER when the version-70 step created centrality_message with
        // message_page in this same pass.
        if (oldVersion < 116 && oldVersion >= 70) {
            db.execSQL("ALTER TABLE " + CENTRALITY_MESSAGE_TABLE_NAME + " ADD COLUMN " + CENTRALITY_MESSAGE_COL_MESSAGE_PAGE + " TEXT");
        }
        if (oldVersion < 117 && oldVersion >= 70) {
            db.execSQL("ALTER TABLE " + CENTRALITY_MESSAGE_TABLE_NAME + " ADD COLUMN " + CENTRALITY_MESSAGE_COL_ICON_CODE + " TEXT");
        }
        // Same reasoning as the is_nested step: oldVersion 59 gets parse_quote_allowed from the
        // version-60 create statement, while oldVersion 70 gets it here.
        if (oldVersion < 118 && oldVersion >= 60) {
            db.execSQL("ALTER TABLE " + LOCAL_VARIABLE_TABLE_NAME + " ADD COLUMN " + LOCAL_VARIABLE_COL_PARSE_QUOTE_ALLOWED + " INTEGER");
        }
        if (oldVersion < 119) {
            db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + TASK_COL_TASK_COLOR + " TEXT");
        }
        // Creates current_shift and shift_event for files older than 120. The shift row is
        // inserted between the two so that the shift state always has its single row.
        if (oldVersion < 120) {
            db.execSQL(CURRENT_SHIFT_TABLE_CREATE);
            // Inserto el registro.
            insertInTableCurrentShift(db);
            db.execSQL(SHIFT_EVENT_TABLE_CREATE);
        }


        // Desactivo el modo seguro y limpio la marca de fallo del renderizado nativo.
        OsmandApplication app = (OsmandApplication) context.getApplicationContext();
        // Runs at the end of every upgrade pass, even one that only ran the version-120 step, but
        // it is skipped if an earlier step throws. These settings writes are not rolled back with
        // the database.
        app.getSettings().SAFE_MODE.set(false);
        app.getSettings().NATIVE_RENDERING_FAILED.set(false);

    }

    /**
     * Registers the search-definition table in table_def with sync token 0, then adds
     * display_name, query and has_location as table_def_field rows linked to the new id. Callers
     * run it only right after table_def is created or emptied, because name is UNIQUE and a
     * rejected insert returns -1 instead of throwing.
     */
    public void insertInTableSearch(SQLiteDatabase database) {

        // Nested inside the caller's transaction in onCreate and cleanTables. A failure here
        // therefore fails the outer transaction too.
        SQLiteDatabase db = beginTransaction(database, "insertInTableSearch");

        try {
            ContentValues tableDefValues = new ContentValues();
            tableDefValues.put(TABLE_DEF_COL_NAME, TABLE_SEARCH_TABLE_NAME);
            // Every registered table starts with sync token 0.
            tableDefValues.put(TABLE_DEF_COL_SYNC_TOKEN, 0);
            // Inserto en la tabla de tablas.
            long id = db.insert(TABLE_DEF_TABLE_NAME, null, tableDefValues);
            // Ahora inserto sus campos.
            ContentValues tableDefField = new ContentValues();
            // id is the rowid returned by insert, and each field row of this table points back to
            // it.
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, TABLE_SEARCH_COL_DISPLAY_NAME);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, TABLE_SEARCH_COL_QUERY);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, TABLE_SEARCH_COL_HAS_LOCATION);
            // has_location is registered as "integer", the only non-text field of this table.
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "integer");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            // Marks the nested transaction successful. The rows become permanent only when the
            // outermost transaction commits.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Registers the map object table with six fields: business_id, type, description and html_info
     * as text, and latitude and longitude as real. Like insertInTableSearch, it relies on
     * table_def not yet holding this name.
     */
    public void insertInTableMapObject(SQLiteDatabase database) {

        // Nests inside the caller's transaction, the same way as the other seed helpers.
        SQLiteDatabase db = beginTransaction(database, "insertInTableMapObject");

        try {
            ContentValues tableDefValues = new ContentValues();
            tableDefValues.put(TABLE_DEF_COL_NAME, SEARCH_OBJECT_MAP_TABLE_NAME);
            tableDefValues.put(TABLE_DEF_COL_SYNC_TOKEN, 0);
            // Inserto en la tabla de tablas.
            long id = db.insert(TABLE_DEF_TABLE_NAME, null, tableDefValues);
            // Ahora inserto sus campos.
            ContentValues tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, SEARCH_OBJECT_MAP_COL_BUSINESS_ID);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, SEARCH_OBJECT_MAP_COL_LATITUDE);
            // The coordinates are registered as "real", matching the DOUBLE columns in
            // SEARCH_OBJECT_MAP_TABLE_CREATE.
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "real");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, SEARCH_OBJECT_MAP_COL_LONGITUDE);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "real");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, SEARCH_OBJECT_MAP_COL_TYPE);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, SEARCH_OBJECT_MAP_COL_DESCRIPTION);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, SEARCH_OBJECT_MAP_COL_HTML_INFO);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the single current_shift row with every column null. Callers run it right after
     * creating the table, so exactly one row exists.
     */
    public void insertInTableCurrentShift(SQLiteDatabase database) {

        SQLiteDatabase db = beginTransaction(database, "insertInTableCurrentShift");

        try {
            // Insertar en la tabla current_shift
            ContentValues values = new ContentValues();
            // SQLiteDatabase.insert cannot build an INSERT from empty ContentValues without a
            // null-column hack. One explicit null gives it a column to name, which yields a row of
            // all NULLs.
            values.putNull(CURRENT_SHIFT_COL_START_DATE);
            // The return value is ignored. If the insert is rejected, the shift table stays empty.
            db.insert(CURRENT_SHIFT_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Registers the crew table in table_def with sync token 0 and two fields: an integer field
     * named "id" and the text field name.
     */
    public void insertInTableCrew(SQLiteDatabase database) {
        SQLiteDatabase db = beginTransaction(database, "insertInTableCrew");
        try {
            ContentValues tableDefValues = new ContentValues();
            tableDefValues.put(TABLE_DEF_COL_NAME, CREW_TABLE_NAME);
            tableDefValues.put(TABLE_DEF_COL_SYNC_TOKEN, 0);
            long id = db.insert(TABLE_DEF_TABLE_NAME, null, tableDefValues);
            ContentValues tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            // DT_CREW_MEMBER_COL_ID holds the string "id", so the crew registration lists an
            // integer field called id.
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, DT_CREW_MEMBER_COL_ID);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "integer");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, CREW_COL_NAME);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Registers the crew member table with an integer id and text name and description fields, all
     * linked to the new table_def id.
     */
    public void insertInTableCrewMember(SQLiteDatabase database) {
        SQLiteDatabase db = beginTransaction(database, "insertInTableCrewMember");
        try {
            ContentValues tableDefValues = new ContentValues();
            tableDefValues.put(TABLE_DEF_COL_NAME, DT_CREW_MEMBER_TABLE_NAME);
            tableDefValues.put(TABLE_DEF_COL_SYNC_TOKEN, 0);
            long id = db.insert(TABLE_DEF_TABLE_NAME, null, tableDefValues);
            ContentValues tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, DT_CREW_MEMBER_COL_ID);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "integer");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, DT_CREW_MEMBER_COL_NAME);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, DT_CREW_MEMBER_COL_DESCRIPTIN);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Registers the vehicle table with an integer "id" field and the text name field. business_id
     * from the create statement is not listed.
     */
    public void insertInTableVehicle(SQLiteDatabase database) {
        SQLiteDatabase db = beginTransaction(database, "insertInTableVehicle");
        try {
            ContentValues tableDefValues = new ContentValues();
            tableDefValues.put(TABLE_DEF_COL_NAME, VEHICLE_TABLE_NAME);
            tableDefValues.put(TABLE_DEF_COL_SYNC_TOKEN, 0);
            long id = db.insert(TABLE_DEF_TABLE_NAME, null, tableDefValues);
            ContentValues tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            // The field name is a literal here, while the other helpers use column constants.
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, "id");
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "integer");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            tableDefField = new ContentValues();
            tableDefField.put(TABLE_DEF_FIELD_COL_TABLE_DEF_ID, id);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_NAME, VEHICLE_COL_NAME);
            tableDefField.put(TABLE_DEF_FIELD_COL_FIELD_TYPE, "text");
            db.insert(TABLE_DEF_FIELD_TABLE_NAME, null, tableDefField);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Seeds the built-in crew configuration form: one form_def row, then four form_def_field rows
     * (a hidden id, a single-choice crew, a multi-choice members field and a single-choice
     * vehicle) all linked to the new form_def id.
     */
    private void insertFormCrewConfiguration(SQLiteDatabase database) {
        SQLiteDatabase db = beginTransaction(database, "insertFormCrewConfiguration");
        try {
            // Add the definition of the form to the form_def table.
            ContentValues formDefValues = new ContentValues();
            // form_def.name is UNIQUE. Calling this helper twice on the same table makes insert
            // return -1, and the field rows would then carry -1 as their form_def_id.
            formDefValues.put(FORM_DEF_COL_NAME, "wfm_mobile_crew_configuration");
            formDefValues.put(FORM_DEF_COL_DISPLAY_NAME, "Configuración de cuadrilla");
            formDefValues.putNull(FORM_DEF_COL_INIT_EXPRESSION);
            formDefValues.putNull(FORM_DEF_COL_SAVE_EXPRESSION);
            formDefValues.putNull(FORM_DEF_COL_ACTION_EXPRESSION);
            // ContentValues stores a Boolean, and SQLite receives it as the integer 1.
            formDefValues.put(FORM_DEF_COL_CAN_BE_REMOTE_FORM, true);
            formDefValues.putNull(FORM_DEF_COL_ATTRIBUTE_ORDER_FOR_GRID);
            // The rowid of the new definition becomes form_def_id for every field inserted below.
            long formDefId = db.insert(FORM_DEF_TABLE_NAME, null, formDefValues);
            // Then add the definitions of the form fields to the form_def_field table.
            ContentValues formDefFieldValues = new ContentValues();
            // Each field row sets every optional column explicitly instead of relying on column
            // defaults. For example, accuracy is stored as SQL NULL rather than the 'null' text
            // default.
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FORM_DEF_ID, formDefId);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FIELD_NAME, "id");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FIELD_TYPE, "number");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_DISPLAY_NAME, "id");
            // attribute_spec is declared INTEGER, but "hidden" cannot convert to a number, so
            // SQLite stores it as text.
            formDefFieldValues.put(FORM_DEF_FIELD_COL_ATTRIBUTE_SPEC, "hidden");
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_DEFAULT_EXPRESSION);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_REGEX_VALIDATOR);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_HINT);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_SYNC_PROFILE, "online");
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_QUALITY);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ADDITIONAL_INFO);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_BARCODE_TYPES);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ACCURACY);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_TIMEOUT);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_CLEAR_ON_FOCUS, 0);
            // The Java int 1 goes into a TEXT-affinity column and is stored as '1', the same value
            // as the column default.
            formDefFieldValues.put(FORM_DEF_FIELD_COL_CARDINALITY, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_ADD_ALLOWED, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_REMOVE_ALLOWED, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_MAP_SELECTION_ALLOWED, 0);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ACTION_EXPRESSION);
            db.insert(FORM_DEF_FIELD_TABLE_NAME, null, formDefFieldValues);

            formDefFieldValues = new ContentValues();
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FORM_DEF_ID, formDefId);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FIELD_NAME, "crew");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FIELD_TYPE, "list_single_choice");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_DISPLAY_NAME, "Cuadrilla");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_ATTRIBUTE_SPEC, "optional");
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_DEFAULT_EXPRESSION);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_REGEX_VALIDATOR);
            // The visible fields get an empty hint string, while the hidden id field keeps a NULL
            // hint.
            formDefFieldValues.put(FORM_DEF_FIELD_COL_HINT, "");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_SYNC_PROFILE, "online");
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_QUALITY);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ADDITIONAL_INFO);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_BARCODE_TYPES);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ACCURACY);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_TIMEOUT);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_CLEAR_ON_FOCUS, 0);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_CARDINALITY, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_ADD_ALLOWED, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_REMOVE_ALLOWED, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_MAP_SELECTION_ALLOWED, 0);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ACTION_EXPRESSION);
            db.insert(FORM_DEF_FIELD_TABLE_NAME, null, formDefFieldValues);

            formDefFieldValues = new ContentValues();
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FORM_DEF_ID, formDefId);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FIELD_NAME, "members");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FIELD_TYPE, "list_multi_choice");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_DISPLAY_NAME, "Integrantes");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_ATTRIBUTE_SPEC, "optional");
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_DEFAULT_EXPRESSION);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_REGEX_VALIDATOR);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_HINT, "");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_SYNC_PROFILE, "online");
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_QUALITY);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ADDITIONAL_INFO);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_BARCODE_TYPES);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ACCURACY);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_TIMEOUT);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_CLEAR_ON_FOCUS, 0);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_CARDINALITY, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_ADD_ALLOWED, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_REMOVE_ALLOWED, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_MAP_SELECTION_ALLOWED, 0);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ACTION_EXPRESSION);
            db.insert(FORM_DEF_FIELD_TABLE_NAME, null, formDefFieldValues);

            formDefFieldValues = new ContentValues();
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FORM_DEF_ID, formDefId);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FIELD_NAME, "vehicle");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_FIELD_TYPE, "list_single_choice");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_DISPLAY_NAME, "Vehículo");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_ATTRIBUTE_SPEC, "optional");
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_DEFAULT_EXPRESSION);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_REGEX_VALIDATOR);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_HINT, "");
            formDefFieldValues.put(FORM_DEF_FIELD_COL_SYNC_PROFILE, "online");
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_QUALITY);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ADDITIONAL_INFO);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_BARCODE_TYPES);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ACCURACY);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_TIMEOUT);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_CLEAR_ON_FOCUS, 0);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_CARDINALITY, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_ADD_ALLOWED, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_REMOVE_ALLOWED, 1);
            formDefFieldValues.put(FORM_DEF_FIELD_COL_MAP_SELECTION_ALLOWED, 0);
            formDefFieldValues.putNull(FORM_DEF_FIELD_COL_ACTION_EXPRESSION);
            db.insert(FORM_DEF_FIELD_TABLE_NAME, null, formDefFieldValues);
            // The form and all four fields commit together. A failure in any insert that throws
            // leaves none of them, once the outer transaction rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resets stored data in one transaction. When tokenReset is true it also rebuilds downloaded
     * definitions, every table registered in table_def and the crew seeds. It always recreates
     * task, form and variable tables, resets pending messages and terminal events only when no
     * password is stored, and finally rewrites the terminal row. With a null database it opens and
     * closes its own connection.
     */
    public void cleanTables(SQLiteDatabase database, boolean tokenReset) {

        // Logs through android.util.Log with the "GNAT Mobile" tag before any change.
        Log.i("GNAT Mobile", "Se limpian las tablas GNATDbHelper.cleanTables");
        // With a null argument it uses the overridden getWritableDatabase, which acquires an extra
        // reference that the finally block releases by closing.
        SQLiteDatabase db = beginTransaction(
                ((database == null)) ? getWritableDatabase() : database,
                "cleanTables"
        );
        // Settings are read and written outside the SQL transaction. The token reset below
        // persists even if the transaction rolls back.
        OsmandApplication app = ((OsmandApplication) context.getApplicationContext());
        OsmandSettings settings = app.getSettings();
        // Any exception below skips setTransactionSuccessful, so the finally block rolls back
        // every table change while still closing a connection this method opened.
        try {
            // Antes de borrar los datos limpio la tarea de la caché.
            ((OsmandApplication) context).getTaskManager().clearCachedTask();
            // Al reiniciar el token también se recrean las definiciones descargadas.
            if (tokenReset) {
                // Each DROP is paired with its CREATE, so the table comes back empty with the
                // current definition. CREATE statements without IF NOT EXISTS need the DROP first.
                db.execSQL(PENDING_ACTIVITY_TABLE_DROP);
                db.execSQL(PENDING_ACTIVITY_TABLE_CREATE);
                db.execSQL(FORM_DEF_TABLE_DROP);
                db.execSQL(FORM_DEF_TABLE_CREATE);
                db.execSQL(FORM_DEF_FIELD_TABLE_DROP);
                db.execSQL(FORM_DEF_FIELD_TABLE_CREATE);
                db.execSQL(FORM_DEF_FIELD_FORM_DEF_RELATION_TABLE_DROP);
                db.execSQL(FORM_DEF_FIELD_FORM_DEF_RELATION_TABLE_CREATE);
                db.execSQL(FORM_VALIDATION_TABLE_DROP);
                db.execSQL(FORM_VALIDATION_TABLE_CREATE);
                // Borro una por una las tablas registradas en table_def.
                Cursor cursor = db.rawQuery("SELECT name FROM " + TABLE_DEF_TABLE_NAME, null);

                // moveToFirst returns false on an empty registry, which skips the loop. Each
                // registered name is dropped with IF EXISTS, so a name without a table does not
                // fail.
                if (cursor.moveToFirst()) {
                    do {
                        db.execSQL("DROP TABLE IF EXISTS " + cursor.getString(0));
                    }
                    while (cursor.moveToNext());
                }

                // The cursor is closed before table_def itself is dropped, because the loop reads
                // from that table.
                cursor.close();
                // Recreating table_def and table_def_field empties the registry, so the insert
                // helpers below can register their names again without hitting the UNIQUE
                // constraint.
                db.execSQL(TABLE_DEF_TABLE_DROP);
                db.execSQL(TABLE_DEF_TABLE_CREATE);
                db.execSQL(TABLE_DEF_FIELD_TABLE_DROP);
                db.execSQL(TABLE_DEF_FIELD_TABLE_CREATE);
                // The registry loop dropped these tables, because insertInTableSearch and
                // insertInTableMapObject listed them in table_def. They are recreated here before
                // being registered again.
                db.execSQL(SEARCH_OBJECT_MAP_TABLE_CREATE);
                db.execSQL(TABLE_SEARCH_TABLE_CREATE);
                // The table-def token setting goes back to "0" along with the new registry rows,
                // which all carry sync token 0.
                settings.CENTRALITY_TOKEN_TABLE_DEF.set("0");
                insertInTableSearch(db);
                insertInTableMapObject(db);
                db.execSQL(CENTRALITY_MAP_LAYER_TABLE_DROP);
                db.execSQL(CENTRALITY_MAP_LAYER_TABLE_CREATE);
                db.execSQL(LOCATION_DATA_TABLE_DROP);
                db.execSQL(LOCATION_DATA_TABLE_CREATE);
                db.execSQL(CREW_MEMBER_TABLE_DROP);
                db.execSQL(CREW_MEMBER_TABLE_CREATE);
                db.execSQL(WORKER_SHIFT_DATA_TABLE_DROP);
                db.execSQL(WORKER_SHIFT_DATA_TABLE_CREATE);
                db.execSQL(CURRENT_SHIFT_TABLE_DROP);
                db.execSQL(CURRENT_SHIFT_TABLE_CREATE);
                // Restores the single all-null shift row after current_shift is recreated empty.
                insertInTableCurrentShift(db);
                db.execSQL(SHIFT_EVENT_TABLE_DROP);
                db.execSQL(SHIFT_EVENT_TABLE_CREATE);
                // The crew, crew member and vehicle tables were dropped by the registry loop if
                // registered. IF NOT EXISTS recreates them, and the helpers register them again.
                db.execSQL(CREW_TABLE_CREATE);
                insertInTableCrew(db);
                db.execSQL(DT_CREW_MEMBER_TABLE_CREATE);
                insertInTableCrewMember(db);
                db.execSQL(VEHICLE_TABLE_CREATE);
                insertInTableVehicle(db);
                insertFormCrewConfiguration(db);
            }
            // From here on, tables are reset on every call, token reset or not. The tables reset
            // here are emptied and recreated.
            db.execSQL(TASK_TABLE_DROP);
            db.execSQL(TASK_TABLE_CREATE);
            // Dropping task removed its index, so the index is created again to match onCreate.
            db.execSQL(TASK_TABLE_INDEX_CREATE);
            db.execSQL(TASK_ACTIVITY_TABLE_DROP);
            db.execSQL(TASK_ACTIVITY_TABLE_CREATE);
            db.execSQL(TASK_TAG_TABLE_DROP);
            db.execSQL(TASK_TAG_TABLE_CREATE);
            db.execSQL(JOINED_TASK_TABLE_DROP);
            db.execSQL(JOINED_TASK_TABLE_CREATE);
            db.execSQL(FORM_TABLE_DROP);
            db.execSQL(FORM_TABLE_CREATE);
            db.execSQL(FORM_DATA_TABLE_DROP);
            db.execSQL(FORM_DATA_TABLE_CREATE);
            db.execSQL(FORM_DATA_SMALL_PICTURE_TABLE_DROP);
            db.execSQL(FORM_DATA_SMALL_PICTURE_TABLE_CREATE);
            db.execSQL(REMOTE_FORM_TABLE_DROP);
            db.execSQL(REMOTE_FORM_TABLE_CREATE);
            db.execSQL(MARKER_ON_MAP_TABLE_DROP);
            db.execSQL(MARKER_ON_MAP_TABLE_CREATE);
            db.execSQL(LOCAL_VARIABLE_TABLE_DROP);
            db.execSQL(LOCAL_VARIABLE_TABLE_CREATE);
            db.execSQL(GLOBAL_VARIABLE_TABLE_DROP);
            db.execSQL(GLOBAL_VARIABLE_TABLE_CREATE);
            db.execSQL(WORK_ORDER_TABLE_DROP);
            db.execSQL(WORK_ORDER_TABLE_CREATE);
            db.execSQL(CENTRALITY_MESSAGE_TABLE_DROP);
            db.execSQL(CENTRALITY_MESSAGE_TABLE_CREATE);
            db.execSQL(TRANSLATION_TABLE_DROP);
            db.execSQL(TRANSLATION_TABLE_CREATE);
            db.execSQL(USER_ACTIVITY_LOG_TABLE_DROP);
            db.execSQL(USER_ACTIVITY_LOG_TABLE_CREATE);
            db.execSQL(REMOTE_TASK_TYPE_DEF_TABLE_DROP);
            db.execSQL(REMOTE_TASK_TYPE_DEF_TABLE_CREATE);
            db.execSQL(MARKER_ON_TASK_RELATED_MAP_TABLE_DROP);
            db.execSQL(MARKER_ON_TASK_RELATED_MAP_TABLE_CREATE);

            // Read from settings inside the transaction. An empty string selects the extra reset
            // below.
            String pass = settings.CENTRALITY_PASSWORD.get();
            // Sin password también se recrean los mensajes pendientes y los eventos de la terminal.
            if (pass.equals("")) {
                db.execSQL(PENDING_MESSAGE_TABLE_DROP);
                db.execSQL(PENDING_MESSAGE_TABLE_CREATE);
                db.execSQL(PENDING_MESSAGE_BIG_TABLE_DROP);
                db.execSQL(PENDING_MESSAGE_BIG_TABLE_CREATE);
                db.execSQL(TERMINAL_EVENT_TABLE_DROP);
                db.execSQL(TERMINAL_EVENT_TABLE_CREATE);
            }

            // Runs last, inside the same transaction, so the terminal row changes only if every
            // table reset succeeded.
            updateTerminal(tokenReset, db);

            // Marks the reset successful. When a caller passed its own database, the changes
            // commit only when that caller's outer transaction does.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
            // Only a connection this method opened is closed. A database passed in by the caller
            // stays open for that caller.
            if (database == null) {
                db.close();
            }
        }
    }

    /**
     * Updates every terminal row, normally the single one onCreate inserted, stamping both sync
     * times with the current time and clearing token, pending activity sync token and last
     * message. A token reset also puts message id and table-def token back to 0 and nulls the
     * other table-def columns, giving exactly the values onCreate inserts.
     */
    private void updateTerminal(boolean tokenReset, SQLiteDatabase db) {
        String now = GNATUtils.calendarDateTimeToString(Calendar.getInstance());
        // The two branches share the timestamp and the three cleared columns. Only the token reset
        // touches message_id and the table-def columns.
        if (tokenReset) {
            ContentValues values = new ContentValues();
            values.put(TERMINAL_COL_LAST_SYNC, now);
            values.put(TERMINAL_COL_LAST_SYNC_HIGH_SPEED_NETWORK, now);
            values.putNull(TERMINAL_COL_TOKEN);
            values.putNull(TERMINAL_COL_PENDING_ACTIVITY_SYNC_TOKEN);
            values.put(TERMINAL_COL_MESSAGE_ID, 0);
            values.putNull(TERMINAL_COL_LAST_MESSAGE);
            values.put(TERMINAL_COL_TOKEN_TABLE_DEF, 0);
            values.putNull(TERMINAL_COL_HAS_MORE_TOKEN_TABLE_DEF);
            values.putNull(TERMINAL_COL_LAST_SYNC_TABLE_DEF);
            // Null where-clause and arguments make the update apply to all rows. An empty terminal
            // table just updates nothing.
            db.update(TERMINAL_TABLE_NAME, values, null, null);
        } else {
            // The plain reset keeps message_id, token_table_def, has_more_token_table_def and
            // last_sync_table_def as they were.
            ContentValues values = new ContentValues();
            values.put(TERMINAL_COL_LAST_SYNC, now);
            values.put(TERMINAL_COL_LAST_SYNC_HIGH_SPEED_NETWORK, now);
            values.putNull(TERMINAL_COL_TOKEN);
            values.putNull(TERMINAL_COL_PENDING_ACTIVITY_SYNC_TOKEN);
            values.putNull(TERMINAL_COL_LAST_MESSAGE);
            // Uses the same unconditional update as the token-reset branch.
            db.update(TERMINAL_TABLE_NAME, values, null, null);
        }
    }

    /**
     * Begins a transaction on the given connection and returns that same connection, so callers
     * can begin and assign in one statement. If the connection is already inside a transaction,
     * this one nests within it.
     */
    public static SQLiteDatabase beginTransaction(SQLiteDatabase database, String function) {
        // Android nests transactions: an inner endTransaction without setTransactionSuccessful
        // makes the outermost transaction roll back when it ends.
        database.beginTransaction();
        return database;
    }

    /**
     * Checked exception thrown by getInstance when initInstance has not yet created the helper.
     */
    public static class GNATDbHelperException extends Exception {

        /**
         * Carries only a message, with no cause.
         */
        public GNATDbHelperException(String message) {
            super(message);
        }
    }
}
