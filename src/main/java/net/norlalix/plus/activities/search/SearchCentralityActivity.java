/*
 * Offers a search over the local GNAT database. A spinner lists search definitions read from
 * wfm_offline_search_definition, optionally limited to display names stored as a JSON array in
 * settings; each definition has a SQL template and a flag saying whether its rows carry
 * coordinates. Pressing the search button or the keyboard search action runs the chosen template
 * on a background thread, ordering located rows by distance from the current point, and the places
 * are then shown as a list on the UI thread. The last list is kept in a static field so a new
 * instance shows it again, and tapping a located row opens direction actions.
 */
package net.norlalix.plus.activities.search;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.gnatmobile5.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.QuickAction;
import net.norlalix.access.AccessibleToast;
import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.MapActivityActions;
import net.norlalix.plus.activities.OsmandListActivity;

import org.json.JSONArray;
import org.json.JSONException;

import use.net.osmand.osm.LatLon;
import use.net.osmand.osm.MapUtils;
import use.net.osmand.plus.OsmAndFormatter;
import use.net.osmand.plus.OsmandSettings;
import use.net.osmand.util.Algorithms;

public class SearchCentralityActivity extends OsmandListActivity implements SearchActivity.SearchActivityChild {
	private EditText searchText;
	private OsmandSettings settings;
	/**
	 * Static so results survive a new instance of the activity: onCreate reinstalls it, and it is
	 * cleared whenever the search type changes or the clear button is pressed.
	 */
	private static PlacesAdapter lastResult = null;
	/**
	 * Reference point for ordering results and for the distance labels. It is set from intent
	 * extras, the parent's search point, the last known map location or the first locationUpdate.
	 */
	private LatLon location;

	private List<SearchType> searchTypes;
	private SearchType selectedSearchType;
	private ProgressDialog progressDlg;

	private GNATDbHelper gnatHelper;

