/*
 * Turns form expressions into actions and values. processFieldActionExpression fills in variables
 * and then field values, evaluates the result as an SQL SELECT, and passes the text from the first
 * column to executeActionExpression. That method splits the text into alternative branches and
 * chained commands, parses each command as command[attribute](parameters), and dispatches it to an
 * ActionDefinitions bound to the current activity, layout, extra fields and buttons.
 * executeDefaultExpression evaluates a default-value expression the same way but returns the value
 * instead. Both report failures through showErrorDialog.
 */
package com.zenlavan.actionExpressions;

import static com.zenlavan.actionExpressions.JsCommander.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlavan.ExtraField;
import com.zenlavan.FormData;
import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATUtils;
import com.zenlavan.db.table.GlobalVariablesManager;
import com.zenlavan.db.table.LocalAndGlobalVariable;
import com.zenlavan.db.table.LocalVariableManager;
import com.zenlavan.gnatmobile5.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norlalix.plus.OsmandApplication;

@SuppressWarnings({"SameParameterValue"})
public class ActionExpression {

    // A null expression does nothing. Global and local variables are merged through
    // GNATUtils.addLinkedHashMaps and substituted first, then values from fieldAliasesAndTypes and
    // controlsData. For example, text that evaluates to the string 'show_alert[](done)' runs that
    // one command.
    public static void processFieldActionExpression(String actionExpression,
                                             LinkedHashMap<String, String> fieldAliasesAndTypes,
                                             LinkedHashMap<String, FormData> controlsData,
                                             LinearLayout layout,
                                             LinkedHashMap<String, ExtraField> extraFields,
                                             List<Button> buttons,
                                             Activity activity) {
        if (actionExpression != null) {
            OsmandApplication app = (OsmandApplication) activity.getApplicationContext();

            LocalVariableManager tableLocalVariable = app.getLocalVariableManager();
            GlobalVariablesManager tableGlobalVariable = app.getGlobalVariablesManager();

            LinkedHashMap<String, LocalAndGlobalVariable> localAndGlobalVariables = new LinkedHashMap<>();
            localAndGlobalVariables.putAll(GNATUtils.addLinkedHashMaps(tableGlobalVariable.getLinkedHashMapFromGlobalVariables(), tableLocalVariable.getLinkedHashMapFromLocalVariables()));

            actionExpression = GNATUtils.parseTemplateStringWithVariables(actionExpression, localAndGlobalVariables, true);
            // The field pass works on the text already produced by the variable pass, so the two
            // calls must stay in this order.
            actionExpression = GNATUtils.parseTemplateStringWithVars(actionExpression, fieldAliasesAndTypes, controlsData);
            Log.i("GNAT Mobile", "ActionExpression: " + actionExpression);
            SQLiteDatabase database = null;
            try {
                database = GNATDbHelper.getInstance().getReadableDatabase();
                Cursor cursor = database.rawQuery("SELECT " + actionExpression, null);
                try {
                    String column0;
                    // The break limits this to one pass: only the first column of the first row is
                    // used, and an SQL NULL result runs no command.
                    while (cursor.moveToFirst()) {
                        column0 = cursor.getString(0);
                        if (column0 != null) {
                            // A new ActionDefinitions is built for each evaluation, holding the
                            // activity, application, extra fields, layout and buttons the commands
                            // act on.
                            ActionDefinitions ad = new ActionDefinitions(activity, app, extraFields, layout, buttons);
                            executeActionExpression(column0, ad);
                        }
                        break;
                    }
                } finally {
                    cursor.close();
                    // Runs on success and also when a command throws, so the readable reference is
                    // released before any catch below runs.
                    database.releaseReference();
                }
            } catch (SQLiteException exception) {
                exception.printStackTrace();
                showActionExpressionErrorDialog(activity, new ActionExpressionException(exception.getMessage()));
                GNATDbHelper helper = null;
                try {
                    helper = GNATDbHelper.getInstance();
                } catch (GNATDbHelper.GNATDbHelperException helperException) {
                    helperException.printStackTrace();
                }
                database = helper.getWritableDatabase();
                if (database.inTransaction()) {
                    database.endTransaction();
                    database.releaseReference();
                }
            } catch (ActionExpressionException exception) {
                showActionExpressionErrorDialog(activity, new ActionExpressionException(exception.getMessage()));
                exception.printStackTrace();
            } catch (GNATDbHelper.GNATDbHelperException exception) {
                showActionExpressionErrorDialog(activity, new ActionExpressionException(exception.getMessage()));
                exception.printStackTrace();
            }
        }
    }

