/*
 * Builds its form in code. Each of the three connection settings gets a label and a single-line
 * field filled from its stored value, followed by a save button. Everything sits in a vertical
 * layout inside a scroll view, so the button stays reachable on small screens or with the keyboard
 * up. Nothing is written until save is pressed, so leaving the screen any other way keeps the
 * stored values.
 */
package net.norlalix.plus.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;

import use.net.osmand.plus.OsmandSettings;

/**
 * Shows and edits the server connection: host, port and database (company). Save stores them
 * and closes the screen.
 */
public class SettingsActivity extends Activity {
	private EditText host;
	private EditText port;
	private EditText database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		final OsmandSettings settings = ((OsmandApplication) getApplication()).getSettings();

		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		// The host field uses the URI keyboard and the port field the numeric one, but the port is
		// still read and stored as a string.
		host = addField(layout, R.string.host, settings.CENTRALITY_URL_SERVICE.get(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		port = addField(layout, R.string.port, settings.CENTRALITY_PORT_SERVICE.get(), InputType.TYPE_CLASS_NUMBER);
		database = addField(layout, R.string.company, settings.CENTRALITY_DB_SERVICE.get(), InputType.TYPE_CLASS_TEXT);

		Button save = new Button(this);
		save.setText(R.string.btn_edit_save);
		// Values are trimmed and stored even when empty, so a cleared field stores an empty string
		// and does not remove the setting. RESULT_OK tells the opening screen that the values were
		// saved.
		save.setOnClickListener(v -> {
			settings.CENTRALITY_URL_SERVICE.set(host.getText().toString().trim());
			settings.CENTRALITY_PORT_SERVICE.set(port.getText().toString().trim());
			settings.CENTRALITY_DB_SERVICE.set(database.getText().toString().trim());
			setResult(RESULT_OK);
			finish();
		});
		layout.addView(save);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	/**
	 * Adds the label above its field and returns the field so the save handler can read it later.
	 */
	private EditText addField(LinearLayout layout, int labelId, String value, int inputType) {
		TextView label = new TextView(this);
		label.setText(labelId);
		layout.addView(label);
		EditText edit = new EditText(this);
		edit.setSingleLine(true);
		edit.setInputType(inputType);
		edit.setText(value);
		layout.addView(edit);
		return edit;
	}
}
