/*
 * A blocking progress screen shown during a synchronization, with a message chosen from the "mode"
 * extra. It closes only through closeDialog, which sets the cancelable flag before calling finish;
 * the overridden finish ignores any call made while the flag is false, such as the default back
 * handling. closeDialog runs when the cancel button is pressed, after asking the task parser to
 * cancel its sync. It also runs when a local broadcast with ACTION_CLOSE_DIALOG arrives,
 * registered from onCreate to onDestroy.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class ProgressDialogActivity extends Activity {

    /**
     * Action a LocalBroadcastManager broadcast must carry to close this screen.
     */
    public static final String ACTION_CLOSE_DIALOG = "com.zenlavan.intent.action.CLOSE_DIALOG";

    private static final String MODE_SYNC_TASKS = "sync_tasks";
    private static final String MODE_SYNC_TABLES = "sync_tables";

    private OsmandApplication app;
    private OsmandSettings settings;

    private Button btnCancel;
    private TextView txtMessage;
    private String mode;

    /**
     * Gate checked by finish; false until closeDialog sets it.
     */
    private boolean cancelable = false;
    private Activity activity;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast closes the screen whatever the mode.
            if (ACTION_CLOSE_DIALOG.equals(intent.getAction())) {
                closeDialog();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The close receiver is registered between onCreate and onDestroy, so a close broadcast
        // sent while the screen is stopped is still received.
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress_dialog);

        app = ((OsmandApplication) getApplication());
        settings = app.getSettings();
        activity = this;

        IntentFilter filter = new IntentFilter(ACTION_CLOSE_DIALOG);
        // Registered here and unregistered in onDestroy, one to one, so the receiver never
        // outlives the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getString("mode");
        }

        txtMessage = (TextView) findViewById(R.id.txtMessage);
        // mode stays null when the intent has no extras.
        txtMessage.setText(getProgressDialogMessageText(mode));

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OsmandApplication) getApplication()).getTaskJSONParser().cancelSync();
                closeDialog();
            }
        });

        // Cancel is hidden only for table sync when the setting forbids cancelling it; task sync
        // and other modes keep the button.
        if (!settings.CENTRALITY_ALLOW_CANCEL_DT_SYNCHRONIZATION.get() &&
                MODE_SYNC_TABLES.equals(mode)) {
            btnCancel.setVisibility(View.GONE);
        }

    }

    private String getProgressDialogMessageText(String mode) {
        // Null becomes "" because switching on a null String throws NullPointerException; an
        // unknown mode such as "x" gets the high-speed-network message.
        switch (mode == null ? "" : mode) {
            case MODE_SYNC_TASKS:
                return getString(R.string.sync_tasks_progress_dialog_message);
            case MODE_SYNC_TABLES:
                return getString(R.string.sync_tables_progress_dialog_message);
            default:
                return getString(R.string.sync_high_speed_network);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Solo se cierra cuando closeDialog habilitó la cancelación.
     */
    @Override
    public void finish() {
        // Calls made while the flag is false return silently and leave the screen open.
        if (isCancelable()) {
            super.finish();
            Log.i("GNAT Mobile", "Se finaliza el dialogo bloqueante de sync de red de alta velocidad");
        }
    }

    private boolean isCancelable() {
        return cancelable;
    }

    private void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Valid only after onCreate has assigned txtMessage.
     */
    public void setTxtMessage(String message) {
        txtMessage.setText(message);
    }

    /**
     * The flag is set first so the overridden finish passes its check; activity refers to this
     * instance.
     */
    private void closeDialog() {
        this.setCancelable(true);
        this.activity.finish();
    }
}
