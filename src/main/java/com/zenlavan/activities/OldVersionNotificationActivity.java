/*
 * Shows a non-cancelable alert saying the installed version (the package versionName) is outdated.
 * The wording depends on the "dialogType" extra: "warning" or "exit". loadInfo builds and shows
 * the dialog; onStop dismisses it and onRestart rebuilds it, so no dialog window stays attached
 * while the activity is stopped. Accepting finishes the activity. For "exit" it also requests a
 * "send_news" sync through the task parser; for any other type it stores the current time as the
 * last time the notification was shown.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;

import java.util.Calendar;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONException;

import use.net.osmand.plus.OsmandSettings;

public class OldVersionNotificationActivity extends Activity {

    public static final String OLD_VERSION_WARNING = "warning";
    public static final String OLD_VERSION_EXIT = "exit";
    /**
     * Assigned only in the accept handler, for the exit case.
     */
    private OsmandApplication app;

    private String version = "";
    private String dialogType = "";
    /**
     * Non-null while a dialog exists; onStop sets it to null so onRestart knows to rebuild.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //De la actividad que me abren recibo el tipo de dialog.
        try {
            Intent i = getIntent();
            Bundle extras = i.getExtras();
            // A missing extra is logged and dialogType stays "", which produces a dialog with no
            // message.
            dialogType = extras.getString("dialogType");
        }catch (Exception e) {
            Log.i("GNAT Mobile","e: " + e);
        }

        loadInfo();
    }

    /**
     * Executed when the activity is stopped.
     */
    @Override
    protected void onStop() {
        // Dismissing before the activity stops keeps the dialog window from outliving its visible
        // state.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onStop();
    }

    /**
     * Executed when the activity comes back after being stopped; the dialog is shown again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds only when onStop cleared the dialog.
        if (mDialog == null) {
            loadInfo();
        }
    }

    private void loadInfo(){
        PackageInfo pInfo = null;
        try {
            // On NameNotFoundException version keeps its previous value, "" on the first call.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Se levanta el dialog para notificar que se detectó una versión desactualizada de la apk.
        //Dos casos: por debajo de la versión mínima que funcione bien, o que sea una versión mayor
        //a la mínima pero que todavía funcione.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        View diffLayoutAlert = this.getLayoutInflater().inflate(R.layout.activity_dialog_one_button, null);
        alertDialog.setView(diffLayoutAlert);
        alertDialog.setTitle(R.string.dialog_alert_head);
        alertDialog.setCancelable(false);

        // Any dialogType other than the two constants sets no message.
        if (dialogType.equals(OLD_VERSION_WARNING)){
            alertDialog.setMessage(getString(R.string.outdated_valid_version, version));
        }else if (dialogType.equals(OLD_VERSION_EXIT)){
            alertDialog.setMessage(getString(R.string.outdated_working_version, version));
        }

        Button btnAceptar = (Button) (diffLayoutAlert.findViewById(R.id.btn_accept));
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish only schedules teardown, so the rest of this handler still runs.
                OldVersionNotificationActivity.this.finish();

                if (dialogType.equals(OLD_VERSION_EXIT)) {
                    app = (OsmandApplication) getApplication();

                    try {
                        // A JSONException from the sync request is printed and otherwise ignored.
                        app.getTaskJSONParser().sync("send_news", null, true, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // The cast depends on the application context being the OsmandApplication
                    // instance.
                    OsmandSettings settings =
                            ((OsmandApplication) getApplicationContext()).getSettings();
                    Calendar modifiedDate = Calendar.getInstance();
                    // Stores now, formatted by GNATUtils, as the last time this notification was
                    // shown.
                    settings.LAST_UPDATE_NOTIFICATION_SHOWED.set(
                            GNATUtils.calendarDateTimeToString(modifiedDate));
                }
                mDialog.cancel();
            }
        });

        mDialog = alertDialog.create();
        mDialog.show();
    }
}
