/*
 * Wraps one private SharedPreferences file. Each public field is a typed preference object built
 * on CommonPreference, and all of them reach storage through the single prefs field. The map
 * centre and zoom are kept apart under raw keys: getLastKnownMapLocation and getLastKnownMapZoom
 * read them and setMapLocationToShow writes them. Field initializers create the preference objects
 * before the constructor assigns prefs. This works only because no preference object touches prefs
 * until its get or set is called.
 */
package use.net.osmand.plus;

import android.content.Context;
import android.content.SharedPreferences;

import use.net.osmand.osm.LatLon;

/**
 * The application settings, kept in the shared preferences file "net.norlalix.settings". Each
 * setting is a preference object whose key is its field name in lower case; a setting never
 * written reads as its default, and setting null removes it.
 */
public class OsmandSettings {
	/**
	 * Changing this name opens a different file, so every setting would read as its default again.
	 */
	private static final String SHARED_PREFERENCES_NAME = "net.norlalix.settings";

	/**
	 * These three keys are used directly, not through preference objects. Latitude and longitude
	 * are stored as the long bit patterns of their doubles, because SharedPreferences has no
	 * double type and a float would lose precision.
	 */
	private static final String LAST_KNOWN_MAP_LAT = "last_known_map_lat";
	private static final String LAST_KNOWN_MAP_LON = "last_known_map_lon";
	private static final String LAST_KNOWN_MAP_ZOOM = "last_known_map_zoom";
	/**
	 * Key under which setExternalStorageDirectory writes the directory.
	 */
	private static final String EXTERNAL_STORAGE_DIR = "external_storage_dir";
	/**
	 * Zoom that getLastKnownMapZoom returns before setMapLocationToShow has ever stored one.
	 */
	private static final int DEFAULT_MAP_ZOOM = 5;

	/**
	 * The type every public setting field exposes, so callers see get and set but never the key or
	 * how the value is stored.
	 */
	public interface OsmandPreference<T> {
		T get();

		/**
		 * Returns whether the value was written.
		 */
		boolean set(T value);
	}

	/**
	 * Holds the key and default of one setting and implements get and set once for every value
	 * type; each subclass only supplies read and write for its platform type. It is an inner class
	 * so it can reach the outer prefs field, which is why preference objects can only be created
	 * inside an OsmandSettings.
	 */
	private abstract class CommonPreference<T> implements OsmandPreference<T> {
		private final String id;
		private final T defaultValue;

		CommonPreference(String id, T defaultValue) {
			this.id = id;
			this.defaultValue = defaultValue;
		}

		/**
		 * Called only by get after contains has found the key, so the key always exists when this
		 * runs.
		 */
		protected abstract T read(SharedPreferences p, String key);

		/**
		 * Called only by set with a non-null value. set removes the key for null before this could
		 * unbox it.
		 */
		protected abstract void write(SharedPreferences.Editor e, String key, T value);

		@Override
		public T get() {
			// The default is returned only when the key is absent, so a stored false, 0 or empty
			// string is returned as it is. A key written earlier with another type makes the
			// platform getter throw ClassCastException.
			return prefs.contains(id) ? read(prefs, id) : defaultValue;
		}

		@Override
		public boolean set(T value) {
			// Each set opens its own editor, so two calls to set are two separate commits, not one
			// atomic change.
			SharedPreferences.Editor e = prefs.edit();
			// Removing the key makes the next get return the default. For example,
			// CENTRALITY_CONNECT_TIMEOUT.set(null) followed by get() gives 30.
			if (value == null) {
				e.remove(id);
			} else {
				write(e, id, value);
			}
			// commit writes synchronously on the calling thread and returns false if the write
			// failed; set passes that result on to its caller.
			return e.commit();
		}
	}

	/**
	 * This class and the three below differ only in the platform getter and putter they call.
	 * Their fallbacks (false, 0, 0f and null) never decide what get returns, because read runs
	 * only for a key that exists.
	 */
	private class BooleanPreference extends CommonPreference<Boolean> {
		BooleanPreference(String id, boolean defaultValue) {
			super(id, defaultValue);
		}

