/*
 * Base WebView client that turns SSL and page-loading errors into dialogs on the host activity.
 * For an SSL error the load waits for the user: the yes button proceeds and cancel aborts. A load
 * error shows its description with a single full-width accept button.
 */
package com.zenlavan.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.http.SslError;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;

import use.net.osmand.plus.OsmandSettings;

public class BaseWebViewClient extends WebViewClient {

    Activity activity;
    OsmandSettings settings;

    public BaseWebViewClient(Activity activity, OsmandSettings settings) {
        this.activity = activity;
        this.settings = settings;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomRoundAlertDialog);
        View view_custom = LayoutInflater.from(activity).inflate(R.layout.activity_dialog_two_buttons, null);

        Button btnYes = view_custom.findViewById(R.id.btnYes);
        Button btnCancel = view_custom.findViewById(R.id.btnCancel);

        // The message comes from GNATUtils, mapped from the error's primary code.
        builder.setMessage(GNATUtils.getErrorMsg(error.getPrimaryError()));
        builder.setView(view_custom);

        final AlertDialog alertDialog = builder.show();

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.proceed();
                alertDialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.cancel();
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        try {
            android.app.AlertDialog.Builder dlgBox = new android.app.AlertDialog.Builder(this.activity, R.style.CustomRoundAlertDialog);

            dlgBox.setMessage(description)
                    .setNeutralButton(R.string.btn_accept, null)
                    .setTitle("GNAT Mobile - Error");

            android.app.AlertDialog dlg = dlgBox.create();
            dlg.show();

            // The neutral button exists only after show(), so this lookup must follow it. A
            // full-width layout with zero margins stretches the accept button across the dialog.
            Button btnAccept = (Button) dlg.getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            btnAccept.setLayoutParams(layoutParams);
        } catch (Exception exc) {
            // Any exception while building or showing the dialog is logged and swallowed, so the
            // load error itself never crashes the activity.
            Log.e("GNAT Mobile", "onReceivedErrorDialog Exception: " + exc.getMessage());
        }
    }
}