	/**
	 * Only the first locationUpdate call is acted on; later calls are ignored.
	 */
	boolean first = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_centrality);

		settings = ((OsmandApplication) getApplication()).getSettings();

		// On failure the exception is only printed and onCreate carries on.
		try {
			gnatHelper = GNATDbHelper.getInstance();

		} catch (GNATDbHelper.GNATDbHelperException e) {
			e.printStackTrace();
		}

		// get offline search definitions, restricted to the allowed display names
		StringBuilder condition = new StringBuilder();
		List<String> allowedNames = new ArrayList<>();

		// The setting holds a JSON array of allowed display names; with no setting there is no
		// WHERE clause and every definition is listed.
		String ids = settings.CENTRALITY_ALLOWS_OFFLINE_SEARCHES.get();
		if (ids != null) {
			try {
				JSONArray idsJson = new JSONArray(ids);

				// One placeholder is written per name and bound from allowedNames, e.g. ["A","B"]
				// gives WHERE display_name IN (?,?) with A and B as arguments.
				condition.append(" WHERE display_name IN (");
				String sep = "";
				for (int i = 0; i < idsJson.length(); i++) {
					condition.append(sep);
					condition.append("?");
					allowedNames.add(idsJson.getString(i));
					// The separator turns into a comma after the first name, so no leading comma
					// is written.
					if (sep.equals(""))
						sep = ",";
				}
				condition.append(") ");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		SQLiteDatabase gnatDb = gnatHelper.getReadableDatabase();

		Cursor cursor = gnatDb.rawQuery("SELECT display_name, query, has_location FROM wfm_offline_search_definition "
				+ condition.toString() + " ORDER BY display_name", allowedNames.toArray(new String[0]));

		// When no row matches, searchTypes stays null and the spinner below gets an empty list
		// instead.
		if (cursor.moveToFirst()) {
			this.searchTypes = new ArrayList<>();
			do {
				this.searchTypes.add( new SearchType(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1));
			} while(cursor.moveToNext());
		}

		cursor.close();
		// Releases the reference taken by getReadableDatabase; searchPlaces does the same after
		// each query.
		gnatDb.releaseReference();

		Spinner searchType = (Spinner) findViewById(R.id.searchType);

		ArrayAdapter<SearchType> searchTypeAdapter = new ArrayAdapter<SearchType>(this, R.layout.my_spinner_text, (searchTypes == null) ? new ArrayList<SearchType>() : searchTypes);
		searchTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		searchType.setAdapter(searchTypeAdapter);

		searchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
				if (view != null && view instanceof TextView)
					Log.i("GNAT Mobile", "selected: " + ((TextView) view).getText() + " (" + position + ")");
				else
					Log.i("GNAT Mobile", "selected:  (" + position + ")");

				// Changing the type discards the shown results, since they came from another
				// definition's query.
				lastResult = null;
				setListAdapter(lastResult);
				// Spinner positions match searchTypes, because the adapter was built on that same
				// list.
				selectedSearchType = searchTypes.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) { }

		});

		searchText = (EditText) findViewById(R.id.SearchText);

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
				// search only on the keyboard's search action
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					return true;
				}
				return false;
			}
		});

		Button searchButton = (Button) findViewById(R.id.SearchButton);

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSearch();
			}
		});

		Button clearSearchButton = (Button) findViewById(R.id.ClearSearch);

		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchText.setText("");
				lastResult = null;
				setListAdapter(lastResult);

				// Focuses the field and asks for the soft keyboard so a new query can be typed
				// straight away.
				if (searchText.hasFocus() || searchText.requestFocus()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		location = settings.getLastKnownMapLocation();
		// Shows the results kept from an earlier instance, if any.
		if (lastResult != null) {
			setListAdapter(lastResult);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		if (intent != null) {
			// Coordinates passed in the intent take priority; a pair of zeros counts as no
			// coordinates.
			double lat = intent.getDoubleExtra("net.norlalix.search_lat", 0);
			double lon = intent.getDoubleExtra("net.norlalix.search_lon", 0);
			if (lat != 0 || lon != 0) {
				location = new LatLon(lat, lon);
			}
		}
		// Fallback order: intent extras, then the parent SearchActivity's search point, then the
		// last known map location.
		if (location == null && getParent() instanceof SearchActivity) {
			location = ((SearchActivity) getParent()).getSearchPoint();
		}
		if (location == null) {
			location = settings.getLastKnownMapLocation();
		}
	}

	@Override
	public void locationUpdate(LatLon l) {
		// On the first update, l replaces the location, with the parent's search point used when l
		// is null. A located search that is already shown is rerun so its order follows the new
		// point.
		if(this.first) {
			Log.i("GNAT Mobile", "FIRST- Location: " + l);
			this.first = false;

			this.location = l;
			if (location == null && getParent() instanceof SearchActivity) {
				this.location = ((SearchActivity) getParent()).getSearchPoint();
			}

			Log.i("GNAT Mobile", "SearchCentrality (locationUpdate): " + ((this.location!=null)?this.location.toString():"null"));
			if (lastResult != null && selectedSearchType != null) {
				// The list is invalidated so distance labels are redrawn; the query is rerun only
				// for types whose rows carry coordinates.
				lastResult.notifyDataSetInvalidated();
				if(selectedSearchType.getHasLocation()) {
					searchPlaces(searchText.getText().toString());
				}
			}
		}
	}


	private void performSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		searchPlaces(searchText.getText().toString());
	}

	protected void searchPlaces(String search) {
		// Empty input does nothing: no dialog, no thread, and the current list stays.
		if (Algorithms.isEmpty(search)) {
			return;
		}

		// The dialog is shown on the UI thread before the worker starts and is dismissed in the
		// worker's finally block.
		progressDlg = ProgressDialog.show(this, getString(R.string.searching), getString(R.string.searching));
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					List<Place> res = new ArrayList<Place>();

					SQLiteDatabase gnatDb = gnatHelper.getReadableDatabase();

					String query;

					// A located type with a known point has its template wrapped as a subquery, so
					// the template must return latitude, longitude and title columns.
					if (SearchCentralityActivity.this.selectedSearchType.getHasLocation() && SearchCentralityActivity.this.location != null) {
						// squared lat/lon difference, only used to order the results
						String sqlDistance = "(('" + SearchCentralityActivity.this.location.getLatitude() + "' - result.latitude)*('" + SearchCentralityActivity.this.location.getLatitude() + "' - result.latitude) + ('" + SearchCentralityActivity.this.location.getLongitude() + "' - result.longitude)*('" + SearchCentralityActivity.this.location.getLongitude() + "' - result.longitude))";
						// The template is filled by MessageFormat, {0} getting the search text
						// with single quotes doubled for SQL literals, e.g. O'Hara becomes
						// O''Hara. Distance is the squared lat/lon difference: from point (10,
						// 20), a row at (11, 22) gets (10-11)² + (20-22)² = 1 + 4 = 5.
						query = "SELECT result.latitude as latitude, result.longitude as longitude, result.title as title, " + sqlDistance + " as distance FROM (" + MessageFormat.format(SearchCentralityActivity.this.selectedSearchType.getQuery(), search.replace("'", "''")) + ") as result ORDER BY distance";

					} else {
						// Without a point, or for types without coordinates, the filled template
						// runs as is and keeps its own order.
						query = MessageFormat.format(SearchCentralityActivity.this.selectedSearchType.getQuery(), search.replace("'", "''"));
					}

					Log.i("GNAT Mobile", query);

					Cursor cursor = gnatDb.rawQuery(query, null);

					if (cursor.moveToFirst()) {
						do {

							// Coordinates are read as strings and only for located types; a null
							// in either one leaves the place without coordinates.
							String y = SearchCentralityActivity.this.selectedSearchType.getHasLocation() ? cursor.getString(cursor.getColumnIndex("latitude")) : "";
							String x = SearchCentralityActivity.this.selectedSearchType.getHasLocation() ? cursor.getString(cursor.getColumnIndex("longitude")): "";

							boolean hasLocation = SearchCentralityActivity.this.selectedSearchType.getHasLocation() && y != null && x != null;

							String displayName = cursor.getString(cursor.getColumnIndex("title"));

							// Rows with a null title are skipped, so they are not counted in the
							// result size.
							if (displayName != null) {
								Place p = new Place();
								if (hasLocation) {
									p.lat = Double.parseDouble(y);
									p.lon = Double.parseDouble(x);
								}
								p.displayName = displayName;
								res.add(p);
							}

						} while(cursor.moveToNext());
					}

					cursor.close();
					gnatDb.releaseReference();

					// An empty result is reported with the nothing-found message rather than an
					// empty list.
					if (res.isEmpty()) {
						showResult(R.string.search_nothing_found, null);
					} else {
						showResult(0, res);
					}

				} catch (Exception e) {
					// Any failure while querying or parsing coordinates ends in the I/O error
					// message.
					Log.e("GNAT Mobile", "Error searching centrality", e);
					showResult(R.string.error_io_error, null);
				} finally {
					// Runs on success and failure alike, so the dialog never stays open after the
					// search ends.
					if (progressDlg != null) {
						progressDlg.dismiss();
						progressDlg = null;
					}
				}
			}
		}, "SearchingCentrality").start(); //$NON-NLS-1$
	}

	/**
	 * Posts to the UI thread. A null list clears the list and shows a long toast with the string
	 * id in warning; otherwise the list becomes the static lastResult, warning is ignored and a
	 * short toast gives the count.
	 */
	private void showResult(final int warning, final List<Place> res) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (res == null) {
					setListAdapter(null);
					AccessibleToast.makeText(SearchCentralityActivity.this, getString(warning), Toast.LENGTH_LONG).show();
				} else {
					lastResult = new PlacesAdapter(res);
					setListAdapter(lastResult);
					final String text = MessageFormat.format(SearchCentralityActivity.this.getString(R.string.items_found), res.size());
					AccessibleToast.makeText(SearchCentralityActivity.this, text, Toast.LENGTH_SHORT).show();
					Log.i("GNAT Mobile", "SearchCentrality - " + text);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		// Closes a dialog still open from a running search when the activity stops.
		if(progressDlg != null) {
			progressDlg.dismiss();
			progressDlg = null;
		}
		super.onStop();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Rows of types without coordinates do nothing on tap. A place missing either coordinate
		// shows a toast, and direction actions open at zoom 15 or the last map zoom if that is
		// higher.
		if(this.selectedSearchType.getHasLocation()) {
			Place placeObj = ((PlacesAdapter) getListAdapter()).getItem(position);
			if (placeObj.lat != null && placeObj.lon != null) {

				QuickAction qa = new QuickAction(v);

				MapActivityActions.createDirectionsActions(qa, new LatLon(placeObj.lat, placeObj.lon), placeObj,
						placeObj.displayName, Math.max(15, settings.getLastKnownMapZoom()), this, true, null);

				qa.show();
			} else {
				Toast.makeText(this, R.string.cannot_show_in_map, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Coordinates are boxed so that null can mark a place without a location.
	 */
	private static class Place {
		public Double lat;
		public Double lon;
		public String displayName;
	}

	/**
	 * One search definition row; toString gives the label shown in the spinner.
	 */
	private static class SearchType {
		private String displayName;
		private String query;
		private boolean hasLocation;

		public SearchType(String displayName, String query, boolean hasLocation) {
			this.displayName = displayName;
			this.query = query;
			this.hasLocation = hasLocation;
		}

		public String getQuery() {
			return query;
		}

		public boolean getHasLocation() {
			return this.hasLocation;
		}

		public String toString() {
			return this.displayName;
		}
	}

	/**
	 * Reuses convertView when given, and shows a distance only when both the reference point and
	 * the place's coordinates are known.
	 */
	class PlacesAdapter extends ArrayAdapter<Place> {
		final static int resultLayout = R.layout.search_centrality_list_item;

		public PlacesAdapter(List<Place> res) {
			super(SearchCentralityActivity.this, resultLayout, res);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(resultLayout, parent, false);
			}
			Place obj = getItem(position);
			TextView label = ((TextView) convertView.findViewById(R.id.label));
			TextView dist = ((TextView) convertView.findViewById(R.id.distance_label));
			if (location != null && obj.lat != null && obj.lon != null) {
				// The distance is truncated to a whole number before formatting.
				int d = (int) MapUtils.getDistance(location, obj.lat, obj.lon);
				dist.setVisibility(View.VISIBLE);
				dist.setText(OsmAndFormatter.getFormattedDistance(d, getMyApplication()));
			} else {
				dist.setVisibility(View.GONE);
				dist.setText("");
			}
			label.setText(obj.displayName);
			return ((convertView));
		}
	}

}
