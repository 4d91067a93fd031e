/*
 * Lists the application's global variables and lets the user change the value of each one that
 * allows editing. onCreate binds an ArrayAdapter to the list that the application-wide
 * GlobalVariablesManager returns. A row click opens a dialog: for editable variables, saving
 * changes the GlobalVariable object, persists it through the manager's update and refreshes the
 * adapter; other variables get a one-button notice. onResume and onPause start and clear the
 * border visual notification on the application's shared Handler. Options-menu work goes to a
 * GeneralMenu created in onCreateOptionsMenu.
 */
package com.zenlavan.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlavan.GNATUtils;
import com.zenlavan.db.table.GlobalVariable;
import com.zenlavan.db.table.GlobalVariablesManager;
import com.zenlavan.gnatmobile5.R;
import com.zenlavan.utils.ColorAndStyleAdmin;
import com.zenlavan.widget.GeneralMenu;

import java.text.MessageFormat;

import net.norlalix.plus.OsmandApplication;

public class GlobalVariablesActivity extends ListActivity {

    /**
     * Cast once in onCreate; onResume and onPause reach the shared notification Handler through
     * it.
     */
    private OsmandApplication app;
    /**
     * Null until onCreateOptionsMenu runs, yet onPrepareOptionsMenu and onOptionsItemSelected
     * dereference it, so both rely on the menu having been created first.
     */
    private GeneralMenu generalMenu = null;
    /**
     * Each row shows the GlobalVariable's toString text through the simple_list_item_1 layout.
     */
    private ArrayAdapter<GlobalVariable> globalVariablesAdapter;
    private GlobalVariablesManager globalVariableManager;
    
    /**
     * Executed on activity creation.
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Muestra el botón de 'back' en la parte superior.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        app = ((OsmandApplication) getApplication());
        
        globalVariableManager = app.getGlobalVariablesManager();
        // The adapter is built over the list the manager returns, so changing an item's value and
        // calling notifyDataSetChanged redraws that row from the same object.
        globalVariablesAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, globalVariableManager.getGlobalVariableList());
        setListAdapter(globalVariablesAdapter);
        
        ColorAndStyleAdmin.ColorLayoutFixer.upperColorManager(this);
    }

    /**
     * Executed on activity resume.
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // GNATUtils receives the shared Handler each time the screen comes back; onPause empties
        // that Handler's queue again.
        GNATUtils.setBorderVisualNotification(this, app.getHandlerVisualNotification());
    }
    
    /**
     * Executed on activity pause.
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The Handler may be null, hence the check; removeCallbacksAndMessages(null) drops every
        // pending callback and message on this shared Handler.
        Handler handlerVisualNotification = app.getHandlerVisualNotification();
        if (handlerVisualNotification != null) {
            handlerVisualNotification.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        generalMenu = new GeneralMenu(this, menu);
        return true;
    }

    /**
     * Executed before the options menu is shown.
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        generalMenu.onPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Executed when an option in the general menu is selected.
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // The result comes only from GeneralMenu and the superclass handler is not called, so the
        // up arrow enabled in onCreate acts only if GeneralMenu handles its item.
        return generalMenu.onOptionsItemSelected(item);
    }

    /**
     * When clicking an item on the list, a dialog is shown to edit its value,
     * or to tell that it can't be edited.
     * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter's list directly.
        GlobalVariable globalVariable = globalVariablesAdapter.getItem(position);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomRoundAlertDialog);
        final LayoutInflater inflater = LayoutInflater.from(this);
        dialogBuilder.setTitle(R.string.global_variables_list_activity);
        if (globalVariable.canEdit()) {
            final View dialogView = inflater.inflate(R.layout.activity_dialog_two_buttons_inputtext, null);
            dialogBuilder.setView(dialogView);
            Button positiveButton = dialogView.findViewById(R.id.btnYes);
            Button negativeButton = dialogView.findViewById(R.id.btnCancel);
            final EditText inputText = dialogView.findViewById(R.id.input);
            // The message is the title_enter_value resource run through MessageFormat with the
            // variable name as argument 0.
            dialogBuilder.setMessage(MessageFormat.format(this.getString(R.string.title_enter_value), globalVariable.getName()));
            // A null value leaves the field empty; otherwise the current value pre-fills it.
            if (globalVariable.getValue() != null) {
                inputText.setText(globalVariable.getValue());
            }
            // The buttons live in the custom view, not the dialog's own button bar, so their
            // listeners are attached after creation and each one closes the dialog itself.
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            positiveButton.setOnClickListener(v1 ->{
                // Save order: change the object, persist it through the manager, then redraw the
                // list so the new value shows; Cancel closes without touching the variable.
                globalVariable.setValue(inputText.getText().toString());
                globalVariableManager.update(globalVariable);
                globalVariablesAdapter.notifyDataSetChanged();
                dialog.cancel();
            });
            negativeButton.setOnClickListener(v1 ->{
                dialog.cancel();
            });
        } else {
            final View dialogView = inflater.inflate(R.layout.activity_dialog_one_button, null);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setMessage("Esta variable no es editable.");
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            Button btnAccept = dialogView.findViewById(R.id.btn_accept);
            btnAccept.setOnClickListener(v1 ->{
                dialog.cancel();
            });
            
        }
        // Runs right after the dialog is shown, before any button in it is pressed.
        globalVariablesAdapter.notifyDataSetChanged();
    }
}
