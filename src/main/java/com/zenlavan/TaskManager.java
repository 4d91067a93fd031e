package com.zenlavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenlavan.db.table.CrewMemberManager;
import com.zenlavan.db.table.UserActivityLog;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.norlalix.plus.OsmandApplication;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.plus.OsmandSettings;

/**
 * Reads and writes the task table and its related rows: task_activity, task_tag, joined_task and
 * form data. It also builds the pending_message payloads for sync. Methods release the database
 * reference they take with releaseReference when done.
 */
public class TaskManager {
    public static final String PERCENT_LIKE = "%";
    private OsmandApplication app;
    private final Context context;
    private OsmandSettings settings;
    private FormManager formManager;
    private GNATDbHelper gnatHelper;

    // CACHE --
    private List<TaskPoint> cachedTaskPoints = null;
    /**
     * The filter used to build cachedTaskPoints. Changing it through setTaskFilter drops the
     * cache.
     */
    private TaskFilter taskFilter = null;

    public TaskManager(Context context) {
        this.context = context;
        app = ((OsmandApplication) context.getApplicationContext());
        formManager = app.getFormManager();
        // context itself is cast here, not its application context, so the constructor needs the
        // OsmandApplication object as context.
        settings = ((OsmandApplication) context).getSettings();
        try {
            // If the helper cannot be obtained, the exception is only printed and gnatHelper stays
            // null.
            gnatHelper = GNATDbHelper.getInstance();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to insert a Task into the database together with the information of the form.
     **/
    public long insertTask(String formDefCode, TaskPoint taskPoint,
                           LinkedHashMap<String, FormData> formValues, boolean isAMesageFromTheServer) throws ParseException {
        FormManager.FormInstance formInstance = formManager.getFormInstance(formDefCode);
        // Nothing is written unless the form definition has an id above 0. In that case the id
        // taskPoint already had is returned.
        if (formInstance.getId() > 0) {
            // The form row is created first because the task row stores its id in form_id.
            long formId = formInstance.insertForm();
            if (formId > 0) {
                SQLiteDatabase db = gnatHelper.getWritableDatabase();
                if (db != null) {
                    ContentValues values = new ContentValues();
                    values.put("form_id", formId);
                    values.put("business_id", taskPoint.getBusinessId());
                    // A missing auth code is stored as SQL NULL, which generateTaskSyncData reads
                    // as nothing to send.
                    if (taskPoint.getAuthCode() == null)
                        values.putNull("auth_code");
                    else
                        values.put("auth_code", taskPoint.getAuthCode());
                    values.put("task_type", taskPoint.getTaskType());
                    values.put("task_type_display_name", taskPoint.getTaskTypeDisplayName());
                    values.put("execution_restriction", taskPoint.getExecutionRestriction());
                    values.put("rejection_allowed", taskPoint.isRejectionAllowed());
                    values.put("stop_allowed", taskPoint.isStopAllowed());
                    values.put("is_joinable", taskPoint.isJoinable());
                    // pre completado
                    values.put("pre_completed_state_allowed", taskPoint.isPreCompletedStateAllowed());
                    values.put("require_auth_code", taskPoint.requireAuthCode());
                    values.put("require_summary", taskPoint.requireSummary());
                    values.put("depends", taskPoint.getDepends());
                    values.put("work_order", taskPoint.getWorkOrder());
                    values.put("step_order", taskPoint.getWorkOrderStep());
                    values.put("owner", taskPoint.getOwner());
                    values.put("latitude", taskPoint.getLatitude());
                    values.put("longitude", taskPoint.getLongitude());
                    values.put("address", taskPoint.getAddress());
                    values.put("address_street", taskPoint.getAddressStreet());
                    values.put("address_number", taskPoint.getAddressNumber());
                    values.put("address_others", taskPoint.getAddressOthers());
                    values.put("priority", taskPoint.getPriority());
                    values.put("scheduled_begin", GNATUtils.calendarDateTimeToString(taskPoint.getScheduledBegin()));
                    values.put("due_time", GNATUtils.calendarDateTimeToString(taskPoint.getDueTime()));
                    values.put("summary", taskPoint.getSummary());
                    values.put("dispatcher_comments", taskPoint.getDispatcherComments());
                    values.put("state", taskPoint.getState());
                    values.put("notify", taskPoint.getNotify());
                    values.put("html_info", taskPoint.getHtmlInfo());
                    values.put("is_remote", taskPoint.isRemote());// Tasks remotas
                    values.put("text_to_search", taskPoint.getTextToSearch());// Task to search
                    values.put("task_color", taskPoint.getTaskColor());// Task color
                    values.put("remote_comments", taskPoint.getRemoteComments());// comentarios remotos

                    // insert returns -1 on failure; that -1 is stored in taskPoint and returned to
                    // the caller.
                    long taskId = db.insert("task", null, values);
                    taskPoint.setId(taskId);
                    // comprueba si se creo correctamente la task.
                    if (taskId != -1) {
                        // si se creo OK la task, entonces guarda los datos del formulario.
                        formInstance.insertForm(formId, formValues);
                        // Tasks arriving from the server as assigned are accepted at once. This
                        // goes through updateStateTaskById, so it records an activity and cascades
                        // to dependents.
                        if (isAMesageFromTheServer && "assigned".equals(taskPoint.getState())) {
                            updateStateTaskById(taskId, "accepted", null, GNATUtils.getActualPointLocation(context));
                        }
                    }
                }
                db.releaseReference();

                // The record is reloaded and filled with formValues, so the returned taskPoint
                // carries its form data without another query. This also runs when the task insert
                // failed.
                FormRecord formRecord = formManager.getFormRecord(formId);
                formRecord.setColumns(formValues);
                taskPoint.setRecord(formRecord);
                // borra la cache para que refresque
                clearCachedTask();
            }
        }
        return taskPoint.getId();
    }

    /**
     * This method is used to delete a Task from the gnat database and also the formm related with them
     **/
    public boolean deleteTaskById(long taskId) throws ParseException {
        // getRecordId returns 0 for an unknown task id, so the delete then targets form id 0.
        long formId = getRecordId(taskId);
        return deleteTaskByRecordId(formId);
    }

    /**
     * This method is used to delete a Task from the gnat database and also the formm related with them
     **/
    public boolean deleteTaskByRecordId(long formId) throws ParseException {
        boolean deleted = false;
        SQLiteDatabase db = gnatHelper.getWritableDatabase();
        if (db != null) {
            // se borra el formulario generico.
            FormManager.FormInstance formInstance = formManager.getFormInstance(formId);
            if (formInstance != null)
                formInstance.deleteForm(formId);

            db.delete("task", "form_id = ?", new String[]{formId + ""});
            clearCachedTask();
            deleted = true;
        }
        db.releaseReference();
        return deleted;
    }

    /**
     * This method is used to update a Task
     **/
    public boolean updateTask(TaskPoint task) throws ParseException {
        return updateTaskById(task.getId(), task, null);
    }

    /**
     * This method is used to update a Task and formdata
     **/
    public boolean updateTaskById(long taskId, TaskPoint task, LinkedHashMap<String, FormData> formValues) throws ParseException {
        long formId = getRecordId(taskId);
        return updateTaskByRecordId(formId, task, formValues);
    }

    /**
     * This method is used to update a Task and formdata
     **/
    public boolean updateTaskByRecordId(long formId, TaskPoint task, LinkedHashMap<String, FormData> formValues) throws ParseException {
        boolean updated = false;
        // Without a form instance for formId nothing is written and false is returned. Form
        // values, when given, are saved before the task row.
        FormManager.FormInstance formInstance = formManager.getFormInstance(formId);
        if (formInstance != null) {
            if (formValues != null)
                formInstance.update(formId, formValues);
            SQLiteDatabase db = gnatHelper.getWritableDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                // The row is matched by form_id and its id is set to task.getId(), so the
                // TaskPoint must carry the id of the row that owns formId.
                values.put("id", task.getId());
                values.put("form_id", formId);
                values.put("business_id", task.getBusinessId());
                if (task.getAuthCode() == null)
                    values.putNull("auth_code");
                else
                    values.put("auth_code", task.getAuthCode());
                values.put("task_type", task.getTaskType());
                values.put("task_type_display_name", task.getTaskTypeDisplayName());
                values.put("execution_restriction", task.getExecutionRestriction());
                values.put("rejection_allowed", task.isRejectionAllowed());
                values.put("stop_allowed", task.isStopAllowed());
                values.put("is_joinable", task.isJoinable());
                // pre completado
                values.put("pre_completed_state_allowed", task.isPreCompletedStateAllowed());
                values.put("require_auth_code", task.requireAuthCode());
                values.put("require_summary", task.requireSummary());
                values.put("depends", task.getDepends());
                values.put("work_order", task.getWorkOrder());
                values.put("step_order", task.getWorkOrderStep());
                values.put("owner", task.getOwner());
                values.put("latitude", task.getLatitude());
                values.put("longitude", task.getLongitude());
                values.put("address", task.getAddress());
                values.put("address_street", task.getAddressStreet());
                values.put("address_number", task.getAddressNumber());
                values.put("address_others", task.getAddressOthers());
                values.put("priority", task.getPriority());
                values.put("scheduled_begin", GNATUtils.calendarDateTimeToString(task.getScheduledBegin()));
                values.put("due_time", GNATUtils.calendarDateTimeToString(task.getDueTime()));
                values.put("summary", task.getSummary());
                values.put("dispatcher_comments", task.getDispatcherComments());
                values.put("state", task.getState());
                values.put("notify", task.getNotify());
                values.put("html_info", task.getHtmlInfo());
                values.put("is_remote", task.isRemote());// Tasks remotas
                values.put("text_to_search", task.getTextToSearch());// Task to search
                values.put("task_color", task.getTaskColor());// Task color
                values.put("remote_comments", task.getRemoteComments());// comentarios remotos
                String whereClause = "form_id = ?";
                int affectedRowsCount = db.update("task", values, whereClause, new String[]{formId + ""});
                // True only when at least one row matched form_id.
                if (affectedRowsCount > 0)
                    updated = true;
                clearCachedTask();
            }
            db.releaseReference();
        }
        return updated;
    }

    /**
     * This method is used to update a Task text to search
     **/
    public void updateTextToSearch(long taskId, String textToSearch) {
        // The change persists only if setTransactionSuccessful is reached before endTransaction
        // runs in finally. An exception rolls it back.
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updateTextToSearch");
        try {
            ContentValues values = new ContentValues();
            values.put("text_to_search", textToSearch);
            String whereClause = "id = ?";
            db.update("task", values, whereClause, new String[]{taskId + ""});
            db.setTransactionSuccessful();
            clearCachedTask();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * This method is used to update the address of a Task.
     **/
    public void updateAddress(long taskId, String street, int number, String others) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updateAddress");
        try {
            ContentValues values = new ContentValues();
            values.put("address_street", street);
            values.put("address_number", number);
            values.put("address_others", others);
            // The combined address is street, number and others joined by single spaces: "Main",
            // 12, "B" gives "Main 12 B". A null part appears as the text "null".
            values.put("address", street + " " + number + " " + others);
            String whereClause = "id = ?";
            db.update("task", values, whereClause, new String[]{taskId + ""});
            db.setTransactionSuccessful();
            clearCachedTask();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * This method is used to check the integrity of a Task.
     * A task without a stored form is considered valid; any error makes it invalid.
     **/
    public boolean isValidTask(long taskId) {
        boolean valid = false;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getFormInstance");
        try {
            boolean formValid = true;
            String query = "SELECT form_id FROM task WHERE id = ?";
            Cursor c = db.rawQuery(query, new String[]{taskId + ""});

            long zVal;

            // With no task row formValid stays true, so an unknown id counts as valid. Any
            // exception leaves the result false.
            if (c.moveToFirst()) {
                zVal = c.getLong(0);
                Log.i("GNAT Mobile", "zVal start:" + zVal);
                formValid = formManager.isValidForm(zVal);
            }
            c.close();
            db.setTransactionSuccessful();
            valid = formValid;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();

        return valid;
    }

    /**
     * This method is used to update a Task status.
     * <p/>
     * This will return true if the state change was effectively made or false in otherwise.
     **/
    public boolean updateStateTaskById(long taskId, String newState, String notes, PointLocation pointLocation) throws ParseException {
        boolean updated = false;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updateStateTaskById");
        try {
            // Completing requires the form to pass the integrity check. If it fails, a toast is
            // shown and neither an activity nor a state change is written.
            if (newState.equals("completed") && !isValidTask(taskId)) {
                Toast.makeText(context, R.string.dialog_error_integrity_msg_finish, Toast.LENGTH_LONG).show();
                return false;
            }
            // Loaded before the update so its business id is available for the dependency cascade
            // and for the activity log message.
            TaskPoint actualTask = getTaskById(taskId);
            // revisa si se puede cambiar o no el estado de la tarea
            String actualState = null;
            String query = "SELECT state FROM task WHERE id = ?";
            Cursor c = db.rawQuery(query, new String[]{taskId + ""});
            if (c.moveToFirst()) {
                actualState = c.getString(0);
            }
            c.close();
            // The decision uses the state stored in the table, not the one held by a TaskPoint in
            // memory. For an unknown task id actualState stays null and canChangeState decides on
            // that.
            boolean canUpdateState = TaskPoint.canChangeState(actualState, newState);
            if (canUpdateState) {
                // si pasa a aceptada, rechazada o devuelta, se actualizan las tareas que dependen de esta
                if (newState.equals("accepted") || newState.equals("rejected")
                        || newState.equals("return_to_sender")) {
                    // Dependents are tasks whose depends list names this business id. When this
                    // task is accepted they move to stopped; when it is rejected or returned they
                    // take the same state. Each dependent goes through this same method
                    // recursively, so canChangeState applies to it, it gets its own activity row,
                    // and its own dependents cascade in turn.
                    String pBusinessId = actualTask.getBusinessId();
                    // se obtiene el estado actual de todas las tareas que dependan de esta
                    String queryCheckD = "SELECT id, depends FROM task";
                    Cursor Dc = db.rawQuery(queryCheckD, null);
                    if (Dc.moveToFirst()) {
                        do {
                            long tID = Dc.getLong(0);
                            if (!Dc.isNull(1)) {

                                // depends holds business ids separated by exactly a comma and a
                                // space. "A-1, A-2" yields [A-1, A-2]; "A-1,A-2" stays one element
                                // and matches neither id.
                                String[] depends = Dc.getString(1).split(", ");
                                for (int i = 0; i < depends.length; i++) {
                                    if (pBusinessId.equals(depends[i])) {
                                        if (newState.equals("accepted")) {
                                            updateStateTaskById(tID, "stopped", notes, pointLocation);
                                        } else {
                                            updateStateTaskById(tID, newState, notes, pointLocation);
                                        }
                                    }
                                }

                            }
                        } while (Dc.moveToNext());
                    }
                    Dc.close();
                }

                String users = null;
                // Crew members are attached only to completed and return_to_sender activities;
                // other actions store NULL users.
                if (newState.equals("completed") || newState.equals("return_to_sender")) {
                    // Obtiene los usuarios si los tiene
                    CrewMemberManager manager = new CrewMemberManager(context);
                    users = manager.getSelectedCrewMembers();
                }

                TaskActivityTableData taskActivity = new TaskActivityTableData(taskId, newState, notes, users, pointLocation);
                // The activity row is written before the task state changes. It is written even if
                // the update below matches no row.
                insertTaskActivity(taskActivity);

                // actualiza el estado de la tarea
                ContentValues values = new ContentValues();
                values.put("state", newState);
                String whereClause = "id = ?";
                int affectedRowsCount = 0;
                if (db != null) {
                    affectedRowsCount = db.update("task", values, whereClause, new String[]{taskId + ""});
                }
                // The user activity log entry is added only when a row was actually updated.
                // Example of its text: "T-10: stopped (break)"; empty or null notes leave out the
                // parentheses.
                if (affectedRowsCount > 0) {

                    StringBuilder msg = new StringBuilder();
                    msg.append(actualTask.getBusinessId());
                    msg.append(": ");
                    msg.append(newState);
                    if (notes != null && notes.length() > 0) {
                        msg.append(" (");
                        msg.append(notes);
                        msg.append(")");
                    }

                    UserActivityLog userActivityLog = new UserActivityLog(
                            actualTask.getBusinessId(), Calendar.getInstance(), msg.toString());
                    app.getUserActivityLogManager().insert(userActivityLog);

                    updated = true;
                }
                // borra la memoria cache
                clearCachedTask();
                Log.i("GNAT Mobile", "Se cambia el estado de la tarea de " + actualState + " a " + newState);
            } else {
                updated = false;
                Log.i("GNAT Mobile", "No se pudo cambiar el estado de " + actualState + " a " + newState);
            }
            // Reached on both branches, so a refused change still commits the transaction and
            // returns false.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return updated;
    }

    /**
     * This method is used to verify if a Task exists.
     **/
    public boolean existsTaskById(long taskId) {
        boolean exists = false;

        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        String query = "SELECT 1 FROM task WHERE id = ?";
        Cursor c = db.rawQuery(query, new String[]{taskId + ""});
        if (c.moveToFirst())
            exists = true;
        c.close();
        db.releaseReference();

        return exists;
    }

    /**
     * This method is used to get a Task by the ID.
     *
     * @param taskId The Task ID
     * @return a Task with the specified ID
     * @throws ParseException
     */
    public TaskPoint getTaskById(long taskId) throws ParseException {
        long formId = getRecordId(taskId);
        return getTaskByFormId(formId);
    }

    /**
     * This method is used to get a Task by the business ID.
     *
     * @return a Task with the specified ID
     * @throws ParseException
     */
    public TaskPoint getTaskByBusinessId(String businessId) throws ParseException {
        long formId = getRecordId(businessId);
        return getTaskByFormId(formId);
    }

    /**
     * This method is used to get a Task by the textToSearch.
     *
     * @return a Task with the specified ID
     * @throws ParseException
     */
    public TaskPoint getTaskByTextToSearch(String textToSearch) throws ParseException {
        long formId = getRecordIdByTextToSearch(textToSearch);
        return getTaskByFormId(formId);
    }

    /**
     * This method is used to get a Task by the form id.
     * <p/>
     * This will return a Task with the specified ID
     *
     * @return a Task with the specified ID
     * @throws ParseException
     */
    public TaskPoint getTaskByFormId(long formRecordId) throws ParseException {
        return getTaskByFormId(formRecordId, false);
    }

    /**
     * This method is used to get a temporal Task by the form id.
     * <p/>
     * This will return a Task with the specified ID
     *
     * @return a Task with the specified ID
     * @throws ParseException
     */
    public TaskPoint getTaskByTempFormId(long formRecordId) throws ParseException {
        return getTaskByFormId(formRecordId, true);
    }

    /**
     * This method is used to get a Task by the form id and indicates if uses temp form or not.
     * <p/>
     * This will return a Task with the specified ID
     *
     * @return a Task with the specified ID
     * @throws ParseException
     */
    private TaskPoint getTaskByFormId(long formRecordId, boolean useTempFormRecord) throws ParseException {
        // With useTempFormRecord the record is read from the temporary form store instead of the
        // saved one.
        FormRecord record = null;

        // cargo el formulario asociado a la tarea
        if (useTempFormRecord)
            record = formManager.getTempFormRecord(formRecordId);
        else
            record = formManager.getFormRecord(formRecordId);

        // cargo los datos de la tarea
        TaskPoint task = new TaskPoint();
        // An empty TaskPoint is returned when no row has this form_id; the result is never null.
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            String query = "SELECT id, business_id, auth_code, task_type, task_type_display_name, " +
                    "execution_restriction, rejection_allowed, stop_allowed, is_joinable, " +
                    "pre_completed_state_allowed, require_auth_code, require_summary, depends, work_order, " +
                    "step_order, owner, latitude, longitude, address, address_street, address_number, " +
                    "address_others, priority, scheduled_begin, due_time, summary, dispatcher_comments, state, " +
                    "notify, html_info, is_remote, text_to_search, task_color, remote_comments" +
                    " FROM task WHERE form_id = ?";
            Cursor c = db.rawQuery(query, new String[]{String.valueOf(formRecordId)});
            if (c.moveToFirst()) {
                // llena el objeto con la informacion obtenida
                task.setId(c.getLong(c.getColumnIndex("id")));
                task.setRecord(record);
                task.setBusinessId(c.getString(c.getColumnIndex("business_id")));
                task.setAuthCode(c.getString(c.getColumnIndex("auth_code")));
                task.setTaskType(c.getString(c.getColumnIndex("task_type")));
                task.setTaskTypeDisplayName(c.getString(c.getColumnIndex("task_type_display_name")));
                task.setExecutionRestriction(c.getInt(c.getColumnIndex("execution_restriction")));
                // Flags are stored as integers, and only 1 reads as true.
                task.setRejectionAllowed((c.getInt(c.getColumnIndex("rejection_allowed")) == 1) ? true : false);
                task.setStopAllowed((c.getInt(c.getColumnIndex("stop_allowed")) == 1) ? true : false);
                task.setIsJoinable((c.getInt(c.getColumnIndex("is_joinable")) == 1) ? true : false);
                task.setPreCompletedStateAllowed((c.getInt(c.getColumnIndex("pre_completed_state_allowed")) == 1) ? true : false); // pre completado
                task.setRequireAuthCode((c.getInt(c.getColumnIndex("require_auth_code")) == 1) ? true : false);
                task.setRequireSummary((c.getInt(c.getColumnIndex("require_summary")) == 1) ? true : false);
                task.setDepends(c.getString(c.getColumnIndex("depends")));
                task.setWorkOrder(c.getString(c.getColumnIndex("work_order")));
                task.setWorkOrderStep(c.getInt(c.getColumnIndex("step_order")));
                task.setOwner(c.getString(c.getColumnIndex("owner")));
                task.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                task.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                task.setAddress(c.getString(c.getColumnIndex("address")));
                task.setAddressStreet(c.getString(c.getColumnIndex("address_street")));
                task.setAddressNumber(c.getInt(c.getColumnIndex("address_number")));
                task.setAddressOthers(c.getString(c.getColumnIndex("address_others")));
                task.setPriority(c.getString(c.getColumnIndex("priority")));
                // Dates are stored as text from calendarDateTimeToString. Parsing them back may
                // throw a ParseException, which reaches the caller.
                task.setScheduledBegin(GNATUtils.stringDateTimeToCalendar(c.getString(c.getColumnIndex("scheduled_begin"))));
                task.setDueTime(GNATUtils.stringDateTimeToCalendar(c.getString(c.getColumnIndex("due_time"))));
                task.setSummary(c.getString(c.getColumnIndex("summary")));
                task.setDispatcherComments(c.getString(c.getColumnIndex("dispatcher_comments")));
                task.setState(c.getString(c.getColumnIndex("state")));
                task.setNotify((c.getInt(c.getColumnIndex("notify")) == 1) ? true : false);
                task.setHtmlInfo(c.getString(c.getColumnIndex("html_info")));
                task.setIsRemote((c.getInt(c.getColumnIndex("is_remote")) == 1) ? true : false); // tareas remotas
                task.setTextToSearch(c.getString(c.getColumnIndex("text_to_search"))); // text to search
                task.setTaskColor(c.getString(c.getColumnIndex("task_color"))); // Task color
                task.setRemoteComments(c.getString(c.getColumnIndex("remote_comments"))); // comentarios remotos
            }
            c.close();
        }
        db.releaseReference();

        return task;
    }

    /**
     * This method is to get the record ID by the task id.
     *
     * @param taskId the Task ID
     * @return an record ID
     */
    private long getRecordId(long taskId) {
        // 0 means no task has this id.
        long rid = 0;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            String query = "SELECT form_id FROM task WHERE id = ?";
            Cursor c = db.rawQuery(query, new String[]{taskId + ""});
            if (c.moveToFirst()) {
                rid = c.getLong(0);
            }
            c.close();
        }

        db.releaseReference();
        return rid;
    }

    /**
     * This method is to get the record ID by the business id.
     *
     * @param businessId the Task business ID
     * @return an record ID
     */
    public long getRecordId(String businessId) {
        long rid = 0;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            String query = "SELECT form_id FROM task WHERE business_id = ?";
            // businessId + "" turns null into the text "null". Returns 0 when there is no match,
            // or the form of the first matching row.
            Cursor c = db.rawQuery(query, new String[]{businessId + ""});
            if (c.moveToFirst()) {
                rid = c.getLong(0);
            }
            c.close();
        }

        db.releaseReference();
        return rid;
    }

    /**
     * This method is to get the record ID by the textToSearch.
     *
     * @param textToSearch the text to search of the task
     * @return an record ID
     */
    public long getRecordIdByTextToSearch(String textToSearch) {
        long rid = 0;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            String query = "SELECT form_id FROM task WHERE text_to_search = ?";
            Cursor c = db.rawQuery(query, new String[]{textToSearch + ""});
            if (c.moveToFirst()) {
                rid = c.getLong(0);
            }
            c.close();
        }

        db.releaseReference();
        return rid;
    }

    /**
     * Method that retrieves all the {@link TaskPoint} to be displayed
     */
    public List<TaskPoint> getTaskPoints() {
        // Built lazily with the current filter and kept until clearCachedTask.
        // includeTaskInWorkOrder, updateTaskColor, addRemoteComment and cleanPendingTasksToNotify
        // write without clearing it.
        if (cachedTaskPoints == null)
            cachedTaskPoints = loadTaskPoints(this.taskFilter);
        // A copy is returned, so callers can reorder or remove items without altering the cache.
        return new ArrayList<TaskPoint>(cachedTaskPoints);
    }

    /**
     * Method that resets the task point cache
     */
    public void clearCachedTask() {
        cachedTaskPoints = null;
    }

    /**
     * Method that sets a filter for {@link TaskPoint} to be retrieved
     *
     * @param pTaskFilter Filter to be applied on the resulting list of the getTaskPoints method
     */
    public void setTaskFilter(TaskFilter pTaskFilter) {
        this.taskFilter = pTaskFilter;
        clearCachedTask();
    }

    /**
     * Return a list of task points filtering based on pFilter
     *
     * @param pFilter Filter to be applied on the resulting list
     * @return list of {@link TaskPoint}
     */
    public List<TaskPoint> getTasks(TaskFilter pFilter) {
        // Store filters
        if (taskFilter == null) {
            // The filter, and with it the cache, is replaced only when it changes by equals, or
            // when null clears an existing filter. Passing the same filter again reuses the cache.
            if (pFilter != null) setTaskFilter(pFilter);
        } else {
            if (pFilter == null) {
                setTaskFilter(pFilter);
            } else {
                if (!taskFilter.equals(pFilter)) setTaskFilter(pFilter);
            }
        }
        return getTaskPoints();
    }

    /**
     * This method is to load the task points depending on the task filter applied.
     *
     * @param filter the filter to applied
     * @return a list with the task
     */
    public List<TaskPoint> loadTaskPoints(TaskFilter filter) {
        List<TaskPoint> tasks = new ArrayList<TaskPoint>();

        StringBuilder selection = new StringBuilder();
        Integer hours = null;
        // A PREV_TIME_ALLOWED_SHOW_TASKS of 0 turns off the scheduled-begin window applied further
        // down.
        if (app.getSettings().PREV_TIME_ALLOWED_SHOW_TASKS.get() != 0) {
            hours = app.getSettings().PREV_TIME_ALLOWED_SHOW_TASKS.get();
        }

        List<String> parameters = new ArrayList<String>();
        // Conditions are joined with AND in the order below. Typed values go through ?
        // placeholders, added to parameters in the same order as their placeholders.
        if (filter != null && filter.hasFiltersActivated()) {
            // Filtro Tipo Tarea
            if (filter.getByTaskType()) {
                // Selected task types are separated by "|". "Install|Repair" produces " (
                // task_type_display_name = ? OR  task_type_display_name = ?) ". split never
                // returns an empty array, so an empty setting still adds one condition, on an
                // empty display name.
                String[] taskTypes = filter.getTaskTypeSelectedValues().split("\\|");
                int tlen = taskTypes.length;
                if (tlen > 0) {
                    selection.append(" (");
                    for (int i = 0; i < tlen; i++) {
                        if (i > 0) {
                            selection.append(" OR ");
                        }
                        selection.append(" task_type_display_name = ?");
                        parameters.add(taskTypes[i]);
                    }
                    selection.append(") ");
                }
            }
            // Filtro Tareas Activas
            if (filter.getByActiveTask()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append(" (");
                // Active means any state other than rejected, completed, return_to_sender and
                // pull.
                selection.append("t.state <> 'rejected' AND ");
                selection.append("t.state <> 'completed' AND ");
                selection.append("t.state <> 'return_to_sender'" + " AND ");
                selection.append("t.state <> 'pull'");
                selection.append(") ");
            }

            // Filtro Tarea en Proceso
            if (filter.getByStartedTask()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("state = 'started'");
            }
            // Filtro Orden de Trabajo
            if (filter.getByWorkOrder()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("trim(work_order)" + " = ?");
                parameters.add(filter.getWorkOrderValue());
            }
            // Filtro Resumen
            if (filter.getBySummary()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("summary LIKE ?");
                parameters.add(PERCENT_LIKE + filter.getSummaryValue() + PERCENT_LIKE);
            }
            // Filtro Direccion
            if (filter.getByAddress()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("address LIKE ?");
                parameters.add(PERCENT_LIKE + filter.getAddressValue() + PERCENT_LIKE);
            }
            // Filtro Numero AddressNumber
            if (filter.getByAddressNumberPair()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                // A parity value of 0 keeps even address numbers; any other value keeps odd ones.
                if (filter.getAddressNumberParityValue() == 0) {
                    selection.append("address_number % 2 = 0");
                } else {
                    selection.append("address_number % 2 = 1");
                }
            }
            // Filtro ID Tarea
            if (filter.getByTaskId()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("t.business_id LIKE ?");
                // The wildcard is only at the front, so the business id must end with the typed
                // value: "123" matches "WO-0123" but not "123-A".
                parameters.add(PERCENT_LIKE + filter.getTaskIdValue());
            }
            // Filtro Tareas con inicio programado
            if (filter.getByScheduledBegin()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("scheduled_begin IS NOT NULL ");
                selection.append(" AND ");
                selection.append("scheduled_begin != '' ");
            }
            // Filtro text to search
            if (filter.getByTTSearch()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("trim(text_to_search)");
                // starts_with and ends_with put the wildcard on one side; any other mode, or null,
                // matches anywhere. trim removes surrounding spaces from the stored text only, not
                // from the typed value.
                if (filter.getTTSearchMode() != null && filter.getTTSearchMode().equals("starts_with")) {
                    selection.append(" LIKE ? || '%'");
                } else if (filter.getTTSearchMode() != null && filter.getTTSearchMode().equals("ends_with")) {
                    selection.append(" LIKE '%' || ?");
                } else {
                    selection.append(" LIKE '%' || ? || '%'");
                }
                parameters.add(filter.getTTSearchValue());
            }
            // Filtro Completitud
            if (filter.getByCompleteness()) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                // pre completado, ahora chequea si los posibles valores del filtro
                // son 0 o 1, y busca por = o != respectivamente.
                if (filter.getCompletenessValue() == 0) {
                    // A completeness value of 0 keeps tasks that are pre_completed or completed;
                    // any other value keeps all the rest.
                    selection.append("(t.state = 'pre_completed'" +
                            " OR " +
                            "t.state = 'completed'" +
                            ")");
                } else {
                    selection.append("(t.state != 'pre_completed'" +
                            " AND " +
                            "t.state != 'completed'" +
                            ")");
                }
            }
        }

        // Filtro por horas previas
        if (hours != null) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            // Tasks without a scheduled begin always pass. The others pass only if they begin no
            // later than now plus hours. Example: hours = 4 at 10:00 keeps tasks scheduled up to
            // 14:00, including past ones. The limit is compared as text, so this relies on
            // calendarDateTimeToString producing text that sorts chronologically.
            selection.append("(");
            selection.append("scheduled_begin IS NULL");
            selection.append(" OR ");
            Calendar limit = Calendar.getInstance();
            limit.add(Calendar.HOUR_OF_DAY, hours);
            selection.append("scheduled_begin <= " + "'" + GNATUtils.calendarDateTimeToString(limit) + "'");
            selection.append(")");
        }

        // Filtro por tag
        if (isUsingTags()) {
            // The 'no tag' label is stored among the selected tags like any other value. When it
            // is found in the quoted list, tasks with no task_tag rows at all are let through as
            // well.
            String allNoTag = context.getResources().getString(R.string.no_tag_checkbox);
            String strTemp = getTagsForQuery();
            if (strTemp.length() > 0) {
                if (selection.length() > 0) {
                    selection.append(" AND ");
                }
                selection.append("(");
                // Tag values are inlined into the SQL. getTagsForQuery doubles single quotes so
                // each value stays one string literal.
                selection.append("t.id IN (SELECT DISTINCT tt.task_id FROM task_tag tt WHERE tt.tag IN (" + strTemp + "))");
                // si se incluyo la opcion 'sin etiquetas' en el listado
                if (strTemp.contains(allNoTag)) {
                    selection.append(" OR ");
                    selection.append("t.id NOT IN (SELECT tt2.task_id FROM task_tag tt2)");
                }
                selection.append(")");
            }
        }

        // Solo consultar por las columnas que se van a usar
        String columns = "id, form_id, t.business_id, auth_code, task_type, task_type_display_name, " +
                "execution_restriction, rejection_allowed, stop_allowed, is_joinable, " +
                "pre_completed_state_allowed, require_auth_code, require_summary, depends, work_order, " +
                "step_order, owner, latitude, longitude, address, address_street, address_number, " +
                "address_others, priority, scheduled_begin, due_time, summary, dispatcher_comments, t.state, " +
                "notify, html_info, is_remote, text_to_search, task_color, remote_comments";

        // Every column read below must be in this list, since getColumnIndex returns -1 for a
        // missing one.
        String action = "SELECT " + columns + " FROM task t";

        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        Cursor c = db.rawQuery(new StringBuffer(action)
                .append((selection.length() > 0 ? " WHERE " + selection : "")).toString(), GNATUtils.stringListToStringArray(parameters));
        if (c.moveToFirst()) {
            do {
                long taskId = c.getLong(c.getColumnIndex("id"));
                // Rows with an id of 0 or less are skipped.
                if (taskId > 0) {
                    TaskPoint point = new TaskPoint();

                    point.setId(taskId);
                    point.setRecord(null); // para optimizar la consulta, el registro del formulario queda en nulo
                    point.setBusinessId(c.getString(c.getColumnIndex("business_id")));
                    point.setAuthCode(c.getString(c.getColumnIndex("auth_code")));
                    point.setTaskType(c.getString(c.getColumnIndex("task_type")));
                    point.setTaskTypeDisplayName(c.getString(c.getColumnIndex("task_type_display_name")));
                    point.setExecutionRestriction(c.getInt(c.getColumnIndex("execution_restriction")));
                    point.setRejectionAllowed((c.getInt(c.getColumnIndex("rejection_allowed")) == 1) ? true : false);
                    point.setStopAllowed((c.getInt(c.getColumnIndex("stop_allowed")) == 1) ? true : false);
                    point.setIsJoinable((c.getInt(c.getColumnIndex("is_joinable")) == 1) ? true : false);
                    point.setPreCompletedStateAllowed((c.getInt(c.getColumnIndex("pre_completed_state_allowed")) == 1) ? true : false);
                    point.setRequireAuthCode((c.getInt(c.getColumnIndex("require_auth_code")) == 1) ? true : false);
                    point.setRequireSummary((c.getInt(c.getColumnIndex("require_summary")) == 1) ? true : false);
                    point.setDepends(c.getString(c.getColumnIndex("depends")));
                    point.setWorkOrder(c.getString(c.getColumnIndex("work_order")));
                    point.setWorkOrderStep(c.getInt(c.getColumnIndex("step_order")));
                    point.setOwner(c.getString(c.getColumnIndex("owner")));
                    point.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
                    point.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
                    point.setAddress(c.getString(c.getColumnIndex("address")));
                    point.setAddressStreet(c.getString(c.getColumnIndex("address_street")));
                    point.setAddressNumber(c.getInt(c.getColumnIndex("address_number")));
                    point.setAddressOthers(c.getString(c.getColumnIndex("address_others")));
                    point.setPriority(c.getString(c.getColumnIndex("priority")));
                    point.setScheduledBegin(GNATUtils.stringDateTimeToCalendar(c.getString(c.getColumnIndex("scheduled_begin"))));
                    point.setDueTime(GNATUtils.stringDateTimeToCalendar(c.getString(c.getColumnIndex("due_time"))));
                    point.setSummary(c.getString(c.getColumnIndex("summary")));
                    point.setDispatcherComments(c.getString(c.getColumnIndex("dispatcher_comments")));
                    point.setState(c.getString(c.getColumnIndex("state")));
                    point.setNotify((c.getInt(c.getColumnIndex("notify")) == 1) ? true : false);
                    point.setHtmlInfo(c.getString(c.getColumnIndex("html_info")));
                    point.setIsRemote((c.getInt(c.getColumnIndex("is_remote")) == 1) ? true : false);
                    point.setTextToSearch(c.getString(c.getColumnIndex("text_to_search")));
                    point.setTaskColor(c.getString(c.getColumnIndex("task_color")));
                    point.setRemoteComments(c.getString(c.getColumnIndex("remote_comments")));

                    // se excluyen las tareas con dependencias pendientes
                    if (!taskHasDependency(point)) {
                        // Reached only for tasks with no unfinished dependency. That check runs
                        // one query per depends entry for every row.
                        tasks.add(point);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        db.releaseReference();

        return tasks;
    }

    /**
     * This method is used to know if exists tasks stored in the DbHelper
     *
     * @return True if exists tasks or false in otherwise.
     */
    public boolean hasTasks() {
        boolean result = false;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            Cursor rawQuery = db.rawQuery("SELECT count(1) FROM task", null);
            if (rawQuery.moveToFirst()) {
                if (rawQuery.getInt(0) > 0) {
                    result = true;
                }
            }
            rawQuery.close();
        }
        db.releaseReference();
        return result;
    }

    /**
     * This method is used to get the total tasks stored in the DbHelper
     *
     * @return count
     */
    public int getTaskCount() {
        int taskCount = 0;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            Cursor rawQuery = db.rawQuery("SELECT COUNT(1) AS total FROM task", null);
            if (rawQuery.moveToFirst()) {
                taskCount = rawQuery.getInt(0);
            }
            rawQuery.close();
        }
        db.releaseReference();
        return taskCount;
    }

    /**
     * This method is used to know if exists tags stored in the DbHelper
     *
     * @return True if exists tags or false in otherwise.
     */
    public boolean hasTags() {
        boolean result = false;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            Cursor rawQuery = db.rawQuery("SELECT count(1) FROM task_tag", null);
            if (rawQuery.moveToFirst()) {
                if (rawQuery.getInt(0) > 0) {
                    result = true;
                }
            }
            rawQuery.close();
        }
        db.releaseReference();
        return result;
    }

    /**
     * This method is used to check if the specified task can be accepted or rejected yet.
     *
     * @param task the Task to check
     * @return true if all the tasks it depends on are completed
     */
    public boolean canAcceptOrRejectTask(TaskPoint task) {
        // A task without depends can always be accepted or rejected. Each listed business id must
        // have no local row in a state other than completed, and an id with no local row counts as
        // satisfied. The loop stops at the first unfinished dependency.
        boolean canAcceptReject = true;
        if (task.getDepends() != null) {
            SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "canAcceptOrRejectTask");
            try {
                String[] depends = task.getDepends().split(", ");
                for (int i = 0; i < depends.length; i++) {
                    String checkQuery = "SELECT 1 FROM task WHERE business_id = ? AND state != ?";
                    Cursor ct = db.rawQuery(checkQuery, new String[]{depends[i], "completed"});
                    if (ct.moveToFirst()) {
                        canAcceptReject = false;
                    }
                    ct.close();
                    if (!canAcceptReject)
                        break;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.releaseReference();
        }
        return canAcceptReject;
    }

    /**
     * This method is used to include a TAsk in a work order
     *
     * @param businessId
     * @param workOrder
     */
    public void includeTaskInWorkOrder(String businessId, String workOrder) {
        SQLiteDatabase db = gnatHelper.getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("work_order", workOrder);
            db.update("task", values, "business_id = ?",
                    new String[]{businessId});
        }

        db.releaseReference();
    }

    /**
     * This method is used to get the largest value of the column step_order for a WorkOrder
     *
     * @param workOrder
     */
    public int getLargestStepValue(String workOrder) {
        int value = 0;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            // MAX over no rows yields NULL, which getInt reads as 0, so a work order without tasks
            // gives 0.
            Cursor rawQuery = db.rawQuery("SELECT MAX(step_order) FROM task WHERE work_order = ?", new String[]{workOrder});
            if (rawQuery.moveToFirst()) {
                value = rawQuery.getInt(0);
            }
            rawQuery.close();
        }
        db.releaseReference();
        return value;
    }

