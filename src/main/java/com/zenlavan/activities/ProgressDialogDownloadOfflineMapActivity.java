/*
 * A blocking screen shown while offline raster maps download. A Timer polls the raster maps plugin
 * immediately and then every 5 seconds, and closes the screen once the plugin reports no sync in
 * progress. The cancel button asks the plugin to cancel and closes at once. finish only proceeds
 * after closeDialog sets the cancelable flag, so nothing else can close the screen.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import net.norlalix.plus.rastermaps.OsmandRasterMapsPlugin;

public class ProgressDialogDownloadOfflineMapActivity extends Activity {

    private Button btnCancel;
    private TextView txtMessage;

    private boolean cancelable = false;
    private Activity activity;

    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress_dialog);

        activity = this;

        txtMessage = (TextView) findViewById(R.id.txtMessage);
        // The placeholder receives "WiFi" when networkCanSync is true and "3G" otherwise.
        txtMessage.setText(
                MessageFormat.format(
                        getString(R.string.msg_dlg_download_offline_map) ,
                        GNATUtils.networkCanSync(activity.getApplicationContext()) ? "WiFi" : "3G"
                )
        );

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OsmandRasterMapsPlugin.cancelSync();
                closeDialog();
            }
        });

        mTimer = new Timer();
        // The task runs on the Timer's own background thread, so closeDialog and finish are called
        // from that thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.i("GNAT Mobile", "¿Descargando mapas offline?");
                if (!OsmandRasterMapsPlugin.itsSynchronizing()) {
                    // The Timer is stopped before closing so the poll does not keep running after
                    // the download ends.
                    mTimer.cancel();
                    closeDialog();
                }
            }
        }, 0, 5000);

    }

    /**
     * Solo se cierra cuando closeDialog habilitó la cancelación.
     */
    @Override
    public void finish() {
        // Calls made while the flag is false return silently and leave the screen open.
        if (isCancelable()) {
            super.finish();
            Log.i("GNAT Mobile", "Se finaliza el dialogo bloqueante de descarga de mapas offline");
        }
    }

    private boolean isCancelable() {
        return cancelable;
    }

    private void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setTxtMessage(String message) {
        txtMessage.setText(message);
    }

    /**
     * The flag is set first so the overridden finish passes its check.
     */
    private void closeDialog() {
        this.setCancelable(true);
        this.activity.finish();
    }
}
