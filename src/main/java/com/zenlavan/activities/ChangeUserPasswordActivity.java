/*
 * Shows a dialog for changing the stored centrality password; the dialog is rebuilt on every
 * resume and dismissed on every pause. Each edit to any of the three fields runs checkForErrors
 * against the saved password, and Accept is enabled only while the result is 0. Accept saves the
 * new password as unconfirmed and asks the application's task parser to confirm the change. The
 * outcome returns as a local ACTION_CHANGE_PASSWORD_ERROR broadcast, received between onStart and
 * onStop, which either finishes the activity or shows an error in the dialog.
 */
package com.zenlavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenlavan.GNATUtils;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

public class ChangeUserPasswordActivity extends Activity
{
    /**
     * Success and failure both arrive on this one action; the wasOk extra, not the action, tells
     * them apart.
     */
    public static final String ACTION_CHANGE_PASSWORD_ERROR = "com.zenlavan.intent.action" +
            ".CHANGE_PASSWORD_ERROR";

    private OsmandApplication app;
    private OsmandSettings settings;
    private Activity activity;

    EditText inputPresentPassword;
    EditText inputNewPassword;
    EditText inputConfirmPassword;
    /**
     * Replaced each time the dialog is built, so the receiver always writes its error into the
     * dialog currently shown.
     */
    TextView errorDetails;
    /**
     * At most one dialog is kept. Building a new one first dismisses the old one, and pause, exit
     * and a successful broadcast all set this field to null.
     */
    AlertDialog changePasswordAlertDialog;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            if(ACTION_CHANGE_PASSWORD_ERROR.equals(intent.getAction()))
            {
                String errorMsg = intent.getExtras().getString("errorMsg");
                // getBoolean returns false when wasOk is missing, so a broadcast without that
                // extra is handled as a failure.
                Boolean bRes = intent.getExtras().getBoolean("wasOk");
                // On success the dialog is closed and the activity finished. On failure an empty
                // errorMsg falls back to the user_password_change_failed string; otherwise
                // errorMsg is shown as is.
                if (bRes)
                {
                    //Change was ok
                    try
                    {
                        changePasswordAlertDialog.dismiss();
                        onExitActivity();
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.e("GNAT Mobile", "IllegalArgumentException: " + e);
                    }
                    catch (Exception ex)
                    {
                        Log.e("GNAT Mobile", "Exception: " + ex);
                    }
                    finally
                    {
                        // Cleared in finally, so the field ends null even when dismiss throws.
                        changePasswordAlertDialog = null;
                    }
                }
                else
                {
                    //The server returned an error
                    if(errorMsg.equals(""))
                        errorDetails.setText(context.getResources().getString(R.string
                                .user_password_change_failed));
                    else
                        errorDetails.setText(errorMsg);
                    errorDetails.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = ((OsmandApplication) getApplication());
        settings = app.getSettings();
        activity = this;
    }

    @Override protected void onStart()
    {
        super.onStart();

        final IntentFilter filter = new IntentFilter(ACTION_CHANGE_PASSWORD_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override protected void onStop()
    {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onPause dismisses the dialog, so it is rebuilt here with empty fields each time the
        // activity returns to the foreground.
        changeUserPasswordDialog(activity,settings);
    }

    @Override protected void onPause()
    {
        super.onPause();
        if(changePasswordAlertDialog != null)
        {
            changePasswordAlertDialog.dismiss();
            changePasswordAlertDialog = null;
        }
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        if(changePasswordAlertDialog!=null && changePasswordAlertDialog.isShowing())
            changePasswordAlertDialog.dismiss();
        finish();
        finish();
    }
    /**
     * Works whether or not the dialog still exists, because dismissal is skipped when the field is
     * null. The Cancel button and a successful broadcast both end here.
     */
    public void onExitActivity()
    {
        if (changePasswordAlertDialog != null)
        {
            changePasswordAlertDialog.dismiss();
            changePasswordAlertDialog = null;
        }
        finish();
        finish();
    }
    public void changeUserPasswordDialog(final Activity activity, final OsmandSettings settings)
    {
        // Read once when the dialog is built, and the watchers compare the typed current password
        // with this value. A later change to the setting is therefore seen only after the next
        // resume.
        final String currentPassword = settings.CENTRALITY_PASSWORD.get();
        String message2Show = settings.CENTRALITY_NEED_CHANGE_PASSWORD_MESSAGE.get();
        // A null or empty message makes the change optional. Any text makes it mandatory: that
        // text is shown and Cancel is hidden.
        boolean mandatoryChangePassword = (message2Show != null && !message2Show.equals(""));

        AlertDialog.Builder builder = new AlertDialog.Builder (activity, R.style
                .CustomRoundAlertDialog);
        builder.setTitle(R.string.change_user_password_title);
        // Not cancelable, so Back or an outside tap does not close the dialog. It is closed by its
        // buttons, the result broadcast or onPause.
        builder.setCancelable(false);

        LayoutInflater inflater = activity.getLayoutInflater();
        final View viewDialog = inflater.inflate(R.layout.dialog_password_changer,null);
        builder.setView(viewDialog);

        TextView changePasswordDetails = viewDialog.findViewById(R.id.changePasswordDetails);
        if(mandatoryChangePassword)
        {
            changePasswordDetails.setVisibility(View.VISIBLE);
            changePasswordDetails.setText(message2Show);
        }
        else
            changePasswordDetails.setVisibility(View.GONE);
        errorDetails = viewDialog.findViewById(R.id.errorDetails);
        errorDetails.setVisibility(View.GONE);
        inputPresentPassword = viewDialog.findViewById(R.id.inputPresentPassword);
        // The fields are cleared before any TextWatcher is attached. These resets therefore run no
        // validation, and Accept stays disabled until the user types.
        inputPresentPassword.setText("");
        inputNewPassword = viewDialog.findViewById(R.id.inputNewPassword);
        inputNewPassword.setText("");
        inputConfirmPassword = viewDialog.findViewById(R.id.inputConfirmPassword);
        inputConfirmPassword.setText("");
        builder.setView(viewDialog);

        final Button btnAccept = viewDialog.findViewById(R.id.btnAccept);
        final Button btnCancel = viewDialog.findViewById(R.id.btnCancel);
        if(!mandatoryChangePassword)
            btnCancel.setVisibility(View.VISIBLE);
        else
            btnCancel.setVisibility(View.GONE);
        // All three watchers run the same check over all three fields, so editing any one field
        // re-validates the whole form. For example, correcting the confirmation can enable Accept
        // without touching the other fields again.
        inputPresentPassword.addTextChangedListener(new TextWatcher()
        {


            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int length = s.length();
            }

            @Override public void afterTextChanged(Editable s)
            {
                int bErrCode = checkForErrors(currentPassword,
                        inputPresentPassword.getText().toString(),
                        inputNewPassword.getText().toString(),
                        inputConfirmPassword.getText().toString());
                if(bErrCode == 0)
                {
                    btnAccept.setEnabled(true);
                    errorDetails.setVisibility(View.GONE);
                }
                else
                {
                    String errorMsg = errorMessage(bErrCode, activity);
                    errorDetails.setVisibility(View.VISIBLE);
                    btnAccept.setEnabled(false);
                    errorDetails.setText(errorMsg);

                }
            }
        });

        inputNewPassword.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int length = s.length();
            }

            @Override public void afterTextChanged(Editable s)
            {
                int bErrCode = checkForErrors(currentPassword,
                        inputPresentPassword.getText().toString(),
                        inputNewPassword.getText().toString(),
                        inputConfirmPassword.getText().toString());
                if(bErrCode == 0)
                {
                    btnAccept.setEnabled(true);
                    errorDetails.setVisibility(View.GONE);
                }
                else
                {
                    String errorMsg = errorMessage(bErrCode, activity);
                    errorDetails.setVisibility(View.VISIBLE);
                    btnAccept.setEnabled(false);
                    errorDetails.setText(errorMsg);
                }
            }
        });

