/*
 * Runs the actions of the general options menu that several activities share. The constructor
 * captures the calling activity and the application's settings, and each handler then shows a
 * dialog, starts an activity or service, sends a local broadcast or works on the SQLite database.
 * onItemClick routes menu ids to those handlers, and prepareOptionsMenu sets each item's
 * visibility beforehand. Work-order mode starts from onStartWorkOrderMode's dialog: the choice is
 * recorded in selectedItem and workOrderFullString, then startWorkOrderMode persists it, and
 * onStopWorkOrderMode reverses those writes. The big-message tools count oversized pending_message
 * rows, move them into pending_message_big, or export a trimmed copy of the database file and then
 * empty that table.
 */
package com.zenlavan.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.PendingActivityManager;
import com.zenlavan.PendingActivityService;
import com.zenlavan.RemoteLog;
import com.zenlavan.TaskFilter;
import com.zenlavan.TerminalHelper;
import com.zenlavan.activities.LoginActivity;
import com.zenlavan.activities.TaskListGridViewActivity;
import com.zenlavan.activities.TasksActivity;
import com.zenlavan.db.table.CentralityMapLayerManager;
import com.zenlavan.db.table.GlobalVariable;
import com.zenlavan.db.table.GlobalVariablesManager;
import com.zenlavan.db.table.ShiftWorkManager;
import com.zenlavan.db.table.WorkOrder;
import com.zenlavan.db.table.WorkOrderManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.PermissionHelper;
import com.zenlavan.views.CentralityNotifications;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import org.json.JSONException;

import use.net.osmand.plus.OsmandSettings;

/**
 * Lógica de las acciones del menú general, compartida por varias actividades.
 */

public class GeneralMenuActions {

    /**
     * Calling activity, used as the context for every dialog, intent, broadcast and permission
     * check here, so one instance is tied to the activity that created it.
     */
    Activity activity;
    /**
     * Application object that supplies the settings, the managers, the task JSON parser and the
     * app path used by the handlers below.
     */
    OsmandApplication app;
    /**
     * Preference store read by prepareOptionsMenu and the info dialogs, and written by
     * startWorkOrderMode and onStopWorkOrderMode.
     */
    OsmandSettings settings;
    ShiftWorkManager shiftWorkManager;
    float screenDensityValue;
    /**
     * Only onShowTerminalInfo assigns this field. The other dialogs in this class live in locals,
     * so closeAlertDialogs can dismiss only the terminal-info dialog.
     */
    public AlertDialog alertDialog;
    WorkOrderManager workOrderMgr;

    /**
     * Index tapped in the work-order dialog. It is reset to -1 each time the dialog opens, and -1
     * both tells setSingleChoiceItems to preselect nothing and tells the apply button that nothing
     * was chosen.
     */
    private int selectedItem;

    /**
     * Label of the tapped work order, which startWorkOrderMode saves as the full name. A direct
     * call to startWorkOrderMode saves whatever this last held, which is null before any dialog
     * has run.
     */
    private String workOrderFullString;

    String data;

    /**
     * True when the owning activity's class name contains TaskListGridViewActivity's simple name.
     * prepareOptionsMenu uses it to show or hide the last-task item.
     */
    boolean accessFromGridView;

    public GeneralMenuActions(Activity activity) {
        this.activity = activity;
        app = (OsmandApplication)activity.getApplication();
        settings = app.getSettings();
        shiftWorkManager = app.getShiftWorkManager();
        screenDensityValue = GNATUtils.getDeviceScreenDensityValue(activity);
        workOrderMgr = app.getWorkOrderManager();
        // A substring match rather than a class comparison. For example,
        // "com.zenlavan.activities.TaskListGridViewActivity" contains "TaskListGridViewActivity"
        // and sets the flag, and so would any class whose name includes that text.
        String className = activity.getComponentName().getClassName();
        if (className.contains(TaskListGridViewActivity.class.getSimpleName())) {
            accessFromGridView = true;
        }else{
            accessFromGridView = false;
        }
    }