		@Override
		protected Boolean read(SharedPreferences p, String key) {
			return p.getBoolean(key, false);
		}

		@Override
		protected void write(SharedPreferences.Editor e, String key, Boolean value) {
			e.putBoolean(key, value);
		}
	}

	private class IntPreference extends CommonPreference<Integer> {
		IntPreference(String id, int defaultValue) {
			super(id, defaultValue);
		}

		@Override
		protected Integer read(SharedPreferences p, String key) {
			return p.getInt(key, 0);
		}

		@Override
		protected void write(SharedPreferences.Editor e, String key, Integer value) {
			e.putInt(key, value);
		}
	}

	private class FloatPreference extends CommonPreference<Float> {
		FloatPreference(String id, float defaultValue) {
			super(id, defaultValue);
		}

		@Override
		protected Float read(SharedPreferences p, String key) {
			return p.getFloat(key, 0f);
		}

		@Override
		protected void write(SharedPreferences.Editor e, String key, Float value) {
			e.putFloat(key, value);
		}
	}

	/**
	 * A null default, as for CENTRALITY_CREW_NAME, makes get return null until the setting is
	 * written, so callers of such fields must handle null.
	 */
	private class StringPreference extends CommonPreference<String> {
		StringPreference(String id, String defaultValue) {
			super(id, defaultValue);
		}

		@Override
		protected String read(SharedPreferences p, String key) {
			return p.getString(key, null);
		}

		@Override
		protected void write(SharedPreferences.Editor e, String key, String value) {
			e.putString(key, value);
		}
	}

	/**
	 * Shared by every preference object and the map-location methods, and assigned once in the
	 * constructor.
	 */
	private final SharedPreferences prefs;