    // Runs the "-&&-" joined commands of each "-OR-" branch until one branch fully succeeds
    public static void executeActionExpression(String actionExpression, ActionDefinitions ad) throws GNATDbHelper.GNATDbHelperException, SQLiteException, ActionExpressionException {
        // "-||-" is accepted as another spelling of "-OR-" before splitting.
        String actionExpressions = actionExpression.replace("-||-", "-OR-");
        String[] orExpressions = actionExpressions.split("-OR-");
        String[] andExpressions;

        // Holds the result of the last command run. It is set true at the start of each branch; a
        // false result stops that branch, and a branch that ends with it still true stops the
        // outer loop. For "a[](1)-&&-b[](2)-OR-c[](3)", if a returns false then b is skipped and c
        // runs; if a and b both return true, c never runs.
        boolean nextOrFlag = false;
        Matcher match;
        String command;
        String attribute;
        String parameters;

        for (int i = 0; i < orExpressions.length; i++) {
            andExpressions = orExpressions[i].split("-&&-");
            if (nextOrFlag) {
                break;
            } else {
                nextOrFlag = true;
            }

            for (int j = 0; j < andExpressions.length; j++) {
                if (!nextOrFlag) {
                    break;
                }

                // The whole part must match, e.g. set_value[total](5) gives command set_value,
                // attribute total and parameters 5. The groups are greedy, so with extra brackets
                // the split falls at the last '[' that still lets the rest match. An empty [] or
                // () gives an empty string, not null.
                Pattern pattern = Pattern.compile("^(.*)\\[(.*)\\]\\((.*)\\)$");
                match = pattern.matcher(andExpressions[j]);

                if (match.find()) {
                    command = match.group(1);
                    attribute = match.group(2);
                    parameters = match.group(3);
                } else {
                    // A part that does not match is skipped below without changing nextOrFlag, so
                    // it counts as neither success nor failure.
                    command = parameters = attribute = null;
                }

                Log.i("GNAT Mobile", "command: " + (command != null ? command : "null") + " - attribute: " + (attribute != null ? attribute : "null") + "  - parameters: " + (parameters != null ? parameters : "null"));

                if (command != null) {
                // Each handler's boolean result decides whether the current branch continues.
                // Handlers take the attribute, the parameters, both or neither, as the calls show.
                switch (command) {
                    case COMMAND_SET_HEADER:
                        nextOrFlag = ad.setHeader(parameters);
                        break;
                    case COMMAND_CREATE_VARIABLE:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.createVariable(attribute, parameters);
                        break;
                    case COMMAND_SET_VARIABLE:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.setVariable(attribute, parameters);
                        break;
                    case COMMAND_SET_GLOBAL_VARIABLE:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.setGlobalVariable(attribute, parameters);
                        break;
                    case COMMAND_SET_MARKER:
                        nextOrFlag = ad.setMarker(parameters);
                        break;
                    case COMMAND_SET_MARKER_ON_TASK:
                        nextOrFlag = ad.setMarkerOnTask(parameters);
                        break;
                    case COMMAND_SET_MARKER_ON_GPS:
                        nextOrFlag = ad.setMarkerOnGPS(parameters);
                        break;
                    case COMMAND_PRINT:
                        nextOrFlag = ad.onPrint(parameters);
                        break;
                    case COMMAND_SAVE_FORM:
                        nextOrFlag = ad.onSaveForm();
                        break;
                    case COMMAND_SET_SEQUENCE_ON_LV:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.setSequenceOnLV(attribute, parameters);
                        break;
                    case COMMAND_REFRESH_RELATED_MARKERS:
                        nextOrFlag = ad.refreshRelatedMarkers();
                        break;
                    case COMMAND_SHOW_ALERT:
                        nextOrFlag = ad.showAlert(parameters);
                        break;
                    case COMMAND_EXECUTE:
                        nextOrFlag = ad.executeOnDb(parameters);
                        break;
                    case COMMAND_SET_DISABLED_ALL:
                        nextOrFlag = ad.setDisabledAll();
                        break;
                    case COMMAND_SET_ENABLED:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.setEnabled(attribute, parameters);
                        break;
                    case COMMAND_SET_LOCATION:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.setLocation(attribute, parameters);
                        break;
                    case COMMAND_SET_VALUE:
                        nextOrFlag = ad.setValue(attribute, parameters);
                        break;
                    case COMMAND_SET_TASK_TEXT_TO_SEARCH:
                        nextOrFlag = ad.setTaskTextToSearch(parameters);
                        break;
                    case COMMAND_SET_TASK_ADDRESS:
                        nextOrFlag = ad.setTaskAddress(parameters);
                        break;
                    case COMMAND_SET_REGEX_VALIDATOR:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.setRegexValidator(attribute, parameters);
                        break;
                    case COMMAND_CLEAR_VALUE:
                        nextOrFlag = ad.clearValue(attribute);
                        break;
                    case COMMAND_SET_VISIBLE:
                        nextOrFlag = ad.setVisible(attribute, parameters);
                        break;
                    case COMMAND_PUSH_BACK:
                        nextOrFlag = ad.pushBack(attribute, parameters);
                        break;
                    case COMMAND_ALLOW_ADDITION:
                        nextOrFlag = ad.allowAddition(attribute, parameters);
                        break;
                    case COMMAND_ALLOW_REMOVAL:
                        nextOrFlag = ad.allowRemoval(attribute, parameters);
                        break;
                    case COMMAND_SUM_COLUMN_AND_SET_VARIABLE:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.sumColumnAndSetVariable(attribute, parameters);
                        break;
                    case COMMAND_SET_MARKER_FROM_CONTROL:
                        //noinspection ConstantConditions
                        nextOrFlag = ad.setMarkerFromControl(attribute, parameters);
                        break;
                    default:
                        // Unknown commands are only logged and leave nextOrFlag unchanged.
                        Log.i("GNAT Mobile", "Comando desconocido - " + command);
                        break;
                }
                }
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class ActionExpressionException extends Exception {
        ActionExpressionException(String message) {
            super(message);
        }
    }

    public static String executeDefaultExpression(String defaultExpression, Activity activity) {
        return executeDefaultExpression(defaultExpression, activity, true);
    }

    // Runs SELECT on the expression and returns the first column of the first row as a string. It
    // returns null when the expression is null, gives no row, or fails. The literals true/TRUE and
    // false/FALSE are first replaced by 1 and 0, so TRUE returns "1"; other casings such as True
    // reach SQLite unchanged.
    public static String executeDefaultExpression(String defaultExpression, Activity activity, boolean showErrorDialog) {
        String defaultValue = null;
        if (defaultExpression != null) {
            SQLiteDatabase database = null;
            try {
                database = GNATDbHelper.beginTransaction(GNATDbHelper.getInstance().getReadableDatabase(), "executeDefaultExpression");
                try {
                    if (defaultExpression.equals("true") || defaultExpression.equals("TRUE")) {
                        defaultExpression = "1";
                    } else if (defaultExpression.equals("false") || defaultExpression.equals("FALSE")) {
                        defaultExpression = "0";
                    }
                        Cursor cursor = database.rawQuery("SELECT " + defaultExpression, null);
                    try {
                        if (cursor.moveToFirst()) {
                            defaultValue = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                } catch (SQLiteException exception) {
                    // The SQL error is caught inside the outer try, so the transaction below is
                    // still marked successful.
                    exception.printStackTrace();
                    if (showErrorDialog) showDefaultExpressionErrorDialog(activity, new ActionExpressionException(exception.getMessage()));
                }
                database.setTransactionSuccessful();
            } catch (GNATDbHelper.GNATDbHelperException exception) {
                exception.printStackTrace();
            } finally {
                // If getInstance threw, database is still null, and neither ending the transaction
                // nor releasing the reference is attempted.
                if (database != null) {
                    database.endTransaction();
                    database.releaseReference();
                }
            }
        }
        return defaultValue;
    }

    public static void showDefaultExpressionErrorDialog(Activity activity, ActionExpressionException exception) {
        showErrorDialog(activity, exception, false);
    }

    public static void showActionExpressionErrorDialog(Activity activity, ActionExpressionException exception) {
        showErrorDialog(activity, exception, true);
    }

    // The message is logged and shown as a toast, then a dialog that cannot be cancelled shows the
    // exception's own text. When the flag is false, "action" becomes "default" in both title and
    // message, e.g. the title reads "Error en default expression".
    public static void showErrorDialog(Activity activity, ActionExpressionException exception, boolean showActionExpressionDialog) {
        String title = "Error en action expression";
        String message = "Falló al intentar ejecutar un action expression";
        if (!showActionExpressionDialog) {
            title = title.replace("action", "default");
            message = message.replace("action", "default");
        }
        Log.i("GNAT Mobile", message);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
        alert.setNeutralButton(activity.getText(R.string.btn_accept),
                new DialogInterface.OnClickListener() {
                    // Nothing more is needed here, because the neutral button closes the dialog by
                    // itself.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alert.setTitle(title);
        alert.setIconAttribute(android.R.attr.alertDialogIcon);
        alert.setCancelable(false);
        alert.setMessage(exception.getMessage());

        AlertDialog alertDialog = alert.show();

        // getButton is called only after show, because the dialog's buttons exist only once it is
        // shown. The button is then stretched to full width with zero margins.
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, // WIDTH
                LinearLayout.LayoutParams.WRAP_CONTENT  // HEIGHT
        );
        params.setMargins(0,0,0,0);    // Left, Top, Right, Bottom
        okButton.setLayoutParams(params);
    }

}