    /**
     * Performs preparations to the menu that removes/disables some options
     * @param menu
     */
    public void prepareOptionsMenu(Menu menu){
        // Read once before the loop, so every item in this pass is judged against the same sync
        // state.
        boolean IS_SYNC_IN_PROGRESS = settings.CENTRALITY_CONTINUE_SYNC.get();

        // Walks every item in the menu, but only the ids listed in the switch are changed; any
        // other item keeps the visibility and enabled state it was inflated with.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mnuItem = menu.getItem(i);
            switch (mnuItem.getItemId()) {
                case R.id.mnuStartPendingActivityService:
                    // The start item appears only when networkCanSync is true, the service is not
                    // already running and there are pending activities. If any one of those fails,
                    // the item is hidden.
                    if(GNATUtils.networkCanSync(activity.getApplicationContext())){
                        PendingActivityManager pendingActivityManager = app.getPendingActivityManager();
                        boolean pendingActivityRunning = GNATUtils.isServiceRunning(activity, PendingActivityService.class.getName());
                        boolean existsPendingActivities = pendingActivityManager.existsPendingActivities();
                        mnuItem.setVisible(!pendingActivityRunning && existsPendingActivities);
                    }else{
                        mnuItem.setVisible(false);
                    }
                    break;
                case R.id.mnuStopPendingActivityService:
                    // Mirrors the start item: exactly one of the two pending-activity items is
                    // visible when the network check passes, but with no network and no running
                    // service both are hidden.
                    boolean pendingActivityRunning = GNATUtils.isServiceRunning(activity, PendingActivityService.class.getName());
                    mnuItem.setVisible(pendingActivityRunning);
                    break;
                case R.id.mnuStartSyncService:
                    mnuItem.setEnabled(true);
                    // Looks the service up by its fully qualified class name string, so this
                    // literal must match the service's class.
                    mnuItem.setVisible(!GNATUtils.isServiceRunning(activity, "com.zenlavan.SyncService"));
                    break;
                case R.id.mnuStopSyncService:
                    // While the sync-in-progress flag is set, the stop item stays visible but
                    // greyed out, so the service cannot be stopped in the middle of a sync.
                    mnuItem.setEnabled(!IS_SYNC_IN_PROGRESS);
                    mnuItem.setVisible(GNATUtils.isServiceRunning(activity, "com.zenlavan.SyncService"));
                    break;
                case R.id.mnuLastTask:
                    // Offered only when the menu belongs to the grid-view activity.
                    if (accessFromGridView){
                        mnuItem.setVisible(true);
                        mnuItem.setEnabled(true);
                    } else {
                        mnuItem.setEnabled(false);
                        mnuItem.setVisible(false);
                    }
                    break;
                case R.id.mnuMoveBigPendingMessage:
                    // Depends only on the CENTRALITY_CAN_CONFIGURE setting, so the big-message
                    // tool is hidden from terminals that are not allowed to configure.
                    if (settings.CENTRALITY_CAN_CONFIGURE.get()) {
                        mnuItem.setVisible(true);
                    } else {
                        mnuItem.setVisible(false);
                    }
                    break;
                case R.id.mnuAnnouncementsAndSurveys:
                    // This branch can only hide the item. When the history page setting holds a
                    // value, the item keeps whatever state it was inflated with.
                    String messagePage = settings.CENTRALITY_NOTIFICATION_HISTORY_PAGE.get();
                    if (messagePage == null || messagePage.equals("")) {
                        mnuItem.setEnabled(false);
                        mnuItem.setVisible(false);
                    }
                    break;
            }

        }
    }

    /**
     * Submenú: opción de modificar la contraseña
     */
    public void changeUserPassword(){
        // The intent is started from the application context rather than an activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK; that is why the flag is set on the next
        // lines.
        Intent changeUserPasswordActivityIntent = new Intent(app, OsmandIntents.getChangeUserPasswordActivity());
        changeUserPasswordActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(changeUserPasswordActivityIntent);
    }

    /**
     * Returns true for every id handled here, so the caller can stop its own processing. An
     * unknown id returns false, leaving the caller free to handle it.
     */
    public boolean onItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onHomePressed();
                return true;
            case R.id.mnuShowServerData:
                onShowTerminalInfo();
                return true;
            case R.id.mnuTablesAndDownloads:
                onTablesAndDownloads();
                return true;
            case R.id.mnuAnnouncementsAndSurveys:
                onNoticeAndServiceActivity(null);
                return true;
            case R.id.mnuCentralityMessages:
                onCentralityMessageListActivity();
                return true;
            case R.id.mnuUserActivityLog:
                onUserActivityLogActivity();
                return true;
            case R.id.mnuStartSyncService:
                onStartSyncService();
                return true;
            case R.id.mnuStartPendingActivityService:
                onStartPendingActivityService();
                return true;
            case R.id.mnuStopSyncService:
                onStopSyncService();
                return true;
            case R.id.mnuStopPendingActivityService:
                onStopPendingActivityService();
                return true;
            case R.id.mnuSyncNow :
                onSyncNow();
                return true;
            case R.id.mnuGlobalVariables:
                onShowGlobalVariales();
                return true;
            case R.id.mnuPrivacyPolicy:
                onPrivacyPolicy();
                return true;
            case R.id.mnuMapsStatus:
                onShowMapsStatusInfo();
                return true;
            case R.id.mnuStartLog:
                onSaveLogcat();
                return true;
            case R.id.mnuSendLog:
                onSendLogcat();
                return true;
            case R.id.mnuMoveBigPendingMessage:
                onMoveBigPendingMessage();
                return true;
        }
        return false;
    }

    public void onHomePressed() {
        activity.onBackPressed();
    }

    /**
     * Cierra dialogos
     */
    public void closeAlertDialogs(){
        // Does nothing when no terminal-info dialog was opened or it is already closed, so it can
        // be called unconditionally, for example when the activity is torn down.
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    /**
     * Despliegue de informacion del server
     */
    public void onShowTerminalInfo() {
        // Builds a plain-text report with the terminal name, the last-sync times, the number of
        // queued messages, and the host, port and company settings, then shows it above a layout
        // that holds a single accept button.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
        LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
        View promptsView = li.inflate(R.layout.activity_dialog_one_button, null);

        String version = GNATUtils.getVersionGNATMobile(activity);
        dialogBuilder.setTitle(version);
        StringBuilder sb = new StringBuilder();
        String terminalName = settings.CENTRALITY_TERMINAL_DISPLAY_NAME.get();
        // A null or empty display name is shown as "-", and the same placeholder stands in for
        // each missing sync time below.
        sb.append(activity.getString(R.string.name)).append(": ").append((terminalName == null || terminalName.equals("")) ? "-" : terminalName).append("\n\n");

        boolean IS_IN_SHIFT = settings.CENTRALITY_IN_WORKSHIFT.get();
        TerminalHelper terminalHelper = new TerminalHelper(activity);
        Calendar lastSync = terminalHelper.getLastSync();
        Calendar lastSyncHighSpeedNetwork = terminalHelper.getLastSyncHighSpeedNetwork();
        Calendar lastSyncTableDef = terminalHelper.getLastSyncTableDef();

        sb.append(activity.getString(R.string.sync)).append(": ").append((lastSync!=null)? GNATUtils.calendarDateTimeToDisplayString(lastSync): "-").append("\n")
                .append(activity.getString(R.string.wifi_sync)).append(": ").append((lastSyncHighSpeedNetwork!=null)? GNATUtils.calendarDateTimeToDisplayString(lastSyncHighSpeedNetwork): "-").append("\n");

        // Stays 0 if the database helper throws, and the report then shows "-" instead of failing.
        int pendingMessagesWithWifi = 0;
        SQLiteDatabase db;
        try {
            // The count runs inside the helper's transaction wrapper. endTransaction is called
            // without setTransactionSuccessful, which is harmless because nothing is written, and
            // the finally block releases the database reference whether or not the query throws.
            db = GNATDbHelper.beginTransaction(GNATDbHelper.getInstance().getReadableDatabase(), "onShowTerminalInfo");
            try {
                Cursor cursor = db.rawQuery("SELECT COUNT(1) FROM pending_message", new String[]{});
                pendingMessagesWithWifi = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();
            } finally {
                db.endTransaction();
                db.releaseReference();
            }
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }

        // A count of 0 prints "-" and any other value prints the number, so 4 queued rows print
        // "4".
        sb.append(activity.getString(R.string.pending_with_wifi)).append(": ").append((pendingMessagesWithWifi != 0) ? pendingMessagesWithWifi : "-").append("\n")
                .append(activity.getString(R.string.tables)).append(": ").append((lastSyncTableDef!=null)? GNATUtils.calendarDateTimeToDisplayString(lastSyncTableDef): "-").append("\n\n")
                .append(activity.getString(R.string.host)).append(": ").append(settings.CENTRALITY_URL_SERVICE.get()).append("\n")
                .append(activity.getString(R.string.port)).append(": ").append(settings.CENTRALITY_PORT_SERVICE.get()).append("\n")
                .append(activity.getString(R.string.company)).append(": ").append(settings.CENTRALITY_DB_SERVICE.get());

        dialogBuilder.setMessage(sb.toString());
        dialogBuilder.setCancelable(false);

        dialogBuilder.setView(promptsView);

        // The button comes from the custom layout rather than from the dialog's own button bar,
        // which is why the dialog needs an explicit listener to close it.
        final Button button = (Button) promptsView.findViewById(R.id.btn_accept);

        // The field must be assigned before the listener below can run, because the listener
        // dismisses the dialog through this field.
        alertDialog = dialogBuilder.show();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Despliega el estado de mapas
     */
    public void onShowMapsStatusInfo() {
        // Builds a non-cancelable report from the map status data, the web map layers, the pending
        // activities, the connection type and whether the download service is running.
        CentralityMapLayerManager centralityMapLayerManager = new CentralityMapLayerManager(activity);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
        dialogBuilder.setTitle(activity.getString(R.string.maps_status));
        StringBuilder sb = new StringBuilder();
        sb.append(GNATUtils.getMapsStatusData(app));
        // This local variable shadows the field of the same name, so the field is left unchanged.
        String data = centralityMapLayerManager.getWebMapLayersToDisplay();
        Log.i("GNAT Mobile", data);
        sb.append(data).append("\n\n");

        PendingActivityManager pendingActivityManager = app.getPendingActivityManager();
        if (pendingActivityManager.existsPendingActivities()) {
            sb.append("Actividades pendientes: ");
            sb.append(pendingActivityManager.getPendingActivitiesData()).append("\n");
        } else {
            sb.append("No hay actividades pendientes\n\n");
        }

        // Three outcomes: with no network the report says there is no connection, with
        // networkCanSync true it is labelled WiFi, and with any other connected state it is
        // labelled mobile.
        if (GNATUtils.networkAvailable(activity)) {
            if (GNATUtils.networkCanSync(activity.getApplicationContext())) {
                sb.append("Tipo de conexión: WiFi\n\n");
            } else {
                sb.append("Tipo de conexión: Móvil\n\n");
            }
        } else {
            sb.append("No hay conexión a internet\n\n");
        }

        if (GNATUtils.isServiceRunning(activity, PendingActivityService.class.getName())) {
            sb.append("Servicio de descarga: Iniciado");
        } else {
            sb.append("Servicio de descarga: Sin iniciar");
        }

        dialogBuilder.setMessage(sb.toString());

        // The listener is empty because clicking an AlertDialog button already dismisses the
        // dialog.
        dialogBuilder.setNeutralButton(activity.getText(R.string.btn_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        // AlertDialog creates its buttons only once it is shown, so getButton is called after
        // show(); called earlier it would return null and setting the layout would fail.
        LinearLayout.LayoutParams neutralBtnLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        neutralBtnLP.setMargins(0, 0, 0, 0);
        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setLayoutParams(neutralBtnLP);
    }

    public void onUserActivityLogActivity() {
        // REORDER_TO_FRONT brings an existing instance of the log activity forward instead of
        // stacking a second copy.
        Intent UserActivityLogActivity = new Intent(activity, OsmandIntents.getUserActivityLogActivity());
        UserActivityLogActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(UserActivityLogActivity);
    }

    /**
     * Asks the user to pick a work order and, on apply, starts work-order mode for it. When no
     * work orders are available, it shows a single OK dialog instead.
     */
    public void onStartWorkOrderMode() {
        List<WorkOrder> workOrders = (List<WorkOrder>) app.getWorkOrderManager().getListWorkOrderToSelection();
        selectedItem = -1;
        workOrderFullString="";
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
        dialogBuilder.setTitle(R.string.order_work_order);
        dialogBuilder.setCancelable(false);

        // With an empty list, the else branch shows only a message and an OK button, so an empty
        // list never reaches the choice dialog.
        if(workOrders.size() > 0) {
            final String[] workOrderFull = new String[workOrders.size()];
            for (int i = 0; i < workOrders.size(); i++) {
                // Each row is labelled with the order's business id, and row indexes line up with
                // positions in workOrders, so a tapped index can be mapped straight back to its
                // order.
                workOrderFull[i] = workOrders.get(i).getBusinessId();
            }

            dialogBuilder.setSingleChoiceItems(workOrderFull, selectedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int item) {
                    // Tapping row 2 of a three-order list stores selectedItem = 1 and that order's
                    // business id, and both are read when apply is pressed.
                    selectedItem = item;
                    workOrderFullString = workOrderFull[item];
                }
            });

            dialogBuilder.setPositiveButton(activity.getText(R.string.default_buttons_apply), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The apply button closes the choice dialog in any case. When nothing was
                    // tapped, a separate error dialog is shown and the user has to reopen the
                    // choice dialog.
                    if (selectedItem >= 0) {
                        WorkOrder selectedWorkOrder = workOrders.get(selectedItem);
                        startWorkOrderMode(selectedWorkOrder);
                        // The grid view opens only for orders that allow route mode. Other orders
                        // start work-order mode and leave the user where they are.
                        if(selectedWorkOrder.allowsRouteMode()) {
                            startGridViewActivity();
                        }
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
                        dialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
                        dialogBuilder.setTitle(R.string.order_work_order);
                        dialogBuilder.setMessage(R.string.error_work_order_is_not_selected);
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                        LinearLayout.LayoutParams neutralBtnLP = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        neutralBtnLP.setMargins(0, 0, 0, 0);
                        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        neutralButton.setLayoutParams(neutralBtnLP);
                    }
                }
            });

            dialogBuilder.setNeutralButton(activity.getText(R.string.default_buttons_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            // Both buttons get the same weight of 2, so they split the row evenly with no margins.
            Button negBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button neuBtn = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
            btnLP.setMargins(0, 0, 0, 0);
            negBtn.setLayoutParams(btnLP);
            neuBtn.setLayoutParams(btnLP);
        }else{
            // Nothing to choose from, so the dialog shows a message and a single full-width OK
            // button.
            dialogBuilder.setMessage(R.string.not_has_found_work_orders);
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            Button posBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            btnLP.setMargins(0, 0, 0, 0);
            posBtn.setLayoutParams(btnLP);
        }
    }

    /**
     * Avisa a TasksActivity que debe volver a aplicar el filtro de tareas.
     */
    private void applyFilterInTasksActivity() {
        // The action and category together identify the refresh request. A receiver registered
        // with LocalBroadcastManager needs both of them to match in order to get it.
        Intent tasksActivityRefreshIntent = new Intent("com.zenlavan.intent.action.REFRESH_TASKS_ACTIVITY");
        tasksActivityRefreshIntent.addCategory("com.zenlavan.intent.category.CHANGE_FILTER");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(tasksActivityRefreshIntent);
    }

    /**
     * Enters work-order mode. It records the order in three settings and an "active_work_order"
     * global variable, narrows the task filter to that order's business id, refreshes the task
     * list, posts a notification and turns on the floating-button icon.
     */
    public void startWorkOrderMode(WorkOrder workOrder) {
        settings.WORK_ORDER_EXECUTION.set(workOrder.getBusinessId());
        // Takes the value of workOrderFullString, which is set only by onStartWorkOrderMode's
        // dialog, rather than a value from the workOrder argument.
        settings.WORK_ORDER_EXECUTION_FULL_NAME.set(workOrderFullString);
        settings.IN_WORK_ORDER_MODE.set(true);
        GlobalVariablesManager globalVariablesManager = app.getGlobalVariablesManager();
        globalVariablesManager.insert(new GlobalVariable("active_work_order", workOrder.getBusinessId(), false));

        // A new filter replaces the task manager's current one, so the only criterion this method
        // sets is the work order; refresh() runs before the filter is installed.
        TaskFilter filter = new TaskFilter(app);
        filter.setByWorkOrder(true);
        filter.setWorkOrderValue(workOrder.getBusinessId());
        filter.refresh();

        app.getTaskManager().setTaskFilter(filter);
        // A TasksActivity owner applies the filter directly. Any other owner sends the refresh
        // broadcast instead, for a TasksActivity that is listening.
        if (activity instanceof TasksActivity) {
            ((TasksActivity)activity).onFilterOptionsPositiveClick();
        } else {
            // Necesitamos mostrar las tareas de esta OT
            applyFilterInTasksActivity();
        }

        // Mostrar notificación
        CentralityNotifications.startWorkOrderNotification(activity, workOrder);

        // Mostrar icono en el boton flotante
        broadcastFloatIconSetter(true);
    }

    public void broadcastFloatIconSetter(boolean inWorkOrderMode) {
        // The broadcast's extra carries the new mode, so a receiver can show or hide the
        // floating-button icon with one handler for both the start and stop paths.
        Intent broadcastIntent = new Intent("action_work_order_button_refresh");
        broadcastIntent.putExtra("workOrderInProgress", inWorkOrderMode);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcastIntent);
    }

    /**
     * Leaves work-order mode. It clears the three settings, deletes the "active_work_order"
     * variable, installs a filter with the work-order criterion switched off, removes the
     * notification and hides the floating-button icon.
     */
    public void onStopWorkOrderMode(boolean dontSetLabelOnNull) {
        settings.WORK_ORDER_EXECUTION.set(null);
        settings.WORK_ORDER_EXECUTION_FULL_NAME.set(null);
        settings.IN_WORK_ORDER_MODE.set(false);
        GlobalVariablesManager globalVariablesManager = app.getGlobalVariablesManager();
        // The variable is looked up by name before it is deleted, so this step relies on
        // getGlobalVariable and delete to cope when there is no active order.
        globalVariablesManager.delete(globalVariablesManager.getGlobalVariable("active_work_order"));

        TaskFilter filter = new TaskFilter(app);
        filter.setByWorkOrder(false);
        filter.setWorkOrderValue("");
        filter.refresh();

        app.getTaskManager().setTaskFilter(filter);
        // A TasksActivity owner gets no refresh from this method. A LoginActivity owner just has
        // its work-order label cleared, unless dontSetLabelOnNull is true, and every other owner,
        // including a LoginActivity with that flag set, broadcasts the refresh.
        if (!(activity instanceof TasksActivity)) {
            if (activity instanceof LoginActivity && !dontSetLabelOnNull) {
                LoginActivity loginActivity = (LoginActivity)activity;
                TextView lblWorkOrder = (TextView)loginActivity.getWindow().findViewById(R.id.lblWorkOrder);
                lblWorkOrder.setText("");
            } else {
                // Necesitamos mostrar todas las tareas
                applyFilterInTasksActivity();
            }
        }

        // Quitar notificación
        CentralityNotifications.clearWorkOrderNotification(activity);

        // Quitar icono en el boton flotante
        broadcastFloatIconSetter(false);
    }

    /**
     * Writes the current logcat buffer to a new timestamped file in Download/gnatmobile on
     * external storage. It returns that file, or null when the folder can neither be created nor
     * found.
     */
    public File onSaveLogcat() {
        Log.d("GNAT Mobile", "Se comienza con el guardado del logcat");
        File dir = new File(Environment.getExternalStorageDirectory() + "/Download/gnatmobile/");
        // mkdir creates only the last folder of the path, so it fails when the folder already
        // exists, and the isDirectory check lets that case through. Null is returned only when the
        // folder is missing and could not be made.
        if (!(dir.mkdir()) && !(dir.isDirectory())) {
            return null;
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The pattern yields a 14-digit stamp, so each file is named "logcat_" plus 14 digits
            // plus ".txt". Two calls within the same second produce the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String formattedDate = sdf.format(calendar.getTime());
            String filePath = "logcat_" + formattedDate + ".txt";
            File file = new File(dir.getPath(), filePath);

            Runtime runtime = Runtime.getRuntime();
            try
            {
                // logcat -d dumps the buffer and exits, -f writes it to the file, -v time adds
                // timestamps. The call waits for logcat to exit so the file is complete when the
                // path is returned; on IOException the path is still returned.
                Process process = runtime.exec("logcat -v time -d -n 10 -f " + file.getAbsolutePath());
                process.waitFor();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (InterruptedException e)
            {
                // Restores the thread's interrupt flag before returning, so callers can still see
                // the interruption. The file path is returned here as well, even though the file
                // may be incomplete.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            return file;
        }
    }

    /**
     * Emails the logs to the support address held in settings. The message carries a text block
     * with version, device and map-status details, plus up to two attachments: the exception log
     * and a fresh logcat dump.
     */
    public void onSendLogcat() {
        Log.d("GNAT Mobile", "Se comienza con el envío del logcat");
        // Without storage permission, it only asks for it and returns, so the user has to choose
        // the menu item again once permission is granted.
        if ( !PermissionHelper.isGrantedStoragePermission(activity, true) ) {
            PermissionHelper.requestStoragePermission(activity);
            return;
        }
        String[] to = { settings.CENTRALITY_EMAIL_SOPORTE.get() };
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Logcat y log exceptions");
        final String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Enviado desde GNAT Mobile" +
                "\n\nVersión: " + GNATUtils.getVersionGNATMobile(activity) +
                "\nTerminal ID: " + android_id +
                "\nBuild info: " + GNATUtils.getBuildInfoGNATMobile(activity) +
                "\nURL base: " + GNATUtils.getURLBase(settings) +
                "\nAndroid: " + GNATUtils.getDeviceOSVersion() +
                "\nMarca: " + GNATUtils.getDeviceBrand() +
                "\nModelo: " + GNATUtils.getDeviceModel() +
                "\n\n" + GNATUtils.getMapsStatusData(app)
                );

        ArrayList<Uri> uris = new ArrayList<Uri>();
        File storagePath = new File(app.getAppPath(""), "exception.log");
        if (storagePath.exists()) {
            // FileProvider builds a content URI under the authority made of the package name plus
            // ".fileprovider". getUriForFile throws if no provider with that authority covers the
            // file's folder.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".fileprovider",
                    storagePath);
            uris.add(uri);
        }
        // Runs the logcat dump synchronously on the calling thread before the mail app opens. A
        // null result just leaves out that attachment.
        File fileurl = onSaveLogcat();
        if (fileurl != null) {
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getApplicationContext().getPackageName() + ".fileprovider",
                    fileurl);
            uris.add(uri);
        }
        // The list can be empty when neither file is available, and the mail is still sent with
        // only the text body.
        emailIntent.putParcelableArrayListExtra (Intent.EXTRA_STREAM, uris);
        try {
            // When no app can handle the send intent, a short toast and a warning log replace the
            // crash that ActivityNotFoundException would otherwise cause.
            activity.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, R.string.no_app_found_for_logcat_sending, Toast.LENGTH_SHORT).show();
            Log.w("GNAT Mobile", activity.getString(R.string.no_app_found_for_logcat_sending));
        }
    }

    public void onSearchActivity() {
        Intent searchActivity = new Intent(activity, OsmandIntents.getSearchActivity());
        searchActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(searchActivity);
    }

    public void onCentralityMessageListActivity() {
        Intent centralityMessageList = new Intent(activity, OsmandIntents.getCentralityMessageListActivity());
        centralityMessageList.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(centralityMessageList);
    }

    /**
     * A null or empty page opens the activity without the "message_page" extra; onItemClick always
     * calls it that way.
     */
    public void onNoticeAndServiceActivity(String pageToShow) {
        Intent noticeAndServiceActivity = new Intent(activity, OsmandIntents.getNoticeAndServiceActivity());
        if (pageToShow!=null && !pageToShow.equals("")) {
            Bundle b = new Bundle();
            b.putString("message_page", pageToShow);
            noticeAndServiceActivity.putExtras(b);
        }
        activity.startActivity(noticeAndServiceActivity);
    }

    public void startGridViewActivity(){
        Intent gridViewActivity = new Intent(activity, TaskListGridViewActivity.class);
        activity.startActivity(gridViewActivity);
    }

    /**
     * Shows a toast, then asks the parser to force a table sync. If pending activities exist,
     * mobile data is allowed for them and the download service is started at once. A JSONException
     * from the sync is printed, and the pending-activity step is then skipped.
     */
    public void onTablesAndDownloads() {
        Toast.makeText(activity.getApplicationContext(), R.string.force_download_desc, Toast.LENGTH_LONG).show();

        try {
            app.getTaskJSONParser().sync("force_sync_tables", null, true, false);
            PendingActivityManager pendingActivityManager = app.getPendingActivityManager();
            if (pendingActivityManager.existsPendingActivities()) {
                pendingActivityManager.allowDownloadWithMobileData();
                onStartPendingActivityService();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void onSyncNow() {
        try {
            // Same parser entry point as the table download, but with the "full_sync" mode and a
            // different last flag.
            app.getTaskJSONParser().sync("full_sync", null, true, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onStartSyncService() {
        GNATUtils.startSyncService(app);
    }

    public void onStopSyncService() {
        GNATUtils.stopSyncService(app);
    }

    /**
     * The intent names both an action and an explicit class, so it always goes to
     * PendingActivityService, and START_NOW asks the service to begin immediately.
     */
    public void onStartPendingActivityService() {
        Intent intent = new Intent("com.zenlavan.PendActService");
        intent.setClassName(app, PendingActivityService.class.getCanonicalName());
        intent.putExtra("START_NOW", true);
        // From Android O on, a background start must go through startForegroundService, and the
        // service then has to call startForeground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    public void onStopPendingActivityService() {
        Intent intent = new Intent("com.zenlavan.PendActService");
        intent.setClassName(app, PendingActivityService.class.getCanonicalName());
        // Uses the same action and class as the start intent, which is enough for stopService to
        // find the running instance.
        activity.stopService(intent);
    }

    public void onSelectingCrewMembers(){
        onCrewConfiguration();
    }

    public void onShowGlobalVariales() {
        Intent globalVariablesIntent = new Intent(activity, OsmandIntents.getGlobalVariables());
        activity.startActivity(globalVariablesIntent);
    }

    public void onCrewConfiguration(){
        Intent crewConfiguration = new Intent(activity, OsmandIntents.getCrewConfigurationActivity());
        activity.startActivity(crewConfiguration);
    }

    public void onSettingsActivity() {
        Intent settings = new Intent(activity, OsmandIntents.getSettingsActivity());
        activity.startActivity(settings);
    }

    public void onPrivacyPolicy() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("http://www.vendor.example/privacy.php"));
        activity.startActivity(browserIntent);
    }

    /**
     * Counts rows already in pending_message_big and pending_message rows over the size limit,
     * then offers one of three dialogs: move oversized rows, export the moved rows when nothing is
     * left to move, or report that there is nothing to do.
     */
    public void onMoveBigPendingMessage() {
        SQLiteDatabase db;
        try {
            db = GNATDbHelper.getInstance().getReadableDatabase();
            Log.i("GNAT Mobile", "iniciando transacción");
            db = GNATDbHelper.beginTransaction(db, "onMoveBigPendingMessage");
            int totalBig = 0;
            int totalToMovePM = 0;
            try {
                Cursor cursor = null;

                Log.i("GNAT Mobile", "SELECT COUNT(1) FROM pending_message_big");
                cursor = db.rawQuery("SELECT COUNT(1) FROM pending_message_big", null);
                totalBig = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();

                // Uses the same 2000000 length cut as moveBigPendingMessage, so the count shown
                // matches the rows that the move would take.
                String query = "SELECT COUNT(1) FROM pending_message where length(message) > 2000000";
                Log.i("GNAT Mobile", query);
                cursor = db.rawQuery(query, null);
                totalToMovePM = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();

            } finally {
                // Both counts are read inside one transaction that is never marked successful.
                // Since only SELECTs run, ending it changes nothing.
                db.endTransaction();
                Log.i("GNAT Mobile", "fin transacción");
            }
            db.releaseReference();

            Log.i("GNAT Mobile", "creando dialogo (big: " + totalBig + ", to_move: " + totalToMovePM + ")");
            StringBuilder message = new StringBuilder();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity,R.style.CustomRoundAlertDialog);
            dialogBuilder.setCancelable(false);

            boolean justOneButton = false;
            // For example, 3 oversized rows and 0 moved rows give the move dialog without the
            // "already moved" line, 0 and 5 give the export dialog, and 0 and 0 give the OK-only
            // notice.
            if(totalToMovePM > 0){
                dialogBuilder.setTitle(R.string.move_big_pending_message);
                message.append(activity.getString(R.string.to_move)).append(": ").append(totalToMovePM).append("\n");
                if(totalBig > 0) {
                    message.append(activity.getString(R.string.already_moved)).append(": ").append(totalBig).append("\n");
                }
                message.append(activity.getString(R.string.do_you_want_move_the_pending_messages));
                dialogBuilder.setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("GNAT Mobile", "iniciar transferencia de mensajes: moveBigPendingMessage()");
                        // The move runs on the click thread before the completion dialog appears,
                        // and the completion message is shown even if the move hit a database
                        // error.
                        moveBigPendingMessage();
                        showCompleteMovePendingMessage(activity.getString(R.string.completed_move_pending_messages));
                    }
                });
                dialogBuilder.setNeutralButton(R.string.default_buttons_no, null);
            } else if (totalBig > 0) {
                dialogBuilder.setTitle(R.string.export_big_pending_message);
                message.append(activity.getString(R.string.no_message_to_move)).append("\n");
                message.append(activity.getString(R.string.already_moved)).append(": ").append(totalBig).append("\n");
                message.append(activity.getString(R.string.do_you_want_export_the_big_pending_messages)).append("\n");
                message.append(activity.getString(R.string.note_if_exists_db__big_pending_message_to_export));
                dialogBuilder.setPositiveButton(R.string.default_buttons_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message;
                        Log.i("GNAT Mobile", "Por copiar base de datos");
                        // The live pending_message_big table is emptied only after the copy
                        // succeeds, so a failed copy keeps the moved messages on the device.
                        if (copyDB()) {
                            Log.i("GNAT Mobile", "Por depurar la base de datos exportada");
                            depuratedDB();
                            Log.i("GNAT Mobile", "Por limpiar la tabla pending_message_big");
                            cleanBigPendingMessageTable();
                            message = activity.getString(R.string.msg_completed_export_big_pending_message);
                        } else {
                            message = activity.getString(R.string.msg_not_completed_export_big_pending_message);
                        }
                        showCompleteMovePendingMessage(message);
                    }
                });
                dialogBuilder.setNeutralButton(R.string.default_buttons_no, null);
            } else {
                dialogBuilder.setTitle(R.string.move_big_pending_message);
                message.append(activity.getString(R.string.no_message_to_move)).append("\n");
                message.append(activity.getString(R.string.no_message_to_export)).append("\n");
                dialogBuilder.setNeutralButton(R.string.default_buttons_ok, null);
                justOneButton = true;
            }

            dialogBuilder.setMessage(message);
            // The dialog is shown by the style helper, which needs to know whether only the
            // neutral button exists.
            alertDialogAdjustStyle(dialogBuilder, justOneButton);
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog, then styles its buttons, which exist only after show(). A single neutral
     * button spans the full width; otherwise the positive and neutral buttons share the row with
     * equal weights.
     */
    private void alertDialogAdjustStyle(AlertDialog.Builder dialogBuilder, boolean justOneButton) {
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        if (justOneButton) {
            Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams neutralBtnLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            neutralBtnLP.setMargins(0, 0, 0, 0);
            neutralButton.setLayoutParams(neutralBtnLP);
        } else {
            Button negBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button neuBtn = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
            btnLP.setMargins(0, 0, 0, 0);
            negBtn.setLayoutParams(btnLP);
            neuBtn.setLayoutParams(btnLP);
        }
    }

    /**
     * Copies every distinct oversized message into pending_message_big and then deletes all
     * oversized rows from pending_message, in one transaction, so the move lands either fully or
     * not at all.
     */
    private void moveBigPendingMessage() {
        try {
            SQLiteDatabase db = GNATDbHelper.beginTransaction(GNATDbHelper.getInstance().getWritableDatabase(), "moveBigPendingMessage");
            try{
                // Insert comes before delete, or the messages would be gone before they were
                // copied. Because of DISTINCT, two rows with identical text give one copy,
                // although both source rows are deleted.
                String query = "INSERT INTO pending_message_big(message) SELECT DISTINCT pm.message FROM pending_message pm WHERE length(message) > 2000000";
                Log.i("GNAT Mobile", "iniciando: " + query);
                db.execSQL(query);

                query = "DELETE FROM pending_message WHERE id IN (SELECT pm.id FROM pending_message pm WHERE length(message) > 2000000)";
                Log.i("GNAT Mobile", "iniciando: " + query);
                db.execSQL(query);

                // Reached only when both statements succeed. If either one throws, endTransaction
                // in the finally block rolls back without this mark.
                db.setTransactionSuccessful();
            } finally {
                Log.i("GNAT Mobile", "iniciando COMMIT");
                db.endTransaction();
                Log.i("GNAT Mobile", "fin COMMIT");
            }
            db.releaseReference();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row of pending_message_big in the live database. It is called only after
     * copyDB has reported a complete copy.
     */
    private void cleanBigPendingMessageTable() {
        try {
            SQLiteDatabase db = GNATDbHelper.beginTransaction(GNATDbHelper.getInstance().getWritableDatabase(), "cleanBigPendingMessageTable");
            try{
                String query = "DELETE FROM pending_message_big";
                Log.i("GNAT Mobile", "iniciando: " + query);
                db.execSQL(query);

                db.setTransactionSuccessful();
            } finally {
                Log.i("GNAT Mobile", "iniciando COMMIT");
                db.endTransaction();
                Log.i("GNAT Mobile", "fin COMMIT");
            }
            db.releaseReference();
        } catch (GNATDbHelper.GNATDbHelperException e) {
            e.printStackTrace();
        }
    }

    private void showCompleteMovePendingMessage(String message) {
        Log.i("GNAT Mobile", "showCompleteMovePendingMessage()");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.move_big_pending_message);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNeutralButton(R.string.default_buttons_ok, null);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams neutralBtnLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        neutralBtnLP.setMargins(0, 0, 0, 0);
        neutralButton.setLayoutParams(neutralBtnLP);
    }

    /**
     * Copies the live database file to gnatmobile/gnat.bkup on external storage. It returns true
     * only when external storage is writable, the source exists, free space exceeds twice the
     * database size and every byte was transferred.
     */
    private boolean copyDB() {
        File sd = Environment.getExternalStorageDirectory();
        Log.i("GNAT Mobile", "sd: " + sd.getAbsolutePath());
        File data = Environment.getDataDirectory();
        Log.i("GNAT Mobile", "data: " + data.getAbsolutePath());

        boolean result = false;
        try {
            if (sd.canWrite()) {
                File currentDB = activity.getDatabasePath(GNATDbHelper.DATABASE_NAME);
                // Integer division truncates to whole megabytes, so a 5,767,168-byte file counts
                // as 5 and needs a free-space value above 10. Any file under 1 MB counts as 0.
                long currentDBSize = currentDB.length()/1024/1024;
                long freeMemorySize = GNATUtils.getAvailableExternalMemorySize();
                Log.i("GNAT Mobile", "currentDB: " + currentDB.getAbsolutePath() + " - size: " + currentDBSize + "mb");
                // Java's File collapses the doubled separators, so this is the same
                // gnatmobile/gnat.bkup path that depuratedDB opens later.
                File backupDB = new File(sd, "//gnatmobile//" + "gnat.bkup");
                backupDB.getParentFile().mkdirs();
                Log.i("GNAT Mobile", "backupDB: " + backupDB.getAbsolutePath());
                Log.i("GNAT Mobile", "free: " + freeMemorySize + "mb - db: " + currentDBSize + "mb");

                if (currentDB.exists() && freeMemorySize > (currentDBSize * 2)) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    long size = src.size();
                    long copiedSize = 0;
                    // Each call moves at most 256 MB, so a 600 MB file needs at least three
                    // transfers. A zero-length file gives a chunk of 0 and skips the loop.
                    long chunk =  Math.min(256L*1024L*1024L, src.size());
                    while (copiedSize < size) {
                        // Each call writes into dst at copiedSize and reads from src's current
                        // position, which moves forward as bytes are read.
                        long reallyCopiedSize = dst.transferFrom(src, copiedSize, chunk);
                        if (reallyCopiedSize > 0) {
                            copiedSize += reallyCopiedSize;
                        } else {
                            // A transfer that returns 0 ends the loop rather than spinning.
                            // copiedSize then stays below size and the result is false.
                            break;
                        }
                    }
                    src.close();
                    dst.close();
                    // Also true for an empty source, since 0 equals 0.
                    result = copiedSize == size;
                }
            }
        } catch (Exception e) {
            // Any exception, including running out of space during the copy, is reported through
            // RemoteLog and leaves the result false.
            RemoteLog.error(activity, e);
        }
        Log.i("GNAT Mobile", "Fin copyDB() --> " + result);
        return result;
    }

    /**
     * Opens the exported copy read-write and drops its tables in six transactions, leaving
     * pending_message_big and any table not named here. The live database is not touched.
     */
    private void depuratedDB() {
        String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gnatmobile/" + "gnat.bkup";

        // Opening throws if the copy is missing or unreadable. The exception is not caught here
        // and goes up to the dialog's click handler.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backupDBPath, null, SQLiteDatabase.OPEN_READWRITE);

        // The integrity result is only logged and does not stop the cleanup.
        Log.i("GNAT Mobile", "open database: (isDatabaseIntegrityOk: " + db.isDatabaseIntegrityOk() + " - isReadOnly: " + db.isReadOnly()  + ")");


        // IF EXISTS lets each statement succeed on a copy that lacks some of these tables, so one
        // missing table does not roll back its group.
        db.beginTransaction();
        try {
            String query = "DROP TABLE IF EXISTS form_def";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS form_def_field";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS form_def_field_form_def_relation";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS form_validation";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            db.setTransactionSuccessful();
        } finally {
            String commit = "inicio COMMIT";
            Log.i("GNAT Mobile", commit);

            db.endTransaction();

            commit = "fin COMMIT";
            Log.i("GNAT Mobile", commit);
        }

        db.beginTransaction();
        try {
            String query = "DROP TABLE IF EXISTS marker_on_map";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS local_variable";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS global_variable";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS pending_activity";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS work_order";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS centrality_message";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS terminal_event";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS terminal";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            db.setTransactionSuccessful();
        } finally {
            String commit = "inicio COMMIT";
            Log.i("GNAT Mobile", commit);
            db.endTransaction();
            commit = "fin COMMIT";
            Log.i("GNAT Mobile", commit);
        }

        db.beginTransaction();
        try {
            String query = "DROP TABLE IF EXISTS wfm_dt_offline_search_object_map";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS wfm_offline_search_definition";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS centrality_map_layer";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS location_data";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS crew_member";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            db.setTransactionSuccessful();
        } finally {
            String commit = "inicio COMMIT";
            Log.i("GNAT Mobile", commit);
            db.endTransaction();
            commit = "fin COMMIT";
            Log.i("GNAT Mobile", commit);
        }

        db.beginTransaction();
        try {
            String query = "DROP TABLE IF EXISTS task";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS task_activity";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS joined_task";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS form";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS form_data";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS form_data_small_picture";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS remote_form";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            db.setTransactionSuccessful();
        } finally {
            String commit = "inicio COMMIT";
            Log.i("GNAT Mobile", commit);
            db.endTransaction();
            commit = "fin COMMIT";
            Log.i("GNAT Mobile", commit);
        }

        db.beginTransaction();
        try {
            // The table names listed in table_def are dropped first, while that table can still be
            // read, and only then are table_def and table_def_field themselves dropped.
            Cursor cursor = db.rawQuery("SELECT name FROM table_def", null);
            if (cursor.moveToFirst()) {
                do {
                    String query = "DROP TABLE IF EXISTS " + cursor.getString(0);
                    Log.i("GNAT Mobile", query);
                    db.execSQL(query);
                } while (cursor.moveToNext());
            }
            // The cursor is closed before table_def is dropped, because the drop must not run
            // while the query is still open on it.
            cursor.close();

            String query = "DROP TABLE IF EXISTS table_def";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            query = "DROP TABLE IF EXISTS table_def_field";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            db.setTransactionSuccessful();
        } finally {
            String commit = "inicio COMMIT";
            Log.i("GNAT Mobile", commit);
            db.endTransaction();
            commit = "fin COMMIT";
            Log.i("GNAT Mobile", commit);
        }


        // pending_message goes last, after its oversized rows were moved out earlier, so the
        // export keeps those rows only in pending_message_big.
        db.beginTransaction();
        try {
            String query = "DROP TABLE IF EXISTS pending_message";
            Log.i("GNAT Mobile", query);
            db.execSQL(query);

            db.setTransactionSuccessful();
        } finally {
            String commit = "inicio COMMIT";
            Log.i("GNAT Mobile", commit);
            db.endTransaction();
            commit = "fin COMMIT";
            Log.i("GNAT Mobile", commit);
        }
        // Closing releases the file so the exported copy is complete on disk before the live table
        // is cleaned.
        db.close();

        Log.i("GNAT Mobile", "Terminada la depuración...");
    }

}