    /**
     * This method is used to check if the specified task can be Pre Completed yet.
     *
     * @param businessId the task's business id to check
     * @return a boolean
     */
    public boolean canPreCompleteTask(String businessId) {
        boolean canPreComplete = false;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "canCompleteTask");
        try {
            // True only if the task exists and its pre_completed_state_allowed flag is 1.
            String checkQuery = "SELECT 1 FROM task WHERE business_id = ? AND pre_completed_state_allowed = 1";
            Cursor ct = db.rawQuery(checkQuery, new String[]{businessId});
            canPreComplete = ct.moveToFirst();
            ct.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return canPreComplete;
    }

    /**
     * This method is used to get the amount of pre completed tasks for a work order
     *
     * @param workOrder the codew work order business id
     * @return count
     */
    public int preCompletedTasksCount(String workOrder) {
        int taskCount = 0;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            // pre_completed and completed tasks are counted together.
            Cursor rawQuery = db.rawQuery("SELECT COUNT(1) AS total FROM task WHERE work_order = ? AND " +
                    "(state = 'pre_completed' OR state = 'completed')", new String[]{workOrder});
            if (rawQuery.moveToFirst()) {
                taskCount = rawQuery.getInt(0);
            }
            rawQuery.close();
        }
        db.releaseReference();
        return taskCount;
    }

    /**
     * This method is used to get the amount of completed tasks for an work order.
     *
     * @param workOrder
     * @return count
     */
    public int completedTasksCount(String workOrder) {
        int taskCount = 0;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            Cursor rawQuery = db.rawQuery("SELECT COUNT(1) AS total FROM task WHERE work_order = ? AND " +
                    "state = 'completed'", new String[]{workOrder});
            if (rawQuery.moveToFirst())
                taskCount = rawQuery.getInt(0);
            rawQuery.close();
        }
        db.releaseReference();
        return taskCount;
    }

    /**
     * This method is used to get the totam of tasks for a route by the work order business id.
     *
     * @param workOrder
     * @return
     */
    public int totalTasksForRoute(String workOrder) {
        int taskCount = 0;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            Cursor rawQuery = db.rawQuery("SELECT COUNT(1) AS total FROM task WHERE work_order = ?", new String[]{workOrder});
            if (rawQuery.moveToFirst())
                taskCount = rawQuery.getInt(0);
            rawQuery.close();
        }
        db.releaseReference();
        return taskCount;
    }

    /**
     * This method is used to get the form IDs of pre completed tasks, regardless of their work order.
     *
     * @return an array with the IDs
     */
    public String[] getIdsForPreCompletedTasks() {
        List<String> ids = new ArrayList<String>();
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTagsForFilter");
        try {
            String query = "SELECT form_id FROM task WHERE state = ?";
            Cursor c = db.rawQuery(query, new String[]{"pre_completed"});
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        ids.add(String.valueOf(c.getLong(c.getColumnIndex("form_id"))));
                    } while (c.moveToNext());
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        String[] result = new String[ids.size()];
        ids.toArray(result);
        return result;
    }

    /**
     * This method is used to get the form IDs of the tasks for a determine work order.
     *
     * @return an array with the IDs
     */
    public String[] getIdsForWorkOrderTasks(String workOrder) {
        List<String> ids = new ArrayList<String>();
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getIdsForWorkOrderTasks");
        try {
            String query = "SELECT form_id FROM task WHERE work_order = ?";
            Cursor c = db.rawQuery(query, new String[]{workOrder});
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        ids.add(String.valueOf(c.getLong(c.getColumnIndex("form_id"))));
                    } while (c.moveToNext());
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        String[] result = new String[ids.size()];
        ids.toArray(result);
        return result;
    }

    /**
     * This method is used to identify if there is any task accepted or started.
     *
     * @return true if a task with one of those states is found
     */
    public boolean isRestrictedToWork() {
        boolean isFound = false;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "isRestrictedToWork");
        try {
            // True when any task is accepted or started.
            String query = "SELECT 1 FROM task WHERE state IN(?,?)";
            Cursor c = db.rawQuery(query, new String[]{"accepted", "started"});
            isFound = c.moveToFirst();
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
        return isFound;
    }

    public boolean canAcceptTask(TaskPoint task) {
        boolean canAccept = true;
        // Restriction 0: no limit. Restriction 1: no accepted or started task of the same type may
        // exist. Restriction 2: no accepted or started task may exist at all. Other values behave
        // like 0. The task being checked is counted like any other row.
        switch (task.getExecutionRestriction()) {
            case TaskPoint.EXEC_RESTRICTION_WITHOUT_RESTRICTION: // sin restriccion
                canAccept = true;
                break;
            case TaskPoint.EXEC_RESTRICTION_TASK_TYPE_RESTRICT: // solo una tarea activa por tipo
                SQLiteDatabase dbE1 = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "canAcceptTask");
                try {
                    String queryE1 = "SELECT 1 FROM task WHERE state IN (?,?) AND task_type = ?";
                    Cursor cE1 = dbE1.rawQuery(queryE1, new String[]{"started", "accepted", task.getTaskType()});
                    canAccept = true;
                    if (cE1.moveToFirst()) {
                        // SELECT 1 returns 1 for every row, so any matching row blocks acceptance.
                        if (cE1.getInt(0) == 1) {
                            canAccept = false;
                        }
                    }
                    cE1.close();
                    dbE1.setTransactionSuccessful();
                } finally {
                    dbE1.endTransaction();
                }
                dbE1.releaseReference();
                break;
            case TaskPoint.EXEC_RESTRICTION_GLOBAL_RESTRICT: // solo una tarea activa
                SQLiteDatabase dbE2 = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "canAcceptTask");
                try {
                    String queryE2 = "SELECT 1 FROM task WHERE state IN (?,?)";
                    Cursor cE2 = dbE2.rawQuery(queryE2, new String[]{"started", "accepted"});
                    canAccept = true;
                    if (cE2.moveToFirst()) {
                        if (cE2.getInt(0) == 1) {
                            canAccept = false;
                        }
                    }
                    cE2.close();
                    dbE2.setTransactionSuccessful();
                } finally {
                    dbE2.endTransaction();
                }
                dbE2.releaseReference();
                break;
        }

        // Even when the restriction allows it, a task with an unfinished dependency cannot be
        // accepted.
        if (canAccept) {
            if (task.getDepends() != null) {
                canAccept = !taskHasDependency(task);
            }
        }

        return canAccept;
    }

    public boolean canStartTask(TaskPoint task) {

        boolean canAccept = true;
        // Same restriction codes as canAcceptTask, but only started tasks count. Tasks whose work
        // order has usage_modes exactly "route" are ignored; a task with no matching work_order
        // row is counted.
        switch (task.getExecutionRestriction()) {
            case TaskPoint.EXEC_RESTRICTION_WITHOUT_RESTRICTION: // sin restriccion
                canAccept = true;
                break;
            case TaskPoint.EXEC_RESTRICTION_TASK_TYPE_RESTRICT: // solo una tarea iniciada por tipo
                SQLiteDatabase dbE1 = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "canStartTask");
                try {
                    /*
                     * no existe ninguna tarea iniciada del mismo tipo que no pertenezca
                     * a una orden de trabajo de modo ruta
                     */
                    String queryE1 = "SELECT EXISTS (" +
                            "SELECT 1 " +
                            "FROM task t " +
                            "WHERE t.state = ? AND " +
                            "t.task_type = ? AND " +
                            "NOT EXISTS (SELECT 1 FROM work_order wo WHERE t.work_order = wo.business_id" +
                            " AND wo.usage_modes = ?)" +
                            ")";

                    Cursor cE1 = dbE1.rawQuery(queryE1, new String[]{"started", task.getTaskType(), "route"});
                    canAccept = true;
                    if (cE1.moveToFirst()) {
                        // SELECT EXISTS always yields one row, holding 1 or 0.
                        if (cE1.getInt(0) == 1) {
                            canAccept = false;
                        }
                    }
                    cE1.close();
                    dbE1.setTransactionSuccessful();
                } finally {
                    dbE1.endTransaction();
                }
                dbE1.releaseReference();
                break;
            case TaskPoint.EXEC_RESTRICTION_GLOBAL_RESTRICT: // solo una tarea iniciada
                SQLiteDatabase dbE2 = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "canStartTask");
                try {
                    String queryE2 = "SELECT EXISTS (" +
                            "SELECT 1 FROM task t " +
                            "WHERE t.state = ? AND " +
                            "NOT EXISTS (SELECT 1 FROM work_order wo WHERE t.work_order = wo.business_id " +
                            "AND wo.usage_modes = ?)" +
                            ")";
                    Cursor cE2 = dbE2.rawQuery(queryE2, new String[]{"started", "route"});
                    canAccept = true;
                    if (cE2.moveToFirst()) {
                        if (cE2.getInt(0) == 1) {
                            canAccept = false;
                        }
                    }
                    cE2.close();
                    dbE2.setTransactionSuccessful();
                } finally {
                    dbE2.endTransaction();
                }
                dbE2.releaseReference();
                break;
        }

        if (canAccept) {
            if (task.getDepends() != null) {
                canAccept = !taskHasDependency(task);
            }
        }

        return canAccept;
    }

    /**
     * This method is used to check if the specified task has dependencies (depends on other tasks).
     *
     * @param task the task to check
     * @return a boolean
     */

    public boolean taskHasDependency(TaskPoint task) {
        boolean hasDependency = false;
        // Every listed id is checked. The result is true if any listed business id exists locally
        // in a state other than completed; ids with no local row count as finished.
        if (task.getDepends() != null) {
            String[] depends = task.getDepends().split(", ");
            SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "taskHasDependency");
            try {
                for (int i = 0; i < depends.length; i++) {
                    String checkQuery = "SELECT 1 FROM task WHERE business_id = ? AND state != ?";
                    Cursor ct = db.rawQuery(checkQuery, new String[]{depends[i], "completed"});
                    if (ct.moveToFirst()) {
                        hasDependency = true;
                    }
                    ct.close();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.releaseReference();
        }
        return hasDependency;
    }

    /**
     * This method is used to check if the specified task has dependents (another tasks depends for it).
     *
     * @param task the task to check
     * @return a boolean
     */
    public boolean taskHasDependent(TaskPoint task) {
        boolean hasDependency = false;
        SQLiteDatabase db;
        if (task != null) {
            db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "taskHasDependent");
            try {
                // Matches rows whose depends text ends with the business id, or ends with the id
                // followed by a comma. For "A-2", "A-1, A-2" matches. SQLite LIKE ignores case for
                // ASCII letters.
                String checkQuery = "SELECT 1 FROM task WHERE depends like ? OR depends like ? LIMIT 1";
                Cursor ct = db.rawQuery(checkQuery, new String[]{
                        PERCENT_LIKE + task.getBusinessId(), PERCENT_LIKE + task.getBusinessId() + ","});
                hasDependency = ct.moveToFirst();
                ct.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.releaseReference();
            }
        }
        return hasDependency;
    }

    /**
     * This method is used to check if the specified task is a Joined task of another task (is part of another task).
     *
     * @param task the task to check
     * @return a boolean
     */
    public boolean isJoinedTask(TaskPoint task) {
        boolean isJoined = false;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        String checkQuery = "SELECT 1 FROM joined_task WHERE task_id = ?";
        Cursor ct = db.rawQuery(checkQuery, new String[]{task.getId() + ""});
        if (ct.moveToFirst()) {
            // SELECT 1 gives 1 for any row, so any joined_task row makes the task a joined one.
            if (ct.getInt(0) == 1) {
                isJoined = true;
            }
        }
        ct.close();
        db.releaseReference();

        return isJoined;
    }

    /**
     * Business ids of the tasks joined under this one as leader. The list is empty when there are
     * none.
     */
    public ArrayList<String> getBusinessIdsJoinedTasks(TaskPoint task) {
        ArrayList<String> businessIds = new ArrayList<String>();
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        String queryJoinedTasks = "SELECT t.business_id FROM task t " +
                "WHERE t.id IN " +
                "(SELECT jt.task_id FROM joined_task jt " +
                "WHERE jt.leader_task_id = ?)";
        Cursor ct = db.rawQuery(queryJoinedTasks, new String[]{task.getId() + ""});
        if (ct.moveToFirst()) {
            do {
                businessIds.add(ct.getString(0));
            } while (ct.moveToNext());
        }
        ct.close();
        db.releaseReference();

        return businessIds;
    }

    /**
     * This method is used to check if the specified businessId exists in the database.
     *
     * @param businessId the business id for search
     * @return a boolean
     */
    public boolean existsTask(String businessId) {
        boolean existsTask = false;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "existsTask");
        try {
            String query = "SELECT 1 FROM task WHERE business_id = ? ";
            Cursor c = db.rawQuery(query, new String[]{businessId});
            existsTask = c.moveToFirst();
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return existsTask;
    }

    /**
     * This method is used to check if there are some task type to joined with a specific task.
     *
     * @param task the task to check
     * @return a boolean
     */
    public boolean hasTasksToJoin(TaskPoint task) {
        boolean hasTasksToJoin = false;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        // Candidates share the task type, are joinable and are not this task. Tasks that lead any
        // group are excluded, and so are tasks joined to another leader; tasks already joined to
        // this one still count. SQLite table names ignore case, so joined_Task is the joined_task
        // table.
        String queryJoinedTasks = "SELECT DISTINCT 1 " +
                "FROM task t " +
                "WHERE t.id NOT IN " +
                "(SELECT DISTINCT jt1.leader_task_id " +
                "FROM joined_task jt1 " +
                "UNION " +
                "SELECT jt2.task_id " +
                "FROM joined_Task jt2 " +
                "WHERE jt2.leader_task_id != ?" +
                ") " +
                "AND t.id != ? " +
                "AND t.task_type = ? " +
                "AND t.is_joinable = 1";
        Cursor ct = db.rawQuery(queryJoinedTasks, new String[]{String.valueOf(task.getId()), String.valueOf(task.getId()), task.getTaskType()});
        hasTasksToJoin = ct.moveToFirst();
        ct.close();
        db.releaseReference();
        return hasTasksToJoin;
    }

    /**
     * This method is used to clean all the notify tasks.
     */
    public void cleanPendingTasksToNotify() {
        SQLiteDatabase db = gnatHelper.getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            // Clears the notify flag on every task in one statement.
            values.put("notify", false);
            db.update("task",
                    values,
                    "notify = 1",
                    null);
        }
        db.releaseReference();
    }

    /**
     * This method is used to change the started task to stop state.
     *
     * @param notes
     */
    public void stopStartedTasks(String notes) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "stopStartedTasks");
        try {
            // Obtengo los ID de todas las tareas que estan iniciadas, para parar
            String querySelect = "SELECT id FROM task WHERE state = ?";
            // Each started task is stopped through updateStateTaskById, so it gets its own
            // activity and dependency handling. A ParseException on one task is printed and the
            // others are still stopped.
            Cursor c = db.rawQuery(querySelect, new String[]{"started"});
            if (c.moveToFirst()) {
                do {
                    long idDoStartedState = c.getLong(0);
                    try {
                        TaskPoint taskDoStopState = getTaskById(idDoStartedState);
                        updateStateTaskById(taskDoStopState.getId(), "stopped", notes, GNATUtils.getActualPointLocation(context));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * This method is used to obtain the list of work orders that are not in route mode.
     *
     * @return a list with the work order to filter
     */
    public List<String> getListWorkOrderToSelection() {
        WorkOrderManager workOrderManager = app.getWorkOrderManager();
        List<String> workOrdersIdList = new ArrayList<String>();
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getListWorkOrderToSelection");
        try {
            String query = "SELECT DISTINCT work_order"
                    + " FROM task"
                    + " WHERE work_order IS NOT NULL"
                    + " ORDER BY work_order";
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                do {
                    String workOrder = c.getString(0);
                    // Work orders that checkWorkModeForFilter reports as route are left out.
                    if (!workOrderManager.checkWorkModeForFilter(workOrder, "route")) {
                        workOrdersIdList.add(workOrder);
                    }
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return workOrdersIdList;
    }

    /**
     * This method is used to insert an Activity to the task_activity table
     *
     * @param taskActivity the information of the task activity
     */
    public void insertTaskActivity(TaskActivityTableData taskActivity) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insertTaskActivity");
        try {
            // Se verifica si para esta tarea existe una actualizacion pendiente para ser sincronizada,
            // en caso de existir se elimina.
            String onSqlTask = "SELECT ta.rowid FROM task_activity ta "
                    + "WHERE ta.task_id = ? AND ta.action IN (?,?)";


            Cursor c = db.rawQuery(onSqlTask, new String[]{taskActivity.getTaskId() + "", "task_update", "pre_completed"});
            // If the task already has a task_update or pre_completed activity, a new task_update,
            // pre_completed, completed, return_to_sender or pull replaces it, so only the latest
            // of these is queued. Only the first matching row is deleted, and it is deleted
            // whether or not it was already synchronized. Other actions keep the earlier row.
            if (c.moveToFirst()) {
                if (taskActivity.getAction().equals("task_update") ||
                        taskActivity.getAction().equals("pre_completed") ||
                        taskActivity.getAction().equals("completed") ||
                        taskActivity.getAction().equals("return_to_sender") ||
                        taskActivity.getAction().equals("pull")) {
                    db.delete("task_activity",
                            "rowid = ?", new String[]{c.getString(0)});
                }
            }
            c.close();

            ContentValues values = new ContentValues();
            values.put("task_id", taskActivity.getTaskId());
            // Se guarda como update si la accion es pre completado
            if (taskActivity.getAction().equals("pre_completed")) {
                values.put("action", "task_update");
            } else {
                values.put("action", taskActivity.getAction());
            }
            // The stored date is the current time. The activityDate held in taskActivity is not
            // read here.
            values.put("activity_date", GNATUtils.calendarDateTimeToString(Calendar.getInstance()));
            values.put("notes", ((taskActivity.getNotes() != null) ? taskActivity.getNotes() : ""));
            values.put("was_synchronized", false);
            if (taskActivity.getUsers() == null) { // si no hay usuario no es requerido agregar el dato users
                values.putNull("users");
            } else {
                values.put("users", taskActivity.getUsers());
            }
            // A null location makes getJSONData throw NullPointerException. It is caught so the
            // activity is still stored, with a NULL location.
            try {
                values.put("location", taskActivity.getLocation().getJSONData().toString());
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
                values.putNull("location");
            }

            db.insert("task_activity", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * This method is used to obtain the list of tasks ID for identify the tasks that are working in the card usage mode.
     */
    public List<Long> getTaskIdsForCardUsageMode() {
        List<Long> workOrdersIdList = new ArrayList<Long>();

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTaskIdsForCardUsageMode");
        try {
            // The LEFT JOIN keeps tasks with no work order, or whose work order has no work_order
            // row. These count as card mode, together with work orders whose usage_modes is empty
            // or contains "card".
            String query = "SELECT t.id FROM task t LEFT JOIN work_order wo ON wo.business_id = t.work_order WHERE wo.usage_modes IS NULL OR wo.usage_modes = '' OR wo.usage_modes LIKE '%card%'";
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                do {
                    long idTask = c.getLong(0);
                    workOrdersIdList.add(idTask);
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return workOrdersIdList;
    }

    /**
     * This method is used to obtain the IDs of the tasks for show into the tabs in the CARD mode.
     */
    public List<Long> getIdByStateForDisplay(String codeState) {
        List<Long> workOrdersIdList = new ArrayList<Long>();

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getIdByStateForDisplay");
        try {
            // Keeps tasks outside any work order whose usage_modes is exactly "route". A NULL
            // work_order is tested on its own because NOT IN yields NULL for it.
            String query = "SELECT t.id FROM task t "
                    + "WHERE t.state = ? "
                    + "AND (t.work_order IS NULL OR t.work_order NOT IN (SELECT w.business_id FROM work_order w WHERE w.usage_modes = ?))";
            Cursor c = db.rawQuery(query, new String[]{codeState, "route"});
            if (c.moveToFirst()) {
                do {
                    long idTask = c.getLong(0);
                    workOrdersIdList.add(idTask);
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return workOrdersIdList;
    }

    /**
     * This method is used to obtain the list of work order with the mode usage ROUTE.
     *
     * @return a list of work order
     */
    public List<String> getWorkOrdersWithOnlyRoute() {
        List<String> workOrdersIdList = new ArrayList<String>();

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getWorkOrdersWithOnlyRoute");
        try {
            String query = "SELECT business_id FROM work_order " +
                    "WHERE usage_modes = ?";
            Cursor c = db.rawQuery(query, new String[]{"route"});
            if (c.moveToFirst()) {
                do {
                    workOrdersIdList.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return workOrdersIdList;
    }

    /**
     * This method is used to get the name of the task type from the "task_type_display_name" field
     * using the business ID of the task.
     */
    public String getTaskTypeDisplayNameByBusinessId(String businessId) {
        String displayName = null;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTaskTypeDisplayNameByBusinessId");
        try {
            String query = "SELECT task_type_display_name" +
                    " FROM task" +
                    " WHERE business_id = ?";
            Cursor c = db.rawQuery(query, new String[]{businessId});
            // If several tasks share the business id, the last row read wins. Returns null when
            // there is none.
            if (c.moveToFirst()) {
                do {
                    displayName = c.getString(0);
                } while (c.moveToNext());
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return displayName;
    }

    /**
     * This method is used to delete the activity info from the task_activity table
     */
    public void deleteTaskActivity(TaskPoint task) {
        SQLiteDatabase db = gnatHelper.getWritableDatabase();
        if (db != null) {
            db.delete("task_activity",
                    "task_id = ?",
                    new String[]{task.getId() + ""});
        }
        db.releaseReference();
    }

    /**
     * This method is used to check if the task have news.
     */
    public boolean tasksHasNews() {
        boolean hasNews = false;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        // activity_date and last_sync are compared as text. With no terminal row the subquery is
        // NULL and nothing matches.
        String query = "SELECT 1 FROM task_activity " +
                "WHERE activity_date > (SELECT last_sync FROM terminal)" +
                " LIMIT 1";
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            if (c.getInt(0) == 1) {
                hasNews = true;
            }
        }
        c.close();
        db.releaseReference();
        return hasNews;
    }

    /**
     * This method is used to get a JSon object or a JSon array representing the joined task associated to a Leader Task for an specific activity
     *
     * @param taskId the id of the task
     * @param action the task activity action
     * @return A JSon object or a JSon array representing the joined task associated to the Leader Task specified, but only if the activity is "completed",
     * in otherwise will be JSONObject.NULL constant.
     */
    private Object getJSONObjectJoinedTasks(long taskId, String action) {
        // Only completed activities list joined tasks. An empty list is sent as JSON null, as for
        // every other action.
        if (action.equals("completed")) {

            JSONArray jsonData = new JSONArray();
            String businessId;

            SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getJSONObjectJoinedTasks");
            try {
                String searchId = "SELECT business_id FROM task"
                        + " WHERE id "
                        + "IN (SELECT task_id FROM joined_task WHERE leader_task_id = ?)";

                Cursor c = db.rawQuery(searchId, new String[]{taskId + ""});

                if (c.moveToFirst()) {
                    do {
                        businessId = c.getString(0);
                        jsonData.put(businessId);
                    } while (c.moveToNext());
                }
                c.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.releaseReference();
            return (jsonData.length() < 1) ? JSONObject.NULL : jsonData;

        } else {
            return JSONObject.NULL;
        }
    }

    /**
     * This method is used to update the WasSynchronized field to true to a task activity
     *
     * @param taskId   the id of the task
     * @param action   the task activity action
     * @param rowId    the id of the task activity
     */
    private void markTaskActivityWasSynchronized(long taskId, String action, int rowId) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "markTaskActivityWasSynchronized");
        try {
            ContentValues cv = new ContentValues();
            cv.put("was_synchronized", true);
            // rowid picks the single activity; task_id and action narrow the match further.
            db.update("task_activity", cv,
                    "task_id = ? AND action = ? AND rowid = ?",
                    new String[]{taskId + "", action, rowId + ""});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * This method is to obtain the values in the fields of different controls for a form.
     *
     * @param formId        the formId to search in the table.
     * @param isSubform     the flag indicating if it is a subform
     * @return				a json object with the values under the key "online"
     * @throws JSONException
     */
    private Object getFormData(String formId, boolean isSubform) throws JSONException {

        // Form id "0" means no form and yields JSON null instead of an object.
        if (formId.equals("0")) {
            return JSONObject.NULL;
        } else {

            JSONObject fieldValues = new JSONObject(); // el JSONObject a completar.
            SQLiteDatabase db = gnatHelper.getReadableDatabase();
            db.beginTransaction();
            try {
                // buscar los datos del formulario; no se traen los separadores ni los botones
                String getFormDataInfo = "SELECT fdf.field_name, fdf.field_type, fdf.sync_profile, fdata.value, "
                        + "fdata.last_update, fdf.cardinality "
                        + " FROM form_def_field fdf "
                        + " INNER JOIN form_data fdata ON fdf.id = fdata.form_def_field_id "
                        + " WHERE fdata.form_id = ? AND "
                        + " fdf.attribute_spec NOT IN (?, ?)";

                // Separators and buttons hold no data and are left out.
                Cursor c = OsmandApplication.CursorWindowFixer.fixApiLevel28((SQLiteCursor) db.rawQuery(getFormDataInfo, new String[]{formId + "", "separator", "button"}));
                if (c.moveToFirst()) {
                    do {
                        String myFieldName = c.getString(0);
                        String myFieldType = c.getString(1);

                        String myValue = c.getString(3);
                        String cardinality = c.getString(5);

                        // Null, empty and the literal text "null" all become JSON null.
                        if (myValue != null && myValue.length() != 0 && !(myValue.equals("null"))) {

                            if (!myFieldType.equals("coordinates")
                                    && !myFieldType.equals("coordinates_automatic")) {

                                if (myFieldType.equals("form")) {
                                    // si es un formulario, hay recuperar la cardinalidad
                                    JSONArray jSubForm = new JSONArray();
                                    // With cardinality "1" the value is one child form id;
                                    // otherwise it is a comma list, and "12,15" reads forms 12 and
                                    // 15. Each child goes through this method again, so the
                                    // nesting depth follows the stored data.
                                    if (cardinality.equals("1")) {
                                        // recuperar el formulario hijo asociado.
                                        Object childsFormValue = this.getFormData(myValue, true);

                                        // A child without a form adds JSON null to the array. A
                                        // child whose online data is empty adds nothing.
                                        if (childsFormValue.equals(JSONObject.NULL)) {
                                            jSubForm.put(childsFormValue);// agrega un "null"
                                        } else {
                                            JSONObject online = ((JSONObject) childsFormValue).getJSONObject("online");
                                            if (online.length() > 0) {
                                                jSubForm.put(online);
                                            }
                                        }
                                    } else {
                                        List<String> forIds = Arrays.asList(myValue.split(","));
                                        //recuperar los formularios hijos asociados.
                                        Iterator<String> ie = forIds.iterator();
                                        while (ie.hasNext()) {
                                            String fId = ie.next();
                                            Object childsFormValue = this.getFormData(fId, true);

                                            if (childsFormValue.equals(JSONObject.NULL)) {
                                                jSubForm.put(childsFormValue);
                                            } else {
                                                JSONObject online = ((JSONObject) childsFormValue).getJSONObject("online");
                                                if (online.length() > 0) {
                                                    jSubForm.put(online);
                                                }
                                            }
                                        }
                                    }
                                    // A subform field with no collected entries is sent as JSON
                                    // null.
                                    if (jSubForm.length() > 0) {
                                        fieldValues.put(myFieldName, jSubForm);
                                    } else {
                                        fieldValues.put(myFieldName, JSONObject.NULL);
                                    }
                                } else {
                                    byte[] bytesInput = EncodingUtils.getBytes(myValue, "UTF-8");
                                    myValue = EncodingUtils.getString(bytesInput, "UTF-8");
                                    fieldValues.put(myFieldName, myValue);
                                }
                            } else {
                                // Coordinate fields hold JSON text and are sent as objects. Text
                                // that fails to parse leaves geoBoxData null, and putting null
                                // removes the key, so the field is then absent rather than JSON
                                // null.
                                JSONObject geoBoxData = null;
                                try {
                                    geoBoxData = new JSONObject(myValue);
                                } catch (JSONException e) {
                                    // Error parsing the value into JSON
                                }
                                fieldValues.put(myFieldName, geoBoxData);
                            }

                        } else {
                            fieldValues.put(myFieldName, JSONObject.NULL);
                        }

                    } while (c.moveToNext());
                }
                c.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.releaseReference();

            // fieldValues son los datos que se guardan en el campo "online" del JSONObject resultante.
            JSONObject jsonOnline = new JSONObject();
            // Callers read the field values under the "online" key.
            jsonOnline.put("online", fieldValues);

            return jsonOnline;
        }

    }

    /**
     * This method is used to go throw all the non synchronized tasks activities generating his information encoding into a json object
     * to send to him.
     *
     * @param maxDateTime     A Calendar param for indicate the maximum date of
     *                        the task activities to generate his information. This is used for those tasks activities that were
     *                        created within the dates when the information is begin sending and this is ending.
     * @param isTaskPreSelect
     * @throws JSONException
     */
    public void generateTaskSyncData(Calendar maxDateTime, boolean isTaskPreSelect) throws JSONException {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "generateTaskSyncData");
        try {
            // Only unsynchronized activities dated up to maxDateTime are read; later ones wait for
            // the next run. The order by date and then rowid keeps activities that share a
            // timestamp in insertion order. activity_date is compared as text, so this relies on
            // calendarDateTimeToString producing text that sorts chronologically.
            String query = "SELECT t.business_id, t.auth_code, t.form_id, ta.action, ta.location, ta.activity_date, "
                    + "ta.notes, ta.task_id, ta.rowid, ta.users, t.state, t.remote_comments "
                    + " FROM task t "
                    + " INNER JOIN task_activity ta ON t.id = ta.task_id AND ta.was_synchronized = 0 "
                    + " WHERE ta.activity_date <= ? "
                    + " ORDER BY ta.activity_date ASC, ta.rowid ASC ";

            Cursor cursor = db.rawQuery(query, new String[]{GNATUtils.calendarDateTimeToString(maxDateTime)});

            if (cursor.moveToFirst()) {
                JSONArray taskActivities = new JSONArray();
                do {
                    String businessId = cursor.getString(0);
                    String authCode = (cursor.isNull(1)) ? null : cursor.getString(1);
                    String formId = cursor.getString(2);
                    String action = cursor.getString(3);
                    JSONObject activity_location = null;
                    if (!cursor.isNull(4)) {
                        activity_location = new JSONObject(cursor.getString(4));
                    }
                    String activityDate = cursor.getString(5);
                    String notes = cursor.getString(6);
                    int taskId = cursor.getInt(7);
                    int rowId = cursor.getInt(8);
                    String users = cursor.getString(9);
                    String state = cursor.getString(10);
                    String remoteComments = cursor.getString(11);
                    // Decides whether this activity carries form data. A task_update carries it
                    // only when tasks are preselected. Any activity carries it while the task's
                    // state is pre_completed. The next line adds completed, return_to_sender and
                    // pull, which always carry it. A task_update that is neither preselected nor
                    // pre_completed is skipped by the check below: it is not flagged or sent, and
                    // stays with was_synchronized = 0 in task_activity.
                    boolean isTaskUpdateOrPrecompletedAction = (action.equals("task_update") && isTaskPreSelect) || state.equals("pre_completed");
                    // las tareas completadas, retornadas o retiradas tambien sincronizan los datos del formulario
                    isTaskUpdateOrPrecompletedAction |= (action.equals("completed") || action.equals("return_to_sender") || action.equals("pull"));

                    // las actualizaciones de tareas no preseleccionadas que no esten pre completadas no se envian
                    if (!(action.equals("task_update") && !isTaskPreSelect && !state.equals("pre_completed"))) {
                        // se actualiza el estado de sus task y task activty
                        markTaskActivityWasSynchronized(taskId, action, rowId);

                        // The activity is flagged as synchronized just before its JSON is built
                        // and queued. The outer transaction is marked successful only after the
                        // whole cursor has been processed, so flags and pending_message rows are
                        // committed in the same run.
                        JSONObject jsonTaskActivity = new JSONObject();
                        {
                            jsonTaskActivity.put("business_id", businessId);
                            // auth_code is sent only when the column is not NULL; insertTask
                            // stores NULL when the task has none.
                            if (authCode != null) {
                                jsonTaskActivity.put("auth_code", authCode);
                            }
                            jsonTaskActivity.put("action", action);
                            jsonTaskActivity.put("activity_location", (activity_location != null) ? activity_location : JSONObject.NULL);
                            if (action.equals("pull")) { // se envia el estado actual de la tarea si es retirada
                                // A pulled task reports its current state, with pre_completed sent
                                // as started.
                                jsonTaskActivity.put("state", (state.equals("pre_completed")) ? "started" : state);
                            }
                            jsonTaskActivity.put("remote_comments", remoteComments);

                            // añade los usuarios al json
                            JSONArray usersJSArray = new JSONArray();
                            // users holds comma-separated names: "u1,u2" becomes ["u1","u2"]. Null
                            // or empty gives an empty JSON array, never JSON null.
                            if (users != null) {
                                if (!users.isEmpty()) {
                                    ArrayList<String> usersColection = new ArrayList<String>();
                                    String[] selectUsers = users.split(",");

                                    for (int i = 0; i < selectUsers.length; i++)
                                        usersColection.add(selectUsers[i]);

                                    usersJSArray = new JSONArray(usersColection);
                                }
                            }
                            jsonTaskActivity.put("users", usersJSArray);
                            jsonTaskActivity.put("activity_date", activityDate);
                            jsonTaskActivity.put("notes", notes);

                            // tareas unidas a la tarea lider
                            jsonTaskActivity.put("joined_tasks", getJSONObjectJoinedTasks(taskId, action));
                            boolean isCreatedTask = action.equals("created");
                            // Only created activities of remote tasks include the full task data.
                            // A ParseException while loading the task leaves task_data out, but
                            // the activity is still sent.
                            if (isCreatedTask) {// solo las tareas remotas envian sus datos
                                try {
                                    TaskPoint taskPointSentCreatedTask = getTaskById(taskId);
                                    if (taskPointSentCreatedTask.isRemote()) {
                                        jsonTaskActivity.put("task_data", taskPointSentCreatedTask.getJSONTaskData());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // An activity with form data always goes out as a message of its own.
                            // The batch collected so far is written first, then this activity
                            // alone, so a large form never shares a message and the date order is
                            // kept across messages. Example with a size limit of 3 and activities
                            // a, b, F (with form), c, d: the messages are [a, b], [F], [c, d].
                            if (isTaskUpdateOrPrecompletedAction) {
                                // la informacion del formulario puede ser grande, se envia primero lo pendiente
                                if (taskActivities.length() > 0) {
                                    generateTaskSyncDataInternalInsert(taskActivities, db);
                                    taskActivities = new JSONArray();
                                }

                                Object formData = this.getFormData(formId, false);
                                if (formData.equals(JSONObject.NULL)) {
                                    jsonTaskActivity.put("form_data", formData);
                                } else {
                                    JSONObject onlineFormData = ((JSONObject) formData).getJSONObject("online");
                                    jsonTaskActivity.put("form_data", onlineFormData);
                                }

                                taskActivities.put(jsonTaskActivity); //  se envia los datos
                                generateTaskSyncDataInternalInsert(taskActivities, db);
                                taskActivities = new JSONArray();
                            } else {
                                taskActivities.put(jsonTaskActivity);
                                // Plain activities are batched, and the batch is written as soon
                                // as it reaches PACKAGE_TO_SEND_SIZE_LIMIT. A limit of 1 or less
                                // writes one message per activity, since the length after a put is
                                // always at least 1.
                                if (taskActivities.length() >= settings.PACKAGE_TO_SEND_SIZE_LIMIT.get()) {
                                    // inserta la informacion al pending_message
                                    generateTaskSyncDataInternalInsert(taskActivities, db);

                                    taskActivities = new JSONArray();
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
                // se inserta la informacion que quede pendiente
                if (taskActivities.length() > 0) {
                    generateTaskSyncDataInternalInsert(taskActivities, db);
                }
            }
            cursor.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * Writes one pending_message holding a message_id taken from the terminal helper and the given
     * activities under task_activities. It writes through the caller's db, so the row is part of
     * the caller's transaction.
     */
    private void generateTaskSyncDataInternalInsert(JSONArray objInc, SQLiteDatabase db)
            throws JSONException {

        JSONObject jSonObjectForm = new JSONObject();
        jSonObjectForm.put("message_id", app.getTerminalHelper().getMessageId());
        jSonObjectForm.put("task_activities", objInc);

        ContentValues contentValues = new ContentValues();
        contentValues.put("message", jSonObjectForm.toString());
        db.insert("pending_message", null, contentValues);
    }

    /**
     * This method is used to recursively delete forms and records.
     */
    private void cleaningForm(long formIdToDelete) {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "cleaningForm");
        try {
            String getForms = "SELECT fdata.value, fdf.field_type, fdf.cardinality "
                    + "FROM form_data fdata, form_def_field fdf "
                    + "WHERE fdata.form_def_field_id = fdf.id "
                    + "AND fdata.form_id = ? "
                    + "AND fdf.field_type = ?";

            // Child forms named by form-type fields are deleted first, while this form's form_data
            // rows are still there to be read. With cardinality "1" the value is one id; otherwise
            // it is a comma list. Each id must be plain digits, since Long.parseLong throws on
            // surrounding spaces.
            Cursor c = db.rawQuery(getForms, new String[]{formIdToDelete + "", "form"});
            if (c.moveToFirst()) {
                do {
                    String myValue = c.getString(0);
                    String cardinality = c.getString(2);
                    if (myValue != null && myValue.length() > 0) {
                        if (cardinality.equals("1")) {
                            this.cleaningForm(Long.parseLong(myValue));
                        } else {
                            List<String> forIds = Arrays.asList(myValue.split(","));
                            Iterator<String> ie = forIds.iterator();
                            while (ie.hasNext()) {
                                String fi = ie.next();
                                this.cleaningForm(Long.parseLong(fi));
                            }
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
            // DELETE FORM_DATA_SMALL_PICTURE RECORD
            String delete_form_data_small_picture = "DELETE FROM form_data_small_picture WHERE form_data_id"
                    + " IN (SELECT fd.rowid FROM form_data fd, form_def_field fdf"
                    + " WHERE fd.form_def_field_id = fdf.id AND fd.form_id = " + formIdToDelete + ")";
            // Picture rows go before form_data because this subquery finds them through form_data
            // rowids. formIdToDelete is a long, so inlining it keeps the statement numeric.
            db.execSQL(delete_form_data_small_picture);
            // DELETE FORM_DATA_SMALL_PICTURE RECORD END
            db.delete("form_data", "form_id = ?", new String[]{formIdToDelete + ""});
            // The form row itself is removed last, after its data and children.
            db.delete("form", "id = ?", new String[]{formIdToDelete + ""});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * This method is used to delete task activity information once is synchronized and the data is no longer required.
     *
     * @param taskId
     * @param formId
     * @param action
     */
    private void cleaningTaskActivityAndTask(long taskId, long formId, String action) {

        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "cleaningTaskActivityAndTask");
        try {
            // task_update and pre_completed drop only their own synchronized activity rows and
            // keep the task. return_to_sender, completed and pull remove the whole task. Any other
            // action changes nothing here.
            if (!action.equals("task_update") && !action.equals("pre_completed")) {
                // Si es una leader task, todas las joined task que contenga será eliminada
                if (action.equals("return_to_sender") || action.equals("completed") || action.equals("pull")) {
                    String searchJoinedTasks = "SELECT t.id, t.form_id FROM task t "
                            + "WHERE t.id "
                            + "IN (SELECT task_id FROM joined_task jt "
                            + "WHERE jt.leader_task_id = ?)";

                    // Tasks joined under this leader are deleted together with all their
                    // activities and forms, whatever their sync state.
                    Cursor c = db.rawQuery(searchJoinedTasks, new String[]{taskId + ""});
                    long jTaskId;
                    long jFormId;
                    if (c.moveToFirst()) {
                        do {
                            jTaskId = c.getLong(0);
                            jFormId = c.getLong(1);
                            db.delete("task_activity",
                                    "task_id = ?",
                                    new String[]{jTaskId + ""});
                            db.delete("task",
                                    "id = ?",
                                    new String[]{jTaskId + ""});
                            this.cleaningForm(jFormId);
                        } while (c.moveToNext());
                    }
                    c.close();

                    db.delete("task_activity",
                            "task_id = ? AND action = ? AND was_synchronized = 1",
                            new String[]{taskId + "", action});

                    // The form and the join rows are removed only when the task row itself was
                    // deleted.
                    if (db.delete("task",
                            "id = ?",
                            new String[]{taskId + ""}) > 0) {
                        this.clearCachedTask();
                        this.cleaningForm(formId);
                        db.delete("joined_task",
                                "leader_task_id = ?",
                                new String[]{taskId + ""});
                    }
                }
            } else {
                db.delete("task_activity",
                        "task_id = ? AND action  = ? AND was_synchronized = 1",
                        new String[]{taskId + "", action});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * This method is used to delete the information at the database about the task activities than was synchronized.
     *
     * @throws JSONException
     */
    public void cleaningSynchronizedTaskActivities(Calendar maxSynchronizedTaskAcitvityDate, boolean isTaskPreSelect) throws JSONException {
        WorkOrderManager workOrderManager = app.getWorkOrderManager();
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "cleaningSynchronizedTaskActivities");
        try {
            String query = "SELECT t.form_id, ta.action, t.id "
                    + " FROM task t, task_activity ta "
                    + " WHERE t.id = ta.task_id AND ta.was_synchronized = 1";
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                do {
                    int formId = c.getInt(0);
                    String action = c.getString(1);
                    int taskId = c.getInt(2);
                    // rejected removes the activity, the task and its form right away. The other
                    // five actions are cleaned only when no form_data of the task was updated
                    // after maxSynchronizedTaskAcitvityDate, so newer unsent form data keeps the
                    // task. Any other synchronized action loses only its activity rows.
                    if (action.equals("task_update") || action.equals("rejected")
                            || action.equals("pre_completed") || action.equals("return_to_sender")
                            || action.equals("completed") || action.equals("pull")) {
                        if (action.equals("rejected")) {
                            // se borra toda la informacion de la actividad y la tarea
                            db.delete("task_activity",
                                    "task_id = ? AND action = ? AND was_synchronized = 1", new String[]{taskId + "", action});
                            if (db.delete("task", "id = ?", new String[]{taskId + ""}) > 0) {
                                this.clearCachedTask();
                                this.cleaningForm(formId);
                            }
                        } else {// en los demas casos se valida que no queden datos del formulario por enviar.
                            String queryCheckFormDataLastUpdate = "SELECT EXISTS(SELECT 1 FROM form_data fd "
                                    + "WHERE fd.last_update > ? "
                                    + "AND fd.form_id = ?)";
                            // EXISTS always yields one row, so cleaning happens exactly when it
                            // reads 0.
                            Cursor ct = db.rawQuery(queryCheckFormDataLastUpdate, new String[]{GNATUtils.calendarDateTimeToString(maxSynchronizedTaskAcitvityDate), formId + ""});
                            if (ct.moveToFirst() && ct.getInt(0) == 0) {
                                this.cleaningTaskActivityAndTask(taskId, formId, action);
                            }
                            ct.close();
                        }
                    } else { // cualquier otra actividad ya sincronizada se elimina
                        db.delete("task_activity",
                                "task_id = ? AND action = ? AND was_synchronized = 1", new String[]{taskId + "", action});
                    }
                } while (c.moveToNext());
            }
            c.close();
            // ahora limpia los work order que no pertenezcan a ninguna tarea
            workOrderManager.cleaningWorkOrderThatDoNotExist();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
    }

    /**
     * This method is used to check if have data to synchronize in the database.
     *
     * @return a boolean value
     */
    public boolean hasDataToSync(Calendar maxDateTime) {
        boolean hasDataToSync = false;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            // datos de formulario actualizados despues de la ultima sincronizacion y antes de la fecha maxima
            String query = "SELECT 1  FROM task t, task_activity ta, form_data fd, form_def_field fdf "
                    + " WHERE  t.id = ta.task_id AND  t.form_id = fd.form_id AND "
                    + " fd.form_def_field_id = fdf.id AND "
                    + " fd.last_update > (SELECT last_sync FROM terminal) AND "
                    + " fd.last_update <= ? LIMIT 1";

            // Only forms of tasks with at least one task_activity row are checked. A change counts
            // if it is after terminal.last_sync and no later than maxDateTime.
            Cursor c = db.rawQuery(query, new String[]{GNATUtils.calendarDateTimeToString(maxDateTime)});
            if (c.moveToFirst())
                hasDataToSync = true;
            c.close();
        }

        db.releaseReference();
        return hasDataToSync;
    }

    /**
     * This method is used to check if have data with high speed network synchronization profile to synchronize in the database.
     *
     * @return a boolean value
     */
    public boolean hasDataToSyncAtHighSpeedNetwork(Calendar maxDateTime) {
        boolean hasDataToSync = false;
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            // datos de formulario con perfil high-speed-network actualizados despues de la ultima
            // sincronizacion en high speed network y antes de la fecha maxima
            String query = "SELECT 1  FROM task t, task_activity ta, form_data fd, form_def_field fdf "
                    + " WHERE  t.id = ta.task_id AND  t.form_id = fd.form_id AND "
                    + " fd.form_def_field_id = fdf.id AND "
                    + " fdf.sync_profile = ? AND "
                    + " fd.last_update > (SELECT last_sync_high_speed_network FROM terminal) AND "
                    + " fd.last_update <= ?  LIMIT 1";

            // Same check restricted to high-speed-network fields, measured against
            // last_sync_high_speed_network.
            Cursor c = db.rawQuery(query, new String[]{"high-speed-network", GNATUtils.calendarDateTimeToString(maxDateTime)});
            if (c.moveToFirst())
                hasDataToSync = true;
            c.close();
        }

        db.releaseReference();
        return hasDataToSync;
    }

    /**
     * This method is to insert the record information into the database.
     *
     * @param taskId the ID of the task
     * @param tag    the value string of the tag for filter
     * @param color  the hexadecimal color asociated with the tag
     */
    public long insertTagData(long taskId, String tag, String color) {
        long rowId = -1;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insertTagData");
        try {
            ContentValues values = new ContentValues();
            values.put("task_id", taskId);
            values.put("tag", tag);
            values.put("color", color);
            // -1 when the insert fails.
            rowId = db.insert("task_tag", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return rowId;
    }

    /**
     * This method is to delete the tag information with a specified taskId.
     *
     * @param taskId the ID of the task
     */
    public boolean deleteTagData(long taskId) {
        boolean result = false;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "deleteTagData");
        try {
            db.delete("task_tag",
                    "task_id = ?",
                    new String[]{taskId + ""});
            db.setTransactionSuccessful();
            // True once the delete commits, even if the task had no tags.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return result;
    }

    /**
     * This method is to read the tags information
     */
    public void readTagData() {
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "readTagData");

        try {
            String query = "SELECT * FROM task_tag ORDER BY task_id ASC";
            Cursor c = db.rawQuery(query, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        long taskid = c.getLong(c.getColumnIndex("task_id"));
                        String tag = c.getString(c.getColumnIndex("tag"));
                        String color = c.getString(c.getColumnIndex("color"));
                        Log.d("GNAT Mobile", "taskid: " + taskid + " tag: " + tag + " color: " + color);
                    } while (c.moveToNext());
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.releaseReference();
        }
    }

    /**
     * This method is to get the task ID by the business ID.
     *
     * @param businessId the string of the businessId to get the taskId
     * @return the taskId
     */
    public long getIdByBusinessId(String businessId) {
        long taskId = 0;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getIdByBusinessId");
        try {
            String query = "SELECT id FROM task WHERE business_id = ?";
            Cursor c = db.rawQuery(query, new String[]{businessId + ""});
            if (c.moveToFirst()) {
                // 0 when no task has this business id.
                if (!c.isNull(0) && !c.getString(0).equals(""))
                    taskId = c.getInt(0);
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return taskId;
    }

    /**
     * This method is to get the tags string of the task with the specific taskId.
     *
     * @param taskId the ID of the task
     * @return the string with all tags
     */
    public SpannableString getTaskTags(long taskId) {
        SpannableString sbAllTags = null;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTaskTags");
        try {
            String query = "SELECT tag, color FROM task_tag WHERE task_id = ?";
            Cursor c = db.rawQuery(query, new String[]{taskId + ""});
            // Each tag is padded with a space on each side: tags "a" and "bb" give " a  bb ", so
            // indexOf can find each tag for its colour span. Null and empty tags are left out of
            // the text.
            StringBuilder allTags = new StringBuilder();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String tag = c.getString(c.getColumnIndex("tag"));
                        if (tag != null) {
                            if (!tag.equals(""))
                                allTags.append(" " + tag + " ");
                        }
                    } while (c.moveToNext());
                }
            }
            String tagsText = allTags.toString();
            sbAllTags = new SpannableString(tagsText);
            // coloreo cada uno de los tags
            if (tagsText != null && !tagsText.equals("")) {
                // A second pass over the same cursor colours each tag with its own colour, or
                // light gray when color is null; the text colour is derived from the background. A
                // colour that Color.parseColor rejects throws, and the catch returns the text with
                // the spans set up to that point.
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            String tag = " " + c.getString(c.getColumnIndex("tag")) + " ";
                            String color = c.getString(c.getColumnIndex("color"));
                            int start = tagsText.indexOf(tag);
                            int end = start + tag.length();

                            // sets different background span for each occurence
                            if (color != null) {
                                sbAllTags.setSpan(new BackgroundColorSpan(Color.parseColor(color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sbAllTags.setSpan(new ForegroundColorSpan(GNATUtils.setTextColorAccordingBackgroundColor(color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                sbAllTags.setSpan(new BackgroundColorSpan(context.getResources().getColor(R.color.color_light_gray)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sbAllTags.setSpan(new ForegroundColorSpan(GNATUtils.setTextColorAccordingBackgroundColor(Integer.toHexString(ContextCompat.getColor(context, R.color.color_light_gray)))), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } while (c.moveToNext());
                    }
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return sbAllTags;
    }

    /**
     * This method is to get the color of any tag associated your task with the specific taskId.
     *
     * @param taskId the ID of the task
     * @return the color hexadecimal string
     */
    public String getTagColorForTask(long taskId) {
        String color = null;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTagColorForTask");
        try {
            // The first non-null tag colour of the task, or null.
            String query = "SELECT color FROM task_tag WHERE task_id = ? AND color IS NOT NULL LIMIT 1";

            Cursor c = db.rawQuery(query, new String[]{taskId + ""});
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        color = c.getString(c.getColumnIndex("color"));
                    } while (c.moveToNext());
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return color;
    }

    /**
     * This method is to get the tags string for local variable.
     *
     * @param taskId the ID of the task
     * @return the string with all tags
     */
    public String getTaskTagsForLocalVariable(long taskId) {
        // Tags are quoted and comma-joined, as in "'a','b'"; without tags the result is the text
        // "null". An empty tag still adds its comma: "a", "", "b" gives "'a',,'b'".
        String sbAllTags = "null";
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTaskTagsForLocalVariable");
        try {
            String query = "SELECT tag FROM task_tag WHERE task_id = ?";
            Cursor c = db.rawQuery(query, new String[]{taskId + ""});
            StringBuilder allTags = new StringBuilder();
            int counter = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (counter != 0) {
                            allTags.append(",");
                        }
                        String tag = c.getString(c.getColumnIndex("tag"));
                        if (tag != null) {
                            if (!tag.equals(""))
                                allTags.append("'" + tag + "'");
                        }
                        counter++;
                    } while (c.moveToNext());
                }
            }
            if (allTags.toString().length() > 0)
                sbAllTags = allTags.toString();
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return sbAllTags;
    }

    /**
     * This method is to get the tags string for local variable, separated by "-||-".
     *
     * @param taskId the ID of the task
     * @return the string with all tags
     */
    public String getTaskTagsForLocalVariableUnquote(long taskId) {
        // Tags joined by "-||-", as in "a-||-b", the separator getTagsForQuery splits on. The
        // result is "" without tags.
        String sbAllTags = "";
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTaskTagsForLocalVariableUnquote");
        try {
            String query = "SELECT tag FROM task_tag WHERE task_id = ?";
            Cursor c = db.rawQuery(query, new String[]{taskId + ""});
            StringBuilder allTags = new StringBuilder();
            int counter = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        if (counter != 0) {
                            allTags.append("-||-");
                        }
                        String tag = c.getString(c.getColumnIndex("tag"));
                        if (tag != null) {
                            if (!tag.equals(""))
                                allTags.append("" + tag);
                        }
                        counter++;
                    } while (c.moveToNext());
                }
            }
            if (allTags.toString().length() > 0)
                sbAllTags = allTags.toString();
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return sbAllTags;
    }

    /**
     * This method is to get all the tags without repetition for show in the list for filter.
     *
     * @return list of string with all tags
     */
    public String[] getTagsForFilter() {
        List<String> listTags = new ArrayList<String>();
        // The 'no tag' entry always comes first, followed by the distinct non-empty tags in
        // ascending order.
        listTags.add(context.getResources().getString(R.string.no_tag_checkbox));
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getTagsForFilter");
        try {
            String query = "SELECT DISTINCT tag FROM task_tag ORDER BY tag ASC";
            Cursor c = db.rawQuery(query, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String tag = c.getString(c.getColumnIndex("tag"));
                        if (tag != null) {
                            if (!tag.equals(""))
                                listTags.add(tag);
                        }
                    } while (c.moveToNext());
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        String[] listTagsString = new String[listTags.size()];
        listTags.toArray(listTagsString);
        return listTagsString;
    }

    /**
     * This method is to get a boolean array if any tag is selected or no.
     *
     * @return array of boolean.
     */
    public boolean[] getSelectionForFilter(String[] tagsArrayForFilter) {
        String tagsSelected = settings.CENTRALITY_TASK_TAGS_SELECTED.get();
        boolean[] selectionTags = new boolean[tagsArrayForFilter.length];
        for (int i = 0; i < tagsArrayForFilter.length; i++) {
            // Selection is a substring test on the stored list, so "Red" counts as selected when
            // "DarkRed" is stored.
            if (tagsSelected.contains(tagsArrayForFilter[i])) {
                selectionTags[i] = true;
            } else {
                selectionTags[i] = false;
            }
        }
        return selectionTags;
    }

    /**
     * This method is to know if the tag filter is used.
     */
    public boolean isUsingTags() {
        String filterTagList = settings.CENTRALITY_TASK_TAGS_SELECTED.get();
        // An empty setting means no tag filter.
        return !filterTagList.equals("");
    }

    /**
     * This method is to build the string for query filter.
     */
    public String getTagsForQuery() {
        StringBuffer sb = new StringBuffer();
        String filterTagList = settings.CENTRALITY_TASK_TAGS_SELECTED.get();
        // The setting holds tags separated by "-||-". "a-||-b'c" becomes "'a','b''c'": empty
        // tokens are skipped and the trailing comma is dropped.
        String[] tokens = filterTagList.split("-\\|\\|-");

        for (String tag : tokens) {
            if (!tag.equals("")) {
                // se escapan las comillas simples para usar el valor dentro de la consulta
                sb.append("'" + tag.replace("'", "''") + "',");
            }
        }
        String result = sb.toString();
        if (result.endsWith(",")) {
            result = result.substring(0, (result.length() - 1));
        }

        return result;
    }

    /**
     * This method is used to update task color.
     *
     * @param taskId
     * @param color  the hexadecimal color asociated with the tag
     */
    public void updateTaskColor(long taskId, String color) {
        // A null colour leaves the task unchanged.
        if (color != null) {
            SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updateTaskColor");
            try {
                ContentValues values = new ContentValues();
                values.put("task_color", color);
                String whereClause = "id = ?";
                db.update("task", values, whereClause, new String[]{taskId + ""});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.releaseReference();
        }
    }

    public String getRemoteComment(long taskId) {
        // Empty when there is no task row; a NULL column comes back as null.
        String return_ = "";
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            String query = "SELECT remote_comments FROM task WHERE id = ?";
            Cursor c = db.rawQuery(query, new String[]{taskId + ""});
            if (c.moveToFirst()) {
                return_ = c.getString(0);
            }
            c.close();
        }
        db.releaseReference();
        return return_;
    }

    public String getBusinessIdById(long tID) {
        // Empty when there is no task row; a NULL column comes back as null.
        String return_ = "";
        SQLiteDatabase db = gnatHelper.getReadableDatabase();
        if (db != null) {
            String query = "SELECT business_id FROM task WHERE id = ?";
            Cursor c = db.rawQuery(query, new String[]{tID + ""});
            if (c.moveToFirst()) {
                return_ = c.getString(0);
            }
            c.close();
        }
        db.releaseReference();
        return return_;
    }

    // insertar el comentario del despachador en la tarea...
    public boolean addRemoteComment(long taskId, String dispatcherComment) {
        boolean result;
        SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "addRemoteComment");
        try {
            ContentValues values = new ContentValues();
            values.put("remote_comments", dispatcherComment);
            int rowAffected = db.update("task", values, "id = ?", new String[]{taskId + ""});
            // True only when the task row exists.
            result = (rowAffected > 0);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.releaseReference();
        return result;
    }

    /**
     * An inner class, so it uses the enclosing manager's helper and lookups. It links a child form
     * to the form of the task named by business id.
     */
    public class TaskParentFormChildId {
        private String taskParentBusinessId;
        private long subFormId;

        public TaskParentFormChildId(String taskParentBusinessId, long subFormId) {
            this.taskParentBusinessId = taskParentBusinessId;
            this.subFormId = subFormId;
        }

        public String getTaskParentBusinessId() {
            return taskParentBusinessId;
        }

        public void setTaskParentBusinessId(String taskParentBusinessId) {
            this.taskParentBusinessId = taskParentBusinessId;
        }

        public long getFormChildId() {
            return subFormId;
        }

        public void setFormChildId(long subFormId) {
            this.subFormId = subFormId;
        }

        public void updateRelation() {
            try {
                SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "updateRelation");
                try {
                    TaskPoint taskPointParent = getTaskByBusinessId(this.getTaskParentBusinessId());

                    ContentValues values = new ContentValues();
                    // The child form's owner_form_id becomes the parent task's form record id. A
                    // ParseException while loading the parent is printed, and the update is not
                    // committed.
                    values.put("owner_form_id", taskPointParent.getRecord().getId()); // formId of parent
                    db.update("form", values, "id = ?", new String[]{this.getFormChildId() + ""});

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                db.releaseReference();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This class is used to get the information of the tasks activities for sending to the server.
     */
    public static class TaskActivityTableData {
        /*************************************************************
         *      task_activity
         *************************************************************/

        private long taskId; // PK del TaskPoint
        private String action;
        private Calendar activityDate;
        private String notes;
        private boolean wasSynchronized; // false: no se sincronizo aun, true: se sincronizo
        private String users; //USUARIOS
        private PointLocation location;

        /**
         * Activities always start unsynchronized.
         */
        public TaskActivityTableData() {
            super();
            this.wasSynchronized = false;
        }

        public TaskActivityTableData(long taskId,
                                     String action,
                                     String notes,
                                     String users,
                                     PointLocation location) {
            this();
            this.taskId = taskId;
            this.action = action;
            // This constructor stamps the current time; the other takes the date from the caller.
            this.activityDate = Calendar.getInstance(); // ahora
            this.notes = notes;
            this.users = users;
            this.location = location;
        }

        public TaskActivityTableData(long taskId,
                                     String action,
                                     Calendar activityDate,
                                     String notes,
                                     String users,
                                     PointLocation location) {
            this();
            this.taskId = taskId;
            this.action = action;
            this.activityDate = activityDate;
            this.notes = notes;
            this.users = users;
            this.location = location;
        }

        public long getTaskId() {
            return taskId;
        }

        public void setTaskId(long taskId) {
            this.taskId = taskId;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public Calendar getActivityDate() {
            return activityDate;
        }

        public void setActivityDate(Calendar activityDate) {
            this.activityDate = activityDate;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public boolean getWasSynchronized() {
            return this.wasSynchronized;
        }

        public void setWasSynchronized(boolean newWasSynchronized) {
            this.wasSynchronized = newWasSynchronized;
        }

        public String getUsers() {
            return this.users;
        }

        public void setUsers(String users) {
            this.users = users;
        }

        public PointLocation getLocation() {
            return location;
        }

        public void setLocation(PointLocation location) {
            this.location = location;
        }
    }

}