        inputConfirmPassword.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int length = s.length();
            }

            @Override public void afterTextChanged(Editable s)
            {
                int bErrCode = checkForErrors(currentPassword,
                        inputPresentPassword.getText().toString(),
                        inputNewPassword.getText().toString(),
                        inputConfirmPassword.getText().toString());
                if(bErrCode == 0)
                {
                    btnAccept.setEnabled(true);
                    errorDetails.setVisibility(View.GONE);
                }
                else
                {
                    String errorMsg = errorMessage(bErrCode, activity);
                    errorDetails.setVisibility(View.VISIBLE);
                    btnAccept.setEnabled(false);
                    errorDetails.setText(errorMsg);
                }
            }
        });
        // Dismissing an earlier dialog first keeps repeated resumes from stacking dialogs on
        // screen.
        if(changePasswordAlertDialog != null)
        {
            changePasswordAlertDialog.dismiss();
            changePasswordAlertDialog = null;
        }
        changePasswordAlertDialog = builder.create();
        changePasswordAlertDialog.show();
        // Accept starts disabled because no field has been validated yet.
        btnAccept.setEnabled(false);
        final OsmandApplication app = (OsmandApplication) activity.getApplication();
        btnAccept.setOnClickListener(v ->
        {
            GNATUtils.delayEnabledControl(v, 500);
            // The new password is stored as unconfirmed before the request is sent. The dialog
            // stays open until the broadcast reports the result.
            settings.CENTRALITY_UNCONFIRMED_NEW_PASSWORD.set(inputNewPassword.getText().toString());

            app.getTaskJSONParser().confirmAndChangePassword();
        });

        // Cancel is visible only when the change is optional. It closes the dialog and finishes
        // the activity without storing anything.
        btnCancel.setOnClickListener(v ->
        {
            changePasswordAlertDialog.dismiss();
            onExitActivity();
        });
    }

    /**
     * Returns 1 when any field is empty, 2 when the typed current password differs from the stored
     * one, 3 when the new password and its confirmation differ, and 0 otherwise. The checks run in
     * that order, so the first failing rule wins. For example, with "abc" stored, typing "xyz",
     * "n1" and an empty confirmation gives 1, not 2. Typing "abc", "n1" and "n2" gives 3.
     */
    private int checkForErrors(String currentPassword, String inputPresent, String inputNew,
                                      String inputConfirm)
    {

        if(!inputPresent.equals("") && !inputNew.equals("") && !inputConfirm.equals(""))
        {
            if(currentPassword.equals(inputPresent))
            {
                if(inputNew.equals(inputConfirm))
                    return 0;
                else
                    return 3;
            }
            else
                return 2;
        }
        else
            return 1;
    }

    /**
     * Maps codes 1 to 3 to their string resources. Any other code yields an empty string,
     * including 0, which the callers never pass here.
     */
    private String errorMessage(int errorCode, Activity activity)
    {
        if(errorCode == 1)
            return activity.getApplicationContext().getResources().getString(R.string
                    .user_password_incomplete_data);
        else if(errorCode == 2)
            return activity.getApplicationContext().getResources().getString(R.string
                    .user_password_incorrect);
        else if(errorCode == 3)
            return activity.getApplicationContext().getResources().getString(R.string
                    .user_password_non_equal);
        else
            return "";
    }

}
