package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;

/**
 * Esta clase es la encargada de gestionar la interacción a bajo nivel con SQLite acerca de los datos de las traducciones de los elementos del módulo
 */
public class TranslationManager {

    //CONSTANTES DE GRIDVIEW Y TASK FILTERS
    public static final String GRIDVIEW_COLUMN_ADDRESS_OTHERS = "gridview_column::address_others";
    public static final String GRIDVIEW_BTN_SEND_WARNING_WITHOUT_TASKS = "gridview_btn_send::msg_warning_without_pending_tasks";
    public static final String GRIDVIEW_BTN_SEND_WARNING_WITH_TASKS = "gridview_btn_send::msg_warning_with_pending_tasks";
    public static final String TASK_FILTER_BY_CREATION = "task_filter::by_creation";
    public static final String TASK_FILTER_BY_COMPLETENESS = "task_filter::by_completeness";
    public static final String TASK_FILTER_WITH_DATA = "task_filter::task_with_data";
    public static final String TASK_FILTER_WITHOUT_DATA = "task_filter::task_without_data";
    //CONSTANTES DE ASSIGNED TASK
    public static final String STATE_ASSIGNED = "state_task::assigned";
    public static final String STATE_STARTED = "state_task::started";
    public static final String STATE_STOPPED = "state_task::stopped";
    public static final String STATE_COMPLETED = "state_task::completed";
    public static final String STATE_PRE_COMPLETED = "state_task::pre_completed";
    //CONSTANTES DE ESTADOS Y PRIORIDADES DE TAREAS
    public static final String STATE_ACCEPTED = "state_task::accepted";
    public static final String STATE_REJECTED = "state_task::rejected";
    public static final String PRIORITY_LOW = "priority_task::low";
    public static final String PRIORITY_MEDIUM = "priority_task::medium";
    public static final String PRIORITY_NORMAL = "priority_task::normal";
    public static final String PRIORITY_HIGH = "priority_task::high";
    //CONSTANTES DE BOTONES DEL MÓDULO
    public static final String BUTTON_HOME = "btn_home::home";
    public static final String BUTTON_MAP = "btn_home::map";
    public static final String BUTTON_TASKS = "btn_home::tasks";
    public static final String BUTTON_EXIT = "btn_home::exit";
    public static final String BUTTON_NEW_FORMS = "btn_home::new_forms";
    public static final String BUTTON_SEARCH = "btn_home::search";
    public static final String BUTTON_CREW = "btn_home::crew";
    public static final String BUTTON_CONFIGURATIONS = "btn_home::configurations";
    public static final String STATE_RETURN_TO_SENDER = "state_task::return_to_sender";
    public static final String BUTTON_FINALIZE = "btn_tasks::finalize";
    public static final String BUTTON_REJECT = "btn_tasks::reject";
    public static final String BUTTON_ACCEPT = "btn_tasks::accept";
    public static final String BUTTON_SAVE_EDIT = "btn_tasks::save_edit";
    public static final String BUTTON_SAVE_CONTINUE_EDIT = "btn_tasks::save_continue_edit";
    public static final String BUTTON_CANCEL_EDIT = "btn_tasks::cancel_edit";
    public static final String BUTTON_START = "btn_tasks::start";
    public static final String BUTTON_STOP = "btn_tasks::stop";
    public static final String BUTTON_EDIT = "btn_tasks::edit";
    public static final String BUTTON_CREATE = "btn_tasks::create";
    private GNATDbHelper gnatHelper;

    /**
     * Constructor de la clase
     *
     * @param context Contexto de la aplicación
     */
    public TranslationManager(Context context) {
        try {
            // If getInstance throws, the exception is only printed and gnatHelper stays null for
            // every method below.
            this.gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserta una traducción en SQLite
     *
     * @param translation objeto que contiene los datos de traducción a agregar a SQLite
     * @return identificador de la fila agregada
     */
    public long insert(Translation translation) {
        long rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insert");

        try {
            ContentValues values = new ContentValues();

            values.put("name", translation.getName());
            values.put("label", translation.getLabel());

            // replace issues INSERT OR REPLACE. A row that breaks a unique or primary-key
            // constraint is deleted and the new one inserted instead of failing. Returns -1 on
            // error.
            rowID = db.replace("translation", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return rowID;
    }

    /**
     * Remueve una traducción en SQLite
     *
     * @param translation objeto que contiene los datos de traducción a remover de SQLite
     * @return número de filas removidas
     */
    public int delete(Translation translation) {
        int result = 0;

        // A null translation returns 0 without opening the database.
        if (translation != null) {
            SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "delete");

            try {
                String whereClause = "name = ?";
                String[] whereArgs = {translation.getName()};
                result = db.delete("translation", whereClause, whereArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.releaseReference();
            }
        }
        return result;
    }

    /**
     * Actualiza una traducción en SQLite
     *
     * @param translation objeto que contiene los datos de traducción a actualizar en SQLite
     * @return número de filas actualizadas
     */
    public int update(Translation translation) {
        int rowID;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "update");

        try {
            ContentValues values = new ContentValues();

            // Only the label changes. If no row has this name, nothing is inserted and 0 is
            // returned.
            values.put("label", translation.getLabel());

            String whereClause = "name = ?";
            String[] whereArgs = {translation.getName()};
            rowID = db.update("translation", values, whereClause, whereArgs);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return rowID;
    }

    /*****************************************************************************
     *                                                                           *
     *                              FUNCTIONS                                    *
     *                                                                           *
     ****************************************************************************/

    /**
     * Brinda la traducción almacenada en SQLite según el parámetro name, o bien brinda el valor de defaultStr si no se consiguió en la base de datos de SQLite
     *
     * @param name       nombre de referencia de la traducción a buscar en SQLite
     * @param defaultStr valor de traducción por defecto si no se pudo encontrar en SQLite
     * @return traducción almacenada en SQLite si existió, de lo contrario se devuelve el mismo valor del parámetro defaultStr
     */
    public String optTranslation(String name, String defaultStr) {
        // defaultStr is used only when no row exists or the lookup failed. A row whose label is
        // NULL yields null, not defaultStr.
        String label = null;
        Translation translation = getTranslation(name);
        if (translation != null) {
            label = translation.getLabel();
        } else {
            label = defaultStr;
        }
        return label;
    }

    /*****************************************************************************
     *                                                                           *
     *                              GETS                                         *
     *                                                                           *
     ****************************************************************************/

    /**
     * Devuelve el objeto de traducción leido en SQLite a partir del nombre de referencia recibido por parámetro
     *
     * @param name nombre de referencia de la traducción a buscar
     * @return Objeto de traducción leido de SQLite, o bien null si no se encontró ninguno
     */
    public Translation getTranslation(String name) {
        Translation translation = null;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTranslation");

        try {
            // If several rows share the name, the first one returned is used.
            String query = "SELECT label FROM translation WHERE name = ?";
            String[] whereArgs = {name};

            try {
                // A null name makes binding the argument throw IllegalArgumentException, which is
                // caught below, so the result is null.
                Cursor cursor = db.rawQuery(query, whereArgs);
                if (cursor.moveToFirst()) {
                    String label = cursor.getString(0);
                    translation = new Translation(name, label);
                }

                cursor.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                // The finally block still ends the transaction and releases the reference before
                // null is returned.
                return null;
            }
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return translation;
    }
}