	public OsmandSettings(Context ctx) {
		// MODE_PRIVATE makes the file readable only by this application.
		prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Renaming a key string here leaves any value saved under the old key unread, so the setting
	 * falls back to its default.
	 */
	public final OsmandPreference<String> ADDITIONAL_SHIFT_DURATIONS = new StringPreference("additional_shift_durations", "");
	public final OsmandPreference<Boolean> ALLOWS_EXECUTION_WORK_ORDER = new BooleanPreference("allows_execution_work_order", false);
	public final OsmandPreference<String> APPLICATION_MODE = new StringPreference("application_mode", "default");
	public final OsmandPreference<Boolean> CENTRALITY_ACTIVATED_LOGCAT = new BooleanPreference("centrality_activated_logcat", false);
	public final OsmandPreference<Boolean> CENTRALITY_AGIL_TASK_PROCESSING = new BooleanPreference("centrality_agil_task_processing", false);
	/**
	 * Some string settings default to null rather than an empty string, and get returns null for
	 * them until they are written.
	 */
	public final OsmandPreference<String> CENTRALITY_ALLOWS_OFFLINE_SEARCHES = new StringPreference("centrality_allows_offline_searches", null);
	public final OsmandPreference<Boolean> CENTRALITY_ALLOW_CANCEL_DT_SYNCHRONIZATION = new BooleanPreference("centrality_allow_cancel_dt_synchronization", false);
	public final OsmandPreference<Boolean> CENTRALITY_ALLOW_SEARCH_IN_CARD_VIEW = new BooleanPreference("centrality_allow_search_in_card_view", false);
	public final OsmandPreference<String> CENTRALITY_ALT_PORT_SERVICE = new StringPreference("centrality_alt_port_service", "");
	public final OsmandPreference<String> CENTRALITY_ALT_URL_SERVICE = new StringPreference("centrality_alt_url_service", "");
	public final OsmandPreference<Boolean> CENTRALITY_AUTHENTICATION_ERROR = new BooleanPreference("centrality_authentication_error", false);
	public final OsmandPreference<Boolean> CENTRALITY_CAN_CONFIGURE = new BooleanPreference("centrality_can_configure", false);
	public final OsmandPreference<Integer> CENTRALITY_CONNECT_TIMEOUT = new IntPreference("centrality_connect_timeout", 30);
	public final OsmandPreference<Boolean> CENTRALITY_CONTINUE_SYNC = new BooleanPreference("centrality_continue_sync", false);
	public final OsmandPreference<String> CENTRALITY_CREW_CONF_FORM_TYPE = new StringPreference("centrality_crew_conf_form_type", "wfm_mobile_crew_configuration");
	public final OsmandPreference<String> CENTRALITY_CREW_NAME = new StringPreference("centrality_crew_name", null);
	public final OsmandPreference<String> CENTRALITY_CREW_VEHICLE_DESCRIPTION = new StringPreference("centrality_crew_vehicle_description", "");
	public final OsmandPreference<String> CENTRALITY_CURRENT_SELECTED_ELEMENT = new StringPreference("centrality_current_selected_element", null);
	public final OsmandPreference<Integer> CENTRALITY_CURSOR_WINDOWS_SIZE = new IntPreference("centrality_cursor_windows_size", 35);
	/**
	 * Host, port and database start as empty strings. SettingsActivity fills them with the trimmed
	 * text of its fields, and it stores empty text too.
	 */
	public final OsmandPreference<String> CENTRALITY_DB_SERVICE = new StringPreference("centrality_db_service", "");
	public final OsmandPreference<Integer> CENTRALITY_DOWNLOAD_FILE_INTERVAL_DEFER = new IntPreference("centrality_download_file_interval_defer", 24);
	public final OsmandPreference<Integer> CENTRALITY_DOWNLOAD_FILE_READ_TIMEOUT = new IntPreference("centrality_download_file_read_timeout", 300);
	public final OsmandPreference<String> CENTRALITY_EMAIL_SOPORTE = new StringPreference("centrality_email_soporte", "");
	public final OsmandPreference<Boolean> CENTRALITY_ENABLE_BIOMETRIC_ACCESS = new BooleanPreference("centrality_enable_biometric_access", false);
	public final OsmandPreference<Boolean> CENTRALITY_ENABLE_STARTED_TASK_DIGEST_IN_CARD_VIEW = new BooleanPreference("centrality_enable_started_task_digest_in_card_view", false);
	public final OsmandPreference<Boolean> CENTRALITY_FORCE_LOGOUT = new BooleanPreference("centrality_force_logout", false);
	public final OsmandPreference<String> CENTRALITY_GOOGLE_PLAY_UPDATE_INVALID_MESSAGE = new StringPreference("centrality_google_play_update_invalid_message", "");
	public final OsmandPreference<String> CENTRALITY_GOOGLE_PLAY_UPDATE_NEW_PACKAGE = new StringPreference("centrality_google_play_update_new_package", "");
	public final OsmandPreference<String> CENTRALITY_GOOGLE_PLAY_UPDATE_OLD_PACKAGE = new StringPreference("centrality_google_play_update_old_package", "");
	/**
	 * One of three boolean settings that read as true before they are written; the other two are
	 * SHOW_CENTRALITY_OBJECTS and SHOW_TASKS.
	 */
	public final OsmandPreference<Boolean> CENTRALITY_GO_TO_MAIN_SCREEN = new BooleanPreference("centrality_go_to_main_screen", true);
	public final OsmandPreference<Boolean> CENTRALITY_GPS_ALWAYS_ENABLE = new BooleanPreference("centrality_gps_always_enable", false);
	public final OsmandPreference<String> CENTRALITY_HOME_HTML = new StringPreference("centrality_home_html", "");
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_ACTIVE = new BooleanPreference("centrality_inbox_filter_by_active", false);
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_ADDRESS = new BooleanPreference("centrality_inbox_filter_by_address", false);
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_ADDRESS_PAIR = new BooleanPreference("centrality_inbox_filter_by_address_pair", false);
	public final OsmandPreference<Integer> CENTRALITY_INBOX_FILTER_BY_ADDRESS_PARITY_ITEM = new IntPreference("centrality_inbox_filter_by_address_parity_item", 0);
	public final OsmandPreference<String> CENTRALITY_INBOX_FILTER_BY_ADDRESS_VALUE = new StringPreference("centrality_inbox_filter_by_address_value", "");
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_COMPLETENESS = new BooleanPreference("centrality_inbox_filter_by_completeness", false);
	public final OsmandPreference<Integer> CENTRALITY_INBOX_FILTER_BY_COMPLETENESS_ITEM = new IntPreference("centrality_inbox_filter_by_completeness_item", 0);
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_SCHEDULED_BEGIN = new BooleanPreference("centrality_inbox_filter_by_scheduled_begin", false);
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_STARTED = new BooleanPreference("centrality_inbox_filter_by_started", false);
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_SUMMARY = new BooleanPreference("centrality_inbox_filter_by_summary", false);
	public final OsmandPreference<String> CENTRALITY_INBOX_FILTER_BY_SUMMARY_VALUE = new StringPreference("centrality_inbox_filter_by_summary_value", "");
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_TASK_ID = new BooleanPreference("centrality_inbox_filter_by_task_id", false);
	public final OsmandPreference<String> CENTRALITY_INBOX_FILTER_BY_TASK_ID_VALUE = new StringPreference("centrality_inbox_filter_by_task_id_value", "");
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY = new BooleanPreference("centrality_inbox_filter_by_task_quantity", false);
	public final OsmandPreference<String> CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY_LAST_TASK_IDS = new StringPreference("centrality_inbox_filter_by_task_quantity_last_task_ids", "");
	public final OsmandPreference<Integer> CENTRALITY_INBOX_FILTER_BY_TASK_QUANTITY_VALUE = new IntPreference("centrality_inbox_filter_by_task_quantity_value", 0);
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_TASK_TYPE = new BooleanPreference("centrality_inbox_filter_by_task_type", false);
	public final OsmandPreference<String> CENTRALITY_INBOX_FILTER_BY_TASK_TYPE_VALUE = new StringPreference("centrality_inbox_filter_by_task_type_value", "");
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_TEXT_TO_SEARCH = new BooleanPreference("centrality_inbox_filter_by_text_to_search", false);
	public final OsmandPreference<String> CENTRALITY_INBOX_FILTER_BY_TEXT_TO_SEARCH_VALUE = new StringPreference("centrality_inbox_filter_by_text_to_search_value", "");
	public final OsmandPreference<Boolean> CENTRALITY_INBOX_FILTER_BY_WORK_ORDER = new BooleanPreference("centrality_inbox_filter_by_work_order", false);
	public final OsmandPreference<String> CENTRALITY_INBOX_FILTER_BY_WORK_ORDER_VALUE = new StringPreference("centrality_inbox_filter_by_work_order_value", "");
	public final OsmandPreference<Integer> CENTRALITY_INBOX_TASKS_ORDER = new IntPreference("centrality_inbox_tasks_order", 0);
	public final OsmandPreference<Integer> CENTRALITY_INTERVAL_GPS_LOC_TIME = new IntPreference("centrality_interval_gps_loc_time", 5);
	public final OsmandPreference<Boolean> CENTRALITY_IN_WORKSHIFT = new BooleanPreference("centrality_in_workshift", false);
	public final OsmandPreference<Integer> CENTRALITY_LOC_TIME = new IntPreference("centrality_loc_time", 60);
	public final OsmandPreference<String> CENTRALITY_MAPS_TO_UPDATE_IN_BACKUP = new StringPreference("centrality_maps_to_update_in_backup", "");
	/**
	 * The only float setting. It is written with putFloat and read with getFloat, so a value
	 * stored under this key as another type would fail to read back.
	 */
	public final OsmandPreference<Float> CENTRALITY_MAX_ACCURACY_GPS = new FloatPreference("centrality_max_accuracy_gps", 50f);
	public final OsmandPreference<Integer> CENTRALITY_MESSAGES_TO_SAVE = new IntPreference("centrality_messages_to_save", 100);
	public final OsmandPreference<String> CENTRALITY_NEED_CHANGE_PASSWORD_MESSAGE = new StringPreference("centrality_need_change_password_message", "");
	public final OsmandPreference<Boolean> CENTRALITY_NEED_TO_RELOAD_MAPS = new BooleanPreference("centrality_need_to_reload_maps", false);
	public final OsmandPreference<String> CENTRALITY_NEXT_ELEMENT_AGIL_TASK_PROCESSING = new StringPreference("centrality_next_element_agil_task_processing", null);
	public final OsmandPreference<String> CENTRALITY_NOTIFICATION_HISTORY_PAGE = new StringPreference("centrality_notification_history_page", "");
	public final OsmandPreference<String> CENTRALITY_OBJECT_DATA_PAGE = new StringPreference("centrality_object_data_page", "");
	public final OsmandPreference<String> CENTRALITY_PAGE_SERVICE = new StringPreference("centrality_page_service", "service");
	public final OsmandPreference<String> CENTRALITY_PASSWORD = new StringPreference("centrality_password", "");
	public final OsmandPreference<String> CENTRALITY_PASSWORD_SAVED = new StringPreference("centrality_password_saved", "");
	public final OsmandPreference<Integer> CENTRALITY_PENDING_ACTIVITY_SERVICE = new IntPreference("centrality_pending_activity_service", 15);
	/**
	 * Kept as a string, which matches the text SettingsActivity stores from its numeric field.
	 */
	public final OsmandPreference<String> CENTRALITY_PORT_SERVICE = new StringPreference("centrality_port_service", "");
	public final OsmandPreference<Boolean> CENTRALITY_PREPARING_TO_CLOSE_APP = new BooleanPreference("centrality_preparing_to_close_app", false);
	public final OsmandPreference<Integer> CENTRALITY_QUANTITY_VIEWPORT_TILES = new IntPreference("centrality_quantity_viewport_tiles", 0);
	public final OsmandPreference<Integer> CENTRALITY_READ_TIMEOUT = new IntPreference("centrality_read_timeout", 60);
	public final OsmandPreference<Integer> CENTRALITY_READ_TIMEOUT_DT = new IntPreference("centrality_read_timeout_dt", 300);
	public final OsmandPreference<String> CENTRALITY_ROUTE_TASK_ADDRESS_FONT_COLOR = new StringPreference("centrality_route_task_address_font_color", "");
	public final OsmandPreference<Integer> CENTRALITY_ROUTE_TASK_ADDRESS_FONT_SIZE = new IntPreference("centrality_route_task_address_font_size", 0);
	public final OsmandPreference<String> CENTRALITY_ROUTE_TASK_TITLE_FONT_COLOR = new StringPreference("centrality_route_task_title_font_color", "");
	public final OsmandPreference<Integer> CENTRALITY_ROUTE_TASK_TITLE_FONT_SIZE = new IntPreference("centrality_route_task_title_font_size", 0);
	public final OsmandPreference<String> CENTRALITY_SEARCH_PAGE = new StringPreference("centrality_search_page", "");
	public final OsmandPreference<Boolean> CENTRALITY_SORTED_METHOD_APPLIED = new BooleanPreference("centrality_sorted_method_applied", false);
	public final OsmandPreference<Boolean> CENTRALITY_STOP_TASK_FORCE_REASON = new BooleanPreference("centrality_stop_task_force_reason", false);
	public final OsmandPreference<Integer> CENTRALITY_SYNCHRONIZING_INTERVAL = new IntPreference("centrality_synchronizing_interval", 30);
	public final OsmandPreference<Boolean> CENTRALITY_SYNC_EMULATED_3G = new BooleanPreference("centrality_sync_emulated_3g", false);
	public final OsmandPreference<Boolean> CENTRALITY_SYNC_ON_SAVE_TASK = new BooleanPreference("centrality_sync_on_save_task", false);
	public final OsmandPreference<String> CENTRALITY_SYNC_PROFILE_HIGH_SPEED_NETWORK = new StringPreference("centrality_sync_profile_high_speed_network", "always");
	public final OsmandPreference<Boolean> CENTRALITY_SYNC_SERVICE = new BooleanPreference("centrality_sync_service", false);
	public final OsmandPreference<Boolean> CENTRALITY_SYNC_TABLES_ON_LOGIN = new BooleanPreference("centrality_sync_tables_on_login", false);
	public final OsmandPreference<Integer> CENTRALITY_SYNC_TIME = new IntPreference("centrality_sync_time", 60);
	public final OsmandPreference<Boolean> CENTRALITY_TASK_ACCEPTED_WITH_RESTRICTION = new BooleanPreference("centrality_task_accepted_with_restriction", false);
	public final OsmandPreference<Integer> CENTRALITY_TASK_GRID_ORDER_SELECTION = new IntPreference("centrality_task_grid_order_selection", 0);
	public final OsmandPreference<String> CENTRALITY_TASK_TAGS_SELECTED = new StringPreference("centrality_task_tags_selected", "");
	public final OsmandPreference<Boolean> CENTRALITY_TASK_TAG_FILTER_ACTIVE = new BooleanPreference("centrality_task_tag_filter_active", false);
	public final OsmandPreference<String> CENTRALITY_TERMINAL_DISPLAY_NAME = new StringPreference("centrality_terminal_display_name", "");
	public final OsmandPreference<String> CENTRALITY_TOKEN_TABLE_DEF = new StringPreference("centrality_token_table_def", "");
	public final OsmandPreference<String> CENTRALITY_UNCONFIRMED_NEW_PASSWORD = new StringPreference("centrality_unconfirmed_new_password", "");
	public final OsmandPreference<String> CENTRALITY_URL_SERVICE = new StringPreference("centrality_url_service", "");
	public final OsmandPreference<String> CENTRALITY_USER_NAME = new StringPreference("centrality_user_name", "");
	public final OsmandPreference<Boolean> CENTRALITY_USE_RESTART_LOGIN = new BooleanPreference("centrality_use_restart_login", false);
	public final OsmandPreference<String> CENTRALITY_USE_RESTART_LOGIN_SAVE_PASSWORD = new StringPreference("centrality_use_restart_login_save_password", "");
	public final OsmandPreference<Integer> CENTRALITY_WFM_VERSION = new IntPreference("centrality_wfm_version", 5);
	public final OsmandPreference<Boolean> FOLLOW_THE_ROUTE = new BooleanPreference("follow_the_route", false);
	public final OsmandPreference<Boolean> IGNORE_WORK_ORDER_IN_FILTER = new BooleanPreference("ignore_work_order_in_filter", false);
	public final OsmandPreference<Boolean> IN_WORK_ORDER_MODE = new BooleanPreference("in_work_order_mode", false);
	public final OsmandPreference<String> LAST_UPDATE_NOTIFICATION_SHOWED = new StringPreference("last_update_notification_showed", "");
	public final OsmandPreference<Integer> MAX_TIME_WITHOUT_SYNC_TABLES = new IntPreference("max_time_without_sync_tables", 0);
	public final OsmandPreference<Boolean> NATIVE_RENDERING_FAILED = new BooleanPreference("native_rendering_failed", false);
	public final OsmandPreference<Integer> PACKAGE_TO_SEND_SIZE_LIMIT = new IntPreference("package_to_send_size_limit", 20);
	public final OsmandPreference<String> PAUSED_SHIFT_REASONS = new StringPreference("paused_shift_reasons", "");
	public final OsmandPreference<String> PREV_APPLICATION_MODE = new StringPreference("prev_application_mode", "default");
	public final OsmandPreference<Integer> PREV_TIME_ALLOWED_SHOW_TASKS = new IntPreference("prev_time_allowed_show_tasks", 0);
	public final OsmandPreference<Boolean> SAFE_MODE = new BooleanPreference("safe_mode", false);
	public final OsmandPreference<String> SHIFT_START_MODE = new StringPreference("shift_start_mode", "");
	/**
	 * Reads as "stopped" until it is written, and set(null) returns it to that value.
	 */
	public final OsmandPreference<String> SHIFT_STATUS = new StringPreference("shift_status", "stopped");
	/**
	 * Both layer switches default to true, so MapActivityLayers.updateLayers shows the tasks and
	 * object layers until a caller sets them to false.
	 */
	public final OsmandPreference<Boolean> SHOW_CENTRALITY_OBJECTS = new BooleanPreference("show_centrality_objects", true);
	public final OsmandPreference<Boolean> SHOW_TASKS = new BooleanPreference("show_tasks", true);
	public final OsmandPreference<String> STOPPED_SHIFT_REASONS = new StringPreference("stopped_shift_reasons", "");
	public final OsmandPreference<Integer> TASKS_CACHE_CLEAN_TIME = new IntPreference("tasks_cache_clean_time", 30);
	public final OsmandPreference<Integer> VECTORIAL_MAP_MAX_ZOOM = new IntPreference("vectorial_map_max_zoom", 17);
	/**
	 * These three string settings also default to null.
	 */
	public final OsmandPreference<String> VOICE_PROVIDER = new StringPreference("voice_provider", null);
	public final OsmandPreference<String> WORK_ORDER_EXECUTION = new StringPreference("work_order_execution", null);
	public final OsmandPreference<String> WORK_ORDER_EXECUTION_FULL_NAME = new StringPreference("work_order_execution_full_name", null);

	/**
	 * The centre the map was last left at or asked to show, or null if there is none yet.
	 */
	public LatLon getLastKnownMapLocation() {
		// Both coordinates must be present. If either is missing, the method reports no location
		// and MapActivity keeps its current centre.
		if (!prefs.contains(LAST_KNOWN_MAP_LAT) || !prefs.contains(LAST_KNOWN_MAP_LON)) {
			return null;
		}
		// Turning the stored bits back into doubles restores exactly the values written, so
		// 40.4168 saved by setMapLocationToShow reads back as 40.4168. The 0 fallbacks are never
		// reached, because both keys were checked above.
		return new LatLon(Double.longBitsToDouble(prefs.getLong(LAST_KNOWN_MAP_LAT, 0)),
				Double.longBitsToDouble(prefs.getLong(LAST_KNOWN_MAP_LON, 0)));
	}

	public int getLastKnownMapZoom() {
		// Falls back to DEFAULT_MAP_ZOOM, so a map never saved opens at zoom 5.
		return prefs.getInt(LAST_KNOWN_MAP_ZOOM, DEFAULT_MAP_ZOOM);
	}

	/**
	 * Makes the map open centred on this point at this zoom.
	 */
	public void setMapLocationToShow(double latitude, double longitude, int zoom) {
		// Writes latitude, longitude and zoom in one commit, so readers see all three change
		// together. MapActivity calls this from onPause and reads the values back in onResume.
		prefs.edit()
				.putLong(LAST_KNOWN_MAP_LAT, Double.doubleToLongBits(latitude))
				.putLong(LAST_KNOWN_MAP_LON, Double.doubleToLongBits(longitude))
				.putInt(LAST_KNOWN_MAP_ZOOM, zoom)
				.commit();
	}

	/**
	 * Same as setMapLocationToShow(latitude, longitude, zoom); the history text, the point name
	 * and the object to show are not kept, since the map screen shows no label for the point.
	 */
	public void setMapLocationToShow(double latitude, double longitude, int zoom, String historyDescription,
			String pointName, Object toShow) {
		setMapLocationToShow(latitude, longitude, zoom);
	}

	/**
	 * The directory holding the offline map files.
	 */
	public void setExternalStorageDirectory(String directory) {
		// Commits at once on the calling thread. Passing null removes the key, as
		// SharedPreferences.Editor.putString does for null.
		prefs.edit().putString(EXTERNAL_STORAGE_DIR, directory).commit();
	}
}
