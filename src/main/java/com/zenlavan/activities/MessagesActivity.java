/*
 * Shows the messages passed in the "messages" Parcelable array one at a time in a non-cancelable
 * dialog. onCreate reads the array and, if it is non-empty, calls messageDialog. messageDialog
 * reads the entry at the shared index, advances the index and builds the dialog. The accept button
 * calls messageDialog again for the next entry, or after the last one clears the message
 * notification and finishes. High-importance messages start with accept disabled and show a
 * checkbox that must be ticked to enable it. A message with a non-empty page also opens
 * NoticeAndServiceActivity on that page when accepted.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavan.GNATUtils;
import com.zenlavan.db.table.CentralityMessage;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.views.CentralityNotifications;

import net.norlalix.plus.activities.OsmandIntents;

public class MessagesActivity extends Activity {
    /**
     * This field and the next four hold the message on screen; each messageDialog call overwrites
     * them.
     */
    private String importance = "";
    private String date = "";
    private String sender = "";
    private String message = "";
    private String messagePage = "";
    private Parcelable[] messages;
    /**
     * Set per message from the importance and left at its previous value when the importance is
     * neither "high" nor "normal".
     */
    private Boolean isNormal = false;
    /**
     * Index of the next message to read; after messages[0] is shown it is 1.
     */
    private int index = 0;
    
    /**
     * Executed on activity creation.
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // getExtras is dereferenced directly, so the starting intent must carry extras with a
        // "messages" array.
        messages = extras.getParcelableArray("messages");

        // With an empty array no dialog is built and finish is not called here.
        if (messages.length > 0) {
            messageDialog(messages);
        }
    }

    /**
     * Build and show the dialog thats is used to show the message contents.
     * @param messageArray Array with messages to show.
     */
    private void messageDialog(final Parcelable[] messageArray) {

        // Prepares a Looper only when the current thread has none; on the main thread one already
        // exists and nothing happens.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        try {
            // The cast requires every entry to be a CentralityMessage.
            CentralityMessage centralityMessage = (CentralityMessage) messageArray[index];
            importance = centralityMessage.getImportance();
            date = GNATUtils.calendarDateTimeToDisplayString(centralityMessage.getDate());
            sender = centralityMessage.getSender();
            message = centralityMessage.getMessage();
            messagePage = centralityMessage.getMessagePage();
            // Incremented only after every field was read.
            index++;
        }catch (ArrayIndexOutOfBoundsException ex){
            Log.i("GNAT Mobile", "ArrayIndexOutOfBoundsException: " + ex);
            CentralityNotifications.clearCentralityMessagesNotification(getApplicationContext());
            finish();
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        alertDialog.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_layout, null);

        final Button spnBtnAccept = (Button)dialogView.findViewById(R.id.btn_accept);

        TextView priority = (TextView) dialogView.findViewById(R.id.dialogPriority);
        TextView dialogDate = (TextView) dialogView.findViewById(R.id.dialogDate);
        TextView dialogMessage = (TextView) dialogView.findViewById(R.id.dialogMessage);

        RelativeLayout dialogHeadLayout =(RelativeLayout) dialogView.findViewById(R.id.dialogHeadLayout);

        // Comparisons are case-sensitive; any other importance keeps the layout's default priority
        // text and header background.
        if(importance.equals("high")){
            priority.setText(getResources().getString(R.string.priority)
                    + ": " + getResources().getString(R.string.priority_high));
            dialogHeadLayout.setBackground(getResources().getDrawable(R.drawable.bg_dialogs_high_priority));
            isNormal = false;
            spnBtnAccept.setEnabled(false);
        }else if(importance.equals("normal")){
            priority.setText(getResources().getString(R.string.priority)
                    + ": " + getResources().getString(R.string.priority_normal));
            dialogHeadLayout.setBackground(getResources().getDrawable(R.drawable.bg_dialogs_normal_priority));
            isNormal = true;
        }

        // Date and sender share one line, as "<date>: <sender>".
        dialogDate.setText(date + ": " + sender);
        dialogMessage.setText(message);

        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);

        alertDialog.setView(dialogView);
        final AlertDialog spnAlertDialog = alertDialog.show();
        // Made transparent after show so only the layout's own shaped background is visible.
        spnAlertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        spnBtnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page of the message being accepted, before the next one replaces it
                String acceptedMessagePage = messagePage;
                //Si hay más mensajes, no cerrar la actividad y mostrar el siguiente
                if (!(messageArray.length > index)) {
                    CentralityNotifications.clearCentralityMessagesNotification(getApplicationContext());
                    spnAlertDialog.dismiss();
                    finish();
                } else {
                    // Builds the next message's dialog before the current one is dismissed below.
                    messageDialog(messageArray);
                }
                spnAlertDialog.dismiss();
 
                // NoticeAndServiceActivity loads the page given as "message_page" instead of its
                // default history page.
                if (acceptedMessagePage != null && !acceptedMessagePage.equals("")) {
                    Intent openNoticeAndServicewActivity = new Intent(MessagesActivity.this,
                            OsmandIntents.getNoticeAndServiceActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("message_page", acceptedMessagePage);
                    openNoticeAndServicewActivity.putExtras(bundle);
                    startActivity(openNoticeAndServicewActivity);
                }
            }
        });

        // Normal messages hide the checkbox; high ones show it with a top padding so the accept
        // button can be unlocked.
        if (isNormal) {
            enablingButton(isNormal, spnAlertDialog);
            checkBox.setVisibility(View.GONE);
            checkBox.setPadding(0, 0, 0, 0);
        } else {
            enablingButton(false, spnAlertDialog);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setPadding(0, 10, 0, 0); //Le pongo un margin-top para separarlo del msj.
        }

        // The checkbox drives the custom accept button directly: ticked enables it, unticked
        // disables it.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    spnBtnAccept.setEnabled(true);
                }else{
                    spnBtnAccept.setEnabled(false);
                }
            }
        });
    }

    /**
     * Let people interact with the OK button.
     * @param flag If true or false, enable or disable the OK button.
     * @param spnAlertDialog Dialog that owns the OK button to enable or disable.
     */
    private void enablingButton(boolean flag, AlertDialog spnAlertDialog) {
        //if the flag comes =true => set the spn button enabled = true
        if (flag == true)
            spnAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        else
            spnAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
}
