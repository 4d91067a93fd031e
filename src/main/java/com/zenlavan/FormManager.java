/*
 * Reads and writes form definitions and filled-in forms kept in two SQLite databases: the main
 * one, with definitions, saved forms, remote_form rows and small pictures, and a temp one where
 * forms are edited as rows tagged with edit_try_count. copyFormToTempDB copies a saved form tree
 * into temp at try 1, copyTempFormToTempDB opens the next try, deleteDataFromLastCanceledTry drops
 * the newest try, and persistTempFormToRealDB writes the newest try back. Sub-forms hang off
 * "form" fields whose value lists child form ids, and most tree operations recurse through them.
 * New form ids are taken above the highest id of both databases, so an id keeps its meaning when a
 * form moves between them.
 */
package com.zenlavan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zenlavan.actionExpressions.ActionExpression;
import com.zenlavan.db.table.CrewMemberManager;
import com.zenlavan.db.table.UserActivityLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.norlalix.plus.OsmandApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.plus.OsmandSettings;

public class FormManager {

	/**
	 * Main database: form_def, form_def_field, form_validation and the field-to-definition
	 * relation, plus saved form and form_data rows, remote_form, task, terminal and
	 * form_data_small_picture. It stays null if getInstance threw in the constructor.
	 */
	private GNATDbHelper gnatHelper;
	/**
	 * Temp database: form, form_data and form_data_small_picture rows for forms being edited, with
	 * form and data rows tagged by edit_try_count. Field definitions are never read from here, so
	 * methods that need them also open the main database. It stays null if getInstance threw.
	 */
	private GNATTempDbHelper dbTempHelper;
	private final Context context;

	public static final String ACTION_RETURN_TO_SENDER = "return_to_sender";
	public static final String ACTION_TO_NOTHING = "to_nothing";

	/**
	 * Both helpers are obtained through getInstance. A failing getInstance only prints its stack
	 * trace, so the object is still built, and the first method that uses the absent helper throws
	 * a NullPointerException.
	 */
	public FormManager(Context context) {
		this.context = context;
		try {
			gnatHelper = GNATDbHelper.getInstance();
		} catch (GNATDbHelper.GNATDbHelperException e) {
			e.printStackTrace();
		}
		try {
			dbTempHelper = GNATTempDbHelper.getInstance();
		} catch (GNATTempDbHelper.GNATTempDbHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one form_def row in its own transaction and wraps the new row id in a FormCreation,
	 * through which fields and validations are then attached. db.insert returns -1 when the row
	 * cannot be written, and with that -1 every FormCreation add method does nothing and returns
	 * -1.
	 */
	public FormCreation createFormDef(
			String name,
			String displayName,
			String initExpression,
			String saveExpression,
			String actionExpression,
			String attributeOrderForGrid
	) {

		long formDefId = -1;

		SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "createFormDef");

		try {
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("display_name", displayName);
			values.put("init_expression", initExpression);
			values.put("save_expression", saveExpression);
			values.put("action_expression", actionExpression);
			values.put("attribute_order_for_grid", attributeOrderForGrid);
			formDefId = db.insert("form_def", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return new FormCreation(formDefId);
	}

	/**
	 * Looks up the definition id by name, then deletes the form rows that use it. A name with no
	 * definition leaves defId at -1, and the guard below skips the delete. Only rows of the form
	 * table are deleted here.
	 */
	public void dropForm(String name) {
		long defId = -1;
		SQLiteDatabase db = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "dropForm");
		try {
			String sql = "SELECT id FROM form_def WHERE name = ? LIMIT 1";
			Cursor cursor = db.rawQuery(sql, new String[]{name});
			if (cursor.moveToFirst())
				defId = cursor.getLong(0);
			cursor.close();

			if (defId > 0) {
				db.delete("form", "form_def_id = ?", new String[]{"" + defId});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	public FormAlteration alterForm(String name) {
		return new FormAlteration();
	}

	/**
	 * The FormInstance constructor runs the definition, validation and field queries right away.
	 * An unknown name leaves its id at 0, which is why insertRemoteForm and
	 * insertRemoteFormInTempDB test getId() > 0 before using the instance.
	 */
	public FormInstance getFormInstance(String name) {
		return new FormInstance(name);
	}

	/**
	 * Resolves a saved form id in the main database to its definition name with one nested query,
	 * then builds the FormInstance from that name. Returns null when no form has this id, or when
	 * the query throws; the error is logged remotely and the transaction ends without being marked
	 * successful.
	 */
	public FormInstance getFormInstance(long formId) {

		FormInstance formInstance = null;
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getFormInstance");

		try {
			String sql = "SELECT td.name "
					+ "FROM form_def td "
					+ "WHERE td.id = "
					+ "(SELECT tr.form_def_id "
					+ "FROM form tr "
					+ "WHERE tr.id = ?)";
			try {
				Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(formId)});

				if (cursor.moveToFirst())
					formInstance = new FormInstance(cursor.getString(0));
				cursor.close();

				db.setTransactionSuccessful();
			} catch (Exception e) {
				RemoteLog.error(context, e);
			}
		} finally {
			db.endTransaction();
		}
		db.releaseReference();


		return formInstance;
	}

	/**
	 * Same lookup for a form being edited: form_def_id comes from the temp form row and the name
	 * from form_def in the main database, since definitions are only kept there. Every try of a
	 * temp form has the same definition, so edit_try_count is not filtered. Returns null when
	 * either row is absent.
	 */
	public FormInstance getFormInstanceFromTempForm(long tempFormId) {

		FormInstance formInstance = null;
		SQLiteDatabase dbTempHelperDB = dbTempHelper.getReadableDatabase();
		SQLiteDatabase gnatHelperDB = gnatHelper.getReadableDatabase();
		dbTempHelperDB = GNATTempDbHelper.beginTransaction(dbTempHelperDB, "getFormInstanceFromTempForm");
		gnatHelperDB = GNATDbHelper.beginTransaction(gnatHelperDB, "getFormInstanceFromTempForm");
		try {
			String sql = "SELECT form_def_id "
					+ "FROM form "
					+ "WHERE id = ?";

			try {
				Cursor cursor = dbTempHelperDB.rawQuery(sql, new String[]{String.valueOf(tempFormId)});

				if (cursor.moveToFirst()) {
					sql = "SELECT name "
							+ "FROM form_def "
							+ "WHERE id = ?";

					Cursor cursor2 = gnatHelperDB.rawQuery(sql, new String[]{cursor.getString(0)});

					if (cursor2.moveToFirst())
						formInstance = new FormInstance(cursor2.getString(0));

					cursor2.close();
				}
				cursor.close();
				dbTempHelperDB.setTransactionSuccessful();
				gnatHelperDB.setTransactionSuccessful();
			} catch (Exception e) {
				RemoteLog.error(context, e);
			}
		} finally {
			gnatHelperDB.endTransaction();
			dbTempHelperDB.endTransaction();
		}
		dbTempHelperDB.releaseReference();
		gnatHelperDB.releaseReference();


		return formInstance;
	}

	/**
	 * Returns the name of the definition that a "form"-type field points to, through
	 * form_def_field_form_def_relation. Gives "" when the field has no relation row or the query
	 * fails, in which case the error is logged remotely.
	 */
	public String getChildFormName(long formDefFieldId) {

		String formName = "";

		SQLiteDatabase db = gnatHelper.getReadableDatabase();

		db = GNATDbHelper.beginTransaction(db, "getChildFormName");

		try {
			String sql = "SELECT fd.name "
					+ " FROM form_def fd INNER JOIN form_def_field_form_def_relation fdffdr "
					+ " ON fd.id = fdffdr.form_def_id "
					+ " WHERE fdffdr.form_def_field_id = ?";

			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(formDefFieldId)});

			if (cursor.moveToFirst()) {
				formName = cursor.getString(0);
			}
			cursor.close();

			db.setTransactionSuccessful();

		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return formName;

	}

	/**
	 * Decides whether any field of the definition, or of any definition reached through its "form"
	 * fields, captures coordinates. A field counts when its type is coordinates or
	 * coordinates_automatic, or when its additional_info contains the text "coordinates" anywhere.
	 * Exceptions are printed and leave the current value of needs.
	 */
	private boolean formDefNeedsCoordinates(long formDefId) {
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "formDefNeedsCoordinates");
		boolean needs = false;
		try {
			Cursor cursor = db.rawQuery("SELECT EXISTS ("
					+ "SELECT 1 FROM form_def_field "
					+ "WHERE form_def_id = ? AND (additional_info like '%' || ? || '%' OR field_type IN (?,?))"
					+ ")", new String[]{String.valueOf(formDefId), "coordinates",
					"coordinates", "coordinates_automatic"});
			// SELECT EXISTS always returns exactly one row holding 0 or 1, so the value alone
			// decides.
			if (cursor.moveToFirst() && cursor.getInt(0) == 1)
				needs = true;
			if (!needs) {
				// Sub-forms are checked recursively.
				Cursor cursor2 = db.rawQuery("SELECT form_def_id "
						+ "FROM form_def_field_form_def_relation "
						+ "WHERE form_def_field_id IN ("
						+ " SELECT id FROM form_def_field WHERE form_def_id = ? AND field_type = ?"
						+ ")", new String[]{String.valueOf(formDefId), "form"});
				// needs is overwritten on every pass, and the loop condition stops at the first
				// true, which keeps a later false from replacing it. Example: children 8, 9 and 10
				// where only 9 needs coordinates: 8 gives false, 9 gives true, the loop exits and
				// 10 is never checked.
				if (cursor2.moveToFirst()) {
					do {
						needs = formDefNeedsCoordinates(cursor2.getLong(0));
					} while (cursor2.moveToNext() && !needs);
				}
				cursor2.close();
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.releaseReference();
		}
		return needs;
	}

	/**
	 * Accepts both saved and temp ids: the main database is tried first, then the temp one. When
	 * neither knows the id, formInstance is null, getId() throws, and the catch turns that into
	 * false, so an unknown form does not report needing coordinates.
	 */
	public boolean needsCoordinates(long formId) {
		long formDefId;
		FormInstance formInstance = getFormInstance(formId);
		if (formInstance == null)
			formInstance = getFormInstanceFromTempForm(formId);
		try {
			formDefId = formInstance.getId();
			return formDefNeedsCoordinates(formDefId);
		} catch (NullPointerException e) {
			Log.e("GNAT Mobile", "needsCoordinates: " + e.getMessage());
			return false;
		}
	}

	public FormRecord getFormRecord(long formId) {
		return getFormRecord(formId, false);
	}

	/**
	 * Loads a saved form as a FormRecord: the form row supplies owner and validation flag, then
	 * each form_data row of the form becomes a FormData keyed by its field name. Returns null when
	 * the form row is absent. alreadyShowed only adds a log line reporting whether the result was
	 * null.
	 */
	public FormRecord getFormRecord(long formId, boolean alreadyShowed) {
		FormRecord formRecord = null;
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getRecord");
		try {
			Cursor cursor = db.rawQuery(
					"SELECT owner_form_id, has_been_validated FROM form WHERE id = ?",
					new String[]{String.valueOf(formId)});
			if (cursor.moveToFirst()) {
				String ownerId = cursor.getString(0);
				boolean hasBeenValidated = cursor.getInt(1) == 1;

				Cursor cursor2 = db.rawQuery(
						"SELECT fd.rowid, fd.value, fd.last_update, fd.regex_validator, fd.hint, fd.form_def_field_id " +
								"FROM form_data fd " +
								"WHERE fd.form_id = ?",
						new String[]{String.valueOf(formId)});
				cursor2 = OsmandApplication.CursorWindowFixer.fixApiLevel28((SQLiteCursor) cursor2);
				// The map keeps the cursor's order, and the query has no ORDER BY. If two data
				// rows resolve to the same field name, the later one replaces the earlier.
				LinkedHashMap<String, FormData> columns = new LinkedHashMap<>();
				if (cursor2.moveToFirst())
					do {
						try {
							// Each data row triggers a separate getFieldById query against
							// form_def_field. An IllegalStateException while building one FormData
							// is printed and only that field is left out of the map; the rest of
							// the record still loads.
							FormField ff = getFieldById(cursor2.getLong(5));
							FormData fd = new FormData(
									cursor2.getLong(0),
									cursor2.isNull(1) ? null : cursor2.getString(1),
									GNATUtils.stringDateTimeToCalendar(cursor2.getString(2)),
									cursor2.getString(3),
									cursor2.getString(4),
									ff);
							columns.put(ff.getFieldName(), fd);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					} while (cursor2.moveToNext());
				cursor2.close();

				// A NULL owner_form_id gives a null owner; otherwise the stored text is parsed to
				// a long.
				formRecord = new FormRecord(formId,
						ownerId != null ? Long.parseLong(ownerId) : null,
						hasBeenValidated, columns);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		if (alreadyShowed) Log.i("GNAT Mobile", "Se reintento y se devuelve record == null: "
				+ String.valueOf(formRecord == null));
		return formRecord;
	}

	/**
	 * Reads one form_def_field row into a FormField, or returns null if the id is absent. Columns
	 * are fetched by name, so the order of the SELECT list does not matter, but every name passed
	 * to getColumnIndex must be in it. The four flag columns are true only when stored as 1.
	 */
	public FormField getFieldById(long id) {

		FormField formField = null;
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getFieldById");

		try {
			String sql = "SELECT id, field_name, field_type, display_name, attribute_spec, default_expression, regex_validator, hint, sync_profile, quality, capture_methods, additional_info, barcode_types, accuracy, timeout, clear_on_focus, cardinality, primary_key, add_allowed, remove_allowed, map_selection_allowed, action_expression " +
					" FROM form_def_field " +
					"WHERE id = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{id + ""});

			if (cursor.moveToFirst()) {
				formField = new FormField(
						cursor.getLong(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("field_name")),
						cursor.getString(cursor.getColumnIndex("field_type")),
						cursor.getString(cursor.getColumnIndex("display_name")),
						cursor.getString(cursor.getColumnIndex("attribute_spec")),
						cursor.getString(cursor.getColumnIndex("default_expression")),
						cursor.getString(cursor.getColumnIndex("regex_validator")),
						cursor.getString(cursor.getColumnIndex("hint")),
						cursor.getString(cursor.getColumnIndex("sync_profile")),
						cursor.getString(cursor.getColumnIndex("quality")),
						cursor.getString(cursor.getColumnIndex("capture_methods")),
						cursor.getString(cursor.getColumnIndex("additional_info")),
						cursor.getString(cursor.getColumnIndex("barcode_types")),
						cursor.getString(cursor.getColumnIndex("accuracy")),
						cursor.getString(cursor.getColumnIndex("timeout")),
						cursor.getInt(cursor.getColumnIndex("clear_on_focus")) == 1,
						cursor.getString(cursor.getColumnIndex("cardinality")),
						cursor.getString(cursor.getColumnIndex("primary_key")),
						cursor.getInt(cursor.getColumnIndex("add_allowed")) == 1,
						cursor.getInt(cursor.getColumnIndex("remove_allowed")) == 1,
						cursor.getInt(cursor.getColumnIndex("map_selection_allowed")) == 1,
						cursor.getString(cursor.getColumnIndex("action_expression"))
				);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return formField;
	}

	/**
	 * Returns the sub-definition name for a "form" field by joining the definition, the relation
	 * and the field row itself, so all three must exist; otherwise "". Unlike getChildFormName
	 * there is no catch, so a query error reaches the caller after the transaction ends
	 * unsuccessfully.
	 */
	public String getSubFormNameFromFormDefFieldId(long formDefFieldId) {

		String subFormName = "";

		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getSubFormNameFromFormDefFieldId");

		try {
			String sql = "SELECT fd.name " +
					" FROM form_def fd, form_def_field_form_def_relation rel, form_def_field fdf " +
					" WHERE fd.id = rel.form_def_id " +
					" AND rel.form_def_field_id = fdf.id " +
					" AND fdf.id = ?";

			Cursor cursor = db.rawQuery(sql, new String[]{formDefFieldId + ""});

			if (cursor.moveToFirst())
				subFormName = cursor.getString(0);
			cursor.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return subFormName;
	}

	/**
	 * True when at least one definition has this name; only the first row is read, so duplicate
	 * names give the same answer.
	 */
	public boolean existsFormDefinition(String name) {

		boolean exists = false;

		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "existsFormDefinition");

		try {
			Cursor cursor = db.rawQuery("SELECT 1 FROM form_def WHERE name = ?", new String[]{name});
			if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
				exists = true;
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return exists;
	}

	/**
	 * Sets can_be_remote_form on each definition with this name. ContentValues binds the boolean
	 * as the integer 1, which is what the can_be_remote_form = 1 test in getTypesOfRemoteForm
	 * matches. An unknown name updates zero rows without any error.
	 */
	public void setFormDefinitionToEnableRemoteForm(String name) {

		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "setFormDefinitionToEnableRemoteForm");

		try {
			ContentValues values = new ContentValues();
			values.put("can_be_remote_form", true);

			db.update("form_def", values, "name = ?", new String[]{name});

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.releaseReference();
		}

	}

	/**
	 * The null where clause updates every definition, so getTypesOfRemoteForm lists nothing until
	 * definitions are flagged again by name.
	 */
	public void setAllFormDefinitionToDisableRemoteForm() {

		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "setAllFormDefinitionToDisableRemoteForm");

		try {

			ContentValues values = new ContentValues();
			values.put("can_be_remote_form", false);

			db.update("form_def", values, null, null);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.releaseReference();
		}

	}

	/**
	 * Lists definitions flagged as remote forms, ordered by display name, as (name, display name)
	 * pairs. The definition named by the CENTRALITY_CREW_CONF_FORM_TYPE setting is left out when
	 * that setting is non-empty.
	 */
	public List<RemoteDocumentType> getTypesOfRemoteForm() {

		OsmandApplication app = (OsmandApplication) context.getApplicationContext();
		OsmandSettings settings = app.getSettings();

		List<RemoteDocumentType> remoteDocumentTypes = new ArrayList<>();

		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getTypesOfRemoteForm");

		try {
			String crewConfFormType = settings.CENTRALITY_CREW_CONF_FORM_TYPE.get();
			boolean excludeCrewConfFormType = crewConfFormType != null && !crewConfFormType.equals("");
			String sql = "SELECT name, display_name FROM form_def " +
					"WHERE can_be_remote_form = 1 " +
					(excludeCrewConfFormType ? " AND name <> ? " : "") +
					"ORDER BY display_name";

			// Arguments are passed only when the "name <> ?" clause was added, so the number of
			// placeholders and arguments always match; an empty or null setting gives a query with
			// no placeholders and null arguments.
			Cursor cursor = db.rawQuery(sql, excludeCrewConfFormType ? new String[]{crewConfFormType} : null);

			if (cursor.moveToFirst()) {
				do {
					remoteDocumentTypes.add(new RemoteDocumentType(cursor.getString(0),
							cursor.getString(1)));
				} while (cursor.moveToNext());
			}
			cursor.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.releaseReference();
		}

		return remoteDocumentTypes;
	}

	/**
	 * Creates a saved form for a remote document in three steps: a form row with a fresh id, a
	 * remote_form row pointing at it with the form's status, then one form_data row per field of
	 * the definition. The remote_form id is stored in form and returned. If the name has no
	 * definition or the form row cannot be inserted, nothing else is written and the RemoteForm's
	 * current id is returned.
	 */
	public long insertRemoteForm(String formName, RemoteForm form, LinkedHashMap<String, FormData> data) {

		FormInstance formInstance = getFormInstance(formName);

		if (formInstance.getId() > 0) {

			// insertForm() chooses the id through getNewFormId and returns db.insert's result,
			// which is that id or -1; the > 0 test skips both -1 and 0.
			long formId = formInstance.insertForm();

			if (formId > 0) {

				long remoteFormId = 0;
				SQLiteDatabase db = gnatHelper.getWritableDatabase();
				db = GNATDbHelper.beginTransaction(db, "insertRemoteForm");
				try {
					ContentValues rfValues = new ContentValues();
					rfValues.put("form_id", formId);
					rfValues.put("status", form.getStatus());
					remoteFormId = db.insert("remote_form", null, rfValues);
					// setId runs before the -1 check, so when the remote_form insert fails the
					// RemoteForm holds -1 and the method returns -1.
					form.setId(remoteFormId);
					if (remoteFormId != -1) {
						// This overload tolerates fields absent from data: such a field gets a row
						// whose value, last_update, regex_validator and hint are all NULL, so each
						// field of the definition still gets one data row.
						formInstance.insertForm(formId, data);
						String formType = formInstance.getDisplayName();
						long formRecordId = form.getId();
						// The activity log line reads "DisplayName(remoteFormId): status", e.g.
						// "Survey(42): completed" for remote_form id 42.
						String status = form.getStatus();
						((OsmandApplication) context.getApplicationContext()).getUserActivityLogManager()
								.insert(new UserActivityLog(null, Calendar.getInstance(), formType + "(" + formRecordId + "): " + status));
					}

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.releaseReference();
			}

		}

		return form.getId();
	}

	/**
	 * Same flow as insertRemoteForm, but the form row and its data go to the temp database at edit
	 * try 1, while the remote_form row still goes to the main database and points at the temp id.
	 * getNewFormId takes ids above both databases, so that id names only this form. Exceptions
	 * inside the transaction are printed and the remote_form insert is not committed.
	 */
	public long insertRemoteFormInTempDB(String formName, RemoteForm form, LinkedHashMap<String, FormData> data) {

		FormInstance formInstance = getFormInstance(formName);

		if (formInstance.getId() > 0) {

			long tempFormId = formInstance.insertTempForm();

			if (tempFormId > 0) {

				long remoteFormId = 0;
				SQLiteDatabase db = gnatHelper.getWritableDatabase();
				db = GNATDbHelper.beginTransaction(db, "insertRemoteFormInTempDB");
				try {
					ContentValues rfValues = new ContentValues();
					rfValues.put("form_id", tempFormId);
					rfValues.put("status", form.getStatus());
					remoteFormId = db.insert("remote_form", null, rfValues);
					form.setId(remoteFormId);
					if (remoteFormId != -1) {
						// insertTempForm(id, data) reads the form's highest edit_try_count, which
						// insertTempForm() has just set to 1, and tags every new data row with it.
						formInstance.insertTempForm(tempFormId, data);

						String formType = formInstance.getDisplayName();
						long formRecordId = form.getId();
						String status = form.getStatus();
						((OsmandApplication) context.getApplicationContext()).getUserActivityLogManager()
								.insert(new UserActivityLog(null, Calendar.getInstance(), formType + "(" + formRecordId + "): " + status));
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
				db.releaseReference();
			}

		}

		return form.getId();
	}

	/**
	 * A form is treated as principal when a row in a top-level table refers to it: the task table
	 * for the names "task" and "remote_task", remote_form for any other name. An id with no such
	 * row, or any query error, answers false.
	 */
	public boolean isPrincipalForm(long formId, String formName) {

		boolean es_form_principal = false;
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "isPrincipalForm");
		try {
			String sql;
			if (formName.equals("task") || formName.equals("remote_task")) {
				sql = "SELECT 1 FROM task WHERE form_id = ?";
			} else {
				sql = "SELECT 1 FROM remote_form WHERE form_id = ?";
			}
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(formId)});
			if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
				es_form_principal = true;
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return es_form_principal;

	}

	/**
	 * Maps a remote_form id to the form id it points at; 0 when there is no such row or the query
	 * fails.
	 */
	private long getFormIdFromRemoteFormId(long remoteFormId) {

		long formId = 0;

		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getRecordId");

		try {
			String sql = "SELECT form_id FROM remote_form WHERE id = ?";

			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(remoteFormId)});

			if (cursor.moveToFirst())
				formId = cursor.getLong(0);
			cursor.close();

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return formId;
	}

	/**
	 * Two-step lookup: remote_form id to form id, then getRemoteFormByFormId. An unknown remote id
	 * becomes form id 0 before the second step.
	 */
	public RemoteForm getRemoteFormById(long remoteFormId, boolean fromTempDB) throws ParseException {
		long formId = getFormIdFromRemoteFormId(remoteFormId);
		return getRemoteFormByFormId(formId, fromTempDB);
	}

	/**
	 * The record comes from the temp database at its newest try or from the main one, as
	 * fromTempDB says, while the remote_form row is always read from the main database. If no
	 * remote_form row refers to formId, a bare RemoteForm is returned with no record attached.
	 */
	public RemoteForm getRemoteFormByFormId(long formId, boolean fromTempDB) throws ParseException {
		Log.i("GNAT Mobile", "getRemoteFormByFormId --> formId: " + formId);
		FormRecord record;
		if (fromTempDB)
			record = getTempFormRecord(formId);
		else
			record = getFormRecord(formId);
		RemoteForm form = new RemoteForm();
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getRemoteFormByRecordId");
		try {
			Cursor cursor = db.rawQuery("SELECT id, status FROM remote_form WHERE form_id = ?",
					new String[]{String.valueOf(formId)});
			if (cursor.moveToFirst()) {
				form.setId(cursor.getLong(cursor.getColumnIndex("id")));
				form.setFormRecord(record);
				form.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			}
			cursor.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return form;

	}

	/**
	 * Sets the status of one remote_form row; a move to "completed" also stores the currently
	 * selected crew members in the users column, which getJSONArrayRemoteForms later sends. When a
	 * row changed, the display name is looked up through the main or temp database, as fromTempDB
	 * says, and written to the user activity log as "DisplayName(remoteFormId): status".
	 */
	public boolean updateStatusRemoteFormById(long remoteFormId, String status, boolean fromTempDB) {

		boolean result = false;

		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "updateStatusRemoteFormById");

		try {
			ContentValues values = new ContentValues();
			values.put("status", status);
			if (status.equals("completed")) {
				CrewMemberManager crewMemberManager;
				crewMemberManager = new CrewMemberManager(context);
				values.put("users", crewMemberManager.getSelectedCrewMembers());
			}

			result = db.update("remote_form", values, "id = ?", new String[]{remoteFormId + ""}) > 0;

			if (result) {
				try {
					RemoteForm form = getRemoteFormById(remoteFormId, fromTempDB);
					FormInstance instance;
					if (fromTempDB)
						instance = getFormInstanceFromTempForm(form.getFormRecord().getId());
					else
						instance = getFormInstance(form.getFormRecord().getId());

					String formType = instance.getDisplayName();
					((OsmandApplication) context.getApplicationContext()).getUserActivityLogManager()
							.insert(new UserActivityLog(null, Calendar.getInstance(), formType + "(" + remoteFormId + "): " + status));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return result;
	}

	/**
	 * True when the form, or any sub-form reached through its "form" fields, has a data row for a
	 * field whose sync_profile is "high-speed-network". Only data rows are checked, so such a
	 * field with no form_data row for this form does not count.
	 */
	public boolean needHighSpeedNetworkToSyncForm(long formId) {

		boolean need = false;

		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "needHighSpeedNetworkToSyncForm");

		try {
			String sql = "SELECT 1 " +
					" FROM form_def_field fdeff INNER JOIN form_data fd " +
					"ON fd.form_def_field_id = fdeff.id " +
					"WHERE " +
					" fdeff.sync_profile = ? AND " +
					" fd.form_id = ? " +
					" LIMIT 1";

			Cursor cursor = db.rawQuery(sql, new String[]{"high-speed-network", formId + ""});

			// Children are examined only when the form itself has no such field. need is never
			// reset to false afterwards, though every child is still visited.
			if (cursor.moveToFirst()) {
				need = true;
			} else {
				// Se revisan los formularios hijos.
				sql = "SELECT fdata.value, fdf.field_type, fdf.cardinality " +
						" FROM form_data fdata INNER JOIN form_def_field fdf " +
						"ON fdf.id = fdata.form_def_field_id " +
						"WHERE " +
						" fdata.form_id = ? AND " +
						" fdf.field_type = ?";

				Cursor cursor2 = db.rawQuery(sql, new String[]{formId + "", "form"});
				if (cursor2.moveToFirst()) {
					do {
						String childFormId = cursor2.getString(0);
						String cardinality = cursor2.getString(2);
						if (childFormId != null && childFormId.length() > 0) {
							// Cardinality "1" stores a single child id; any other cardinality
							// stores a comma-separated list, e.g. "12,15" checks forms 12 and 15.
							// A non-numeric id makes Long.parseLong throw out of the method before
							// the transaction is marked successful.
							if (cardinality.equals("1")) {
								if (needHighSpeedNetworkToSyncForm(Long.parseLong(childFormId)))
									need = true;
							} else {
								List<String> items = Arrays.asList(childFormId.split(","));
								for (String childFormIdItem : items) {
									if (needHighSpeedNetworkToSyncForm(Long.parseLong(childFormIdItem)))
										need = true;
								}
							}
						}
					} while (cursor2.moveToNext());
				}
				cursor2.close();
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();


		return need;

	}

	/**
	 * Serializes one saved form into a JSONObject keyed by field name, recursing into sub-forms.
	 * The id "0" yields JSONObject.NULL without touching the database. Separator and button
	 * fields, by attribute_spec, are left out. Values stay strings except coordinates, which are
	 * parsed as JSON, and sub-forms, which become arrays of nested objects.
	 */
	private Object getFormData(String formId) throws JSONException {

		Object obj = null;

		if (formId.equals("0")) {
			obj = JSONObject.NULL;
		} else {

			JSONObject altemp = new JSONObject();

			SQLiteDatabase db = gnatHelper.getReadableDatabase();
			db.beginTransaction();

			try {
				// Se excluyen los elementos tipo separator y button.
				String sql = "SELECT fdf.field_name, fdf.field_type, fdf.sync_profile, fdata.value, fdata.last_update, fdf.cardinality " +
						" FROM form_def_field fdf, form_data fdata " +
						" WHERE " +
						" fdf.id = fdata.form_def_field_id AND " +
						" fdata.form_id = ? AND " +
						" fdf.attribute_spec NOT IN (?,?)";

				Cursor cursor = db.rawQuery(sql, new String[]{formId, "separator", "button"});

				if (cursor.moveToFirst()) {
					do {

						String fieldName = cursor.getString(0);
						String fieldType = cursor.getString(1);
						String value = cursor.getString(3);
						String cardinality = cursor.getString(5);

						// Null, empty and the literal text "null" are handled alike, so a stored
						// "null" is sent as JSON null and not as a string.
						if (value == null || value.length() == 0 || value.equals("null")) {
							// Todo campo con valor igual a null, o vacio, se lo evalua como JSONObject.NULL.
							altemp.put(fieldName, JSONObject.NULL);
						} else {

							if (fieldType.equals("coordinates") || fieldType.equals("coordinates_automatic")) {
								JSONObject coord;
								try {
									coord = new JSONObject(value);
								} catch (JSONException e) {
									coord = null;
								}
								// An unparsable coordinate leaves coord null, and JSONObject.put
								// with a null value removes the key, so that field is absent from
								// the output rather than set to null.
								altemp.put(fieldName, coord);

							} else if (fieldType.equals("form")) {
								JSONArray jsonArray = new JSONArray();
								// Cardinality "1" nests one object; otherwise each comma-separated
								// id is serialized in turn, e.g. "12,0" gives an array with form
								// 12's object followed by null, since "0" maps to JSONObject.NULL.
								if (cardinality.equals("1")) {
									// Tiene un solo formData.
									jsonArray.put(getFormData(value));
								} else {
									List<String> items = Arrays.asList(value.split(","));
									for (String childFormId : items) {
										jsonArray.put(getFormData(childFormId));
									}
								}
								if (jsonArray.length() > 0)
									altemp.put(fieldName, jsonArray);
								else
									altemp.put(fieldName, JSONObject.NULL);

							} else {

								altemp.put(fieldName, value);
							}
						}

					} while (cursor.moveToNext());
				}
				cursor.close();

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();

			obj = altemp;
		}

		return obj;
	}

	/**
	 * Builds the upload payload: each remote form with status "completed" and was_synchronized = 0
	 * becomes an object with form_type, users and form_data, and each form added is flagged as
	 * synchronized in the same transaction. If a JSONException escapes partway, the transaction
	 * ends without success, so the flags set so far are not committed.
	 */
	public JSONArray getJSONArrayRemoteForms(Calendar lastSync) throws JSONException {

		JSONArray array = new JSONArray();

		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getJSONArrayRemoteForms");

		try {
			String sql = "SELECT " +
					" rf.id, " +
					" rf.form_id, " +
					" fdef.name, " +
					" rf.users " +
					"FROM " +
					" remote_form rf, " +
					" form f, " +
					" form_def fdef " +
					"WHERE " +
					" rf.form_id = f.id AND " +
					" f.form_def_id = fdef.id AND " +
					" rf.status = ? AND " +
					" rf.was_synchronized = 0";

			Cursor cursor = db.rawQuery(sql, new String[]{"completed"});

			if (cursor.moveToFirst()) {
				do {

					long remoteFormId = cursor.getLong(0);
					long formId = cursor.getLong(1);
					String formType = cursor.getString(2);
					String users = cursor.getString(3);

					// Forms with high-speed data go into the payload only when
					// GNATUtils.networkCanSync allows it; otherwise they are skipped, stay
					// unflagged, and are picked up by a later call.
					boolean syncNow = true;

					// Verifica si se necesita una conexión de alta velocidad y se comprueba.
					if (needHighSpeedNetworkToSyncForm(formId))
						syncNow = GNATUtils.networkCanSync(context);

					JSONObject formData = new JSONObject();

					if (syncNow) {

						formData.put("form_type", formType);

						JSONArray jsonArray = new JSONArray();
						// users is the comma-separated list written by updateStatusRemoteFormById;
						// "a,b" becomes ["a","b"], and a null or empty column gives an empty
						// array.
						if (users != null && users.length() > 0) {
							ArrayList<String> list = new ArrayList<>();
							String[] items = users.split(",");
							for (int i = 0; i < items.length; i++) {
								list.add(items[i]);
							}
							jsonArray = new JSONArray(list);
						}
						formData.put("users", jsonArray);

						formData.put("form_data", getFormData(formId + ""));

						if (formData.length() > 0)
							array.put(formData);

						// Se marca el remote_form como sincronizado.
						ContentValues values = new ContentValues();
						// The flag is set while the payload is being built;
						// cleaningSynchronizedRemoteForms selects its rows by this flag.
						values.put("was_synchronized", true);
						db.update("remote_form", values, "id = ?", new String[]{remoteFormId + ""});
					}

				} while (cursor.moveToNext());
			}
			cursor.close();

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return array;
	}

	/**
	 * Deletes completed remote forms flagged as synchronized, together with their form row,
	 * form_data rows and small pictures. A form whose high-speed data changed after
	 * terminal.last_sync is kept unless sendedReport is true.
	 */
	public void cleaningSynchronizedRemoteForms(Calendar lastSync, boolean sendedReport) throws JSONException {

		SQLiteDatabase db = gnatHelper.getWritableDatabase();

		db = GNATDbHelper.beginTransaction(db, "cleaningSynchronizedRemoteForms");


		try {
			// The correlated subquery yields 1 when some form_data row of the form, for a
			// "high-speed-network" field, has a last_update later than terminal.last_sync, and
			// NULL when none does; the value is read back with getInt.
			String sql = "SELECT " +
					"rf.form_id, " +
					" (" +
					" SELECT 1 " +
					" FROM form_def_field fdeff, form_data fd " +
					" WHERE " +
					" fdeff.sync_profile = ? AND " +
					" fdef.id = fdeff.form_def_id AND " +
					" fd.form_def_field_id = fdeff.id AND " +
					" fd.form_id = f.id AND " +
					" fd.last_update > (SELECT last_sync FROM terminal) " +
					" ) AS need_high_speed_network " +
					"FROM " +
					"remote_form rf, " +
					"form f, " +
					"form_def fdef " +
					"WHERE " +
					"rf.form_id = f.id AND " +
					"f.form_def_id = fdef.id AND " +
					"rf.status = ? AND " +
					"rf.was_synchronized = 1";

			Cursor cursor = db.rawQuery(sql, new String[]{"high-speed-network", "completed"});

			if (cursor.moveToFirst()) {
				do {

					long formId = cursor.getLong(0);
					int needHighSpeedNetwork = cursor.getInt(1);

					// Deletion order matters: small pictures are found through form_data rowids,
					// so they go before form_data, and the form row goes last. Example: form 7
					// with picture data row 31 loses its remote_form row, then the picture keyed
					// 31, then every form_data row of 7, then form 7.
					if (sendedReport || needHighSpeedNetwork == 0) {

						// Se borra el remote_form.
						db.delete("remote_form", "form_id = ?", new String[]{formId + ""});

						// Se borran las imagenes pequeñas asociadas a los campos de tipo picture/signatures.
						sql = "SELECT fd.rowid " +
								" FROM form_data fd, form_def_field fdf " +
								" WHERE " +
								" fd.form_def_field_id = fdf.id AND " +
								" fd.form_id = ? AND " +
								" field_type IN (?,?)";

						Cursor cursor2 = db.rawQuery(sql, new String[]{formId + "", "picture", "signature"});
						if (cursor2.moveToFirst()) {
							do {
								long formDataId = cursor2.getLong(0);
								db.delete("form_data_small_picture", "form_data_id = ?", new String[]{formDataId + ""});
							} while (cursor2.moveToNext());
						}
						cursor2.close();

						// Se borra el form_data
						db.delete("form_data", "form_id = ?", new String[]{formId + ""});

						// Se borra el form
						db.delete("form", "id = ?", new String[]{formId + ""});

					}

				} while (cursor.moveToNext());
			}
			cursor.close();

			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Removes only the remote_form row for this form; the form and its data rows are left in
	 * place.
	 */
	public void deleteRemoteFormByFormId(long formId) {

		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "deleteRemoteFormByFormId");

		try {
			db.delete("remote_form", "form_id = ?", new String[]{String.valueOf(formId)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Returns the id of the definition with this name, or -1 if there is none.
	 */
	public long getFormDefId(String nameForm) {

		long formDefId = -1;

		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getFormDefId");

		try {
			Cursor cursor = db.rawQuery("SELECT id FROM form_def WHERE name = ?", new String[]{nameForm});
			formDefId = (cursor.moveToFirst() ? cursor.getInt(0) : -1);

			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return formDefId;
	}

	/**
	 * Replaces the small picture of one saved field: the form_data row for (formId, field) gives
	 * the rowid the picture is keyed by, the old picture is deleted and the new bytes inserted.
	 * Nothing is written when the field has no data row.
	 */
	public void insertSmallPicture(long formId, long formDefFieldId, byte[] value) {

		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "insertSmallPicture");

		try {
			Cursor cursor = db.rawQuery("SELECT rowid " +
					" FROM form_data " +
					"WHERE form_id = ? " +
					" AND form_def_field_id = ?", new String[]{formId + "", formDefFieldId + ""});
			if (cursor.moveToFirst()) {
				long formDataId = cursor.getLong(0);
				db.delete("form_data_small_picture", "form_data_id = ?",
						new String[]{formDataId + ""});
				ContentValues contentValues = new ContentValues();
				contentValues.put("form_data_id", formDataId);
				contentValues.put("value", value);
				db.insert("form_data_small_picture", null, contentValues);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Removes the small picture of one saved field, found through the same rowid lookup; if the
	 * field has no data row, nothing is deleted.
	 */
	public void deleteSmallPicture(long formId, long formDefFieldId) {
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "deleteSmallPicture");

		try {
			Cursor cursor = db.rawQuery("SELECT rowid " +
					" FROM form_data " +
					" WHERE form_id = ? " +
					" AND form_def_field_id  = ?", new String[]{String.valueOf(formId), String.valueOf(formDefFieldId)});
			if (cursor.moveToFirst()) {
				long formDataId = cursor.getLong(0);
				db.delete("form_data_small_picture", "form_data_id = ?",
						new String[]{String.valueOf(formDataId)});
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Returns the picture bytes of one saved field, or null when the field has no data row or no
	 * picture.
	 */
	public byte[] getSmallPicture(long formId, long formDefFieldId) {

		byte[] value = null;

		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getSmallPicture");

		try {
			String sql = "SELECT p.value " +
					"FROM form_data_small_picture p, form_data fd " +
					"WHERE fd.rowid = p.form_data_id AND fd.form_id = ? AND fd.form_def_field_id = ?";

			Cursor cursor = db.rawQuery(sql, new String[]{formId + "", formDefFieldId + ""});

			value = (cursor.moveToFirst() ? cursor.getBlob(0) : null);

			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return value;
	}

	/**
	 * Returns the type of a field in a sub-definition. The first argument is matched against the
	 * relation's form_def_field_id, so it is the id of the parent's "form" field, and the second
	 * is matched against field_name among the fields of the definition that relation points to.
	 */
	public String getFieldType(long parentFormDefId, String defaultExpression) {
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getFieldType");
		String fieldType = null;
		try {
			String defExpresion = defaultExpression;
			String sql = "SELECT fdf.field_type " +
					"FROM form_def_field fdf " +
					"INNER JOIN form_def_field_form_def_relation fdffdr " +
					"ON fdffdr.form_def_id = fdf.form_def_id " +
					"WHERE fdf.field_name = ? " +
					"AND fdffdr.form_def_field_id = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{defExpresion, String.valueOf(parentFormDefId)});
			// Each matching row overwrites fieldType, so the last row wins; with no match the
			// method returns null.
			while (cursor.moveToNext()) {
				fieldType = cursor.getString(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return fieldType;
	}

	/**
	 * True when a form row with this id exists in the main database.
	 */
	public boolean existsForm(long formId) {

		boolean exists = false;
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "existsForm");
		try {
			Cursor cursor = db.rawQuery("SELECT 1 FROM form WHERE id = ?",
					new String[]{String.valueOf(formId)});
			if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
				exists = true;
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return exists;
	}

	/**
	 * Checks a saved form and its sub-forms: each mandatory field must have a non-empty value, and
	 * each id in a "form" field's value must itself be a valid form. An optional "form" field with
	 * no value passes. Any exception, including an unparsable child id, makes the form invalid. An
	 * id with no form row is reported valid, since no field is checked.
	 */
	public boolean isValidForm(long formId) {

		boolean result = true;

		Log.i("GNAT Mobile", "isValidForm - formId: " + formId);

		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "isValidForm");

		try {

			Cursor cursor = db.rawQuery("SELECT form_def_id FROM form WHERE id = ?", new String[]{formId + ""});

			if (cursor.moveToFirst()) {
				long formDefId = cursor.getLong(0);

				// "form" fields are selected even when optional, so that their children are
				// validated as well.
				String sql = "SELECT id, field_type, display_name, attribute_spec " +
						" FROM form_def_field " +
						" WHERE form_def_id = ?" +
						"AND (attribute_spec = ? OR field_type = ?)";
				Cursor cursor2 = db.rawQuery(sql, new String[]{formDefId + "", "mandatory", "form"});
				// The loop stops at the first failure. Example: mandatory field A holding "x" and
				// mandatory field B empty: A passes, B sets result to false and no later field is
				// read.
				while (result && cursor2.moveToNext()) {
					String fieldType = cursor2.getString(1);
					String name = cursor2.getString(2);
					String attributeSpec = cursor2.getString(3);
					String value;

					Cursor cursor3 = db.rawQuery("SELECT value FROM form_data " +
							" WHERE form_def_field_id = ? AND form_id = ?", new String[]{cursor2.getString(0), formId + ""});
					if (cursor3.moveToFirst())
						value = cursor3.getString(0);
					else
						value = null;
					cursor3.close();

					Log.i("GNAT Mobile", "zVal " + fieldType + " value: " + value + " name: " + name);

					if (fieldType.equals("form")) {
						if (TextUtils.isEmpty(value) && "mandatory".equals(attributeSpec)) {
							result = false;
						} else if (!TextUtils.isEmpty(value)) {
							// Children are checked one at a time and the loop breaks after the
							// first invalid one; with value "12,15" and form 12 invalid, form 15
							// is never visited.
							for (String childFormId : value.split(",")) {
								if (!result) {
									break;
								}
								try {
									result = isValidForm(Long.valueOf(childFormId));
								} catch (NumberFormatException e) {
									RemoteLog.error(context, e);
									result = false;
								}
							}
						}
					} else if (TextUtils.isEmpty(value)) {
						result = false;
					}
				}
				cursor2.close();


			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		db.releaseReference();


		return result;
	}

	/**
	 * Temp counterpart of isValidForm: the form row and its data rows are read at the form's
	 * highest edit_try_count, field definitions come from the main database, and each child is
	 * checked at its own highest try. A form with no row at that try is reported valid.
	 */
	public boolean isValidTempForm(long formId) {
		boolean result = true;
		Log.i("GNAT Mobile", "isValidTempForm - formId: " + formId);
		// The try number is read once and used for both the form row and each data-row query
		// below.
		String editTryCount = String.valueOf(getHighestEditTryForm(formId));
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "isValidTempForm");
		SQLiteDatabase gnatHelperDB = gnatHelper.getReadableDatabase();
		gnatHelperDB = GNATDbHelper.beginTransaction(gnatHelperDB, "isValidTempForm");
		try {

			Cursor cursor = db.rawQuery("SELECT form_def_id FROM form WHERE id = ? AND edit_try_count = ?",
					new String[]{formId + "", editTryCount});

			if (cursor.moveToFirst()) {
				long formDefId = cursor.getLong(0);

				String sql = "SELECT id, field_type, display_name, attribute_spec " +
						" FROM form_def_field " +
						" WHERE form_def_id = ?" +
						"AND (attribute_spec = ? OR field_type = ?)";
				Cursor cursor2 = gnatHelperDB.rawQuery(sql, new String[]{formDefId + "", "mandatory", "form"});
				while (result && cursor2.moveToNext()) {
					String fieldType = cursor2.getString(1);
					String name = cursor2.getString(2);
					String attributeSpec = cursor2.getString(3);
					String value;

					// The data row must carry the same try as the form row, so values from older
					// tries are ignored.
					Cursor cursor3 = db.rawQuery(new StringBuffer("SELECT value FROM form_data ")
							.append(" WHERE form_def_field_id = ? AND form_id = ? AND edit_try_count = ?")
							.toString(), new String[]{cursor2.getString(0), formId + "", editTryCount});
					if (cursor3.moveToFirst())
						value = cursor3.getString(0);
					else
						value = null;
					cursor3.close();

					Log.i("GNAT Mobile", new StringBuffer("zVal ").append(fieldType).append(" value: ")
							.append(value).append(" name: ").append(name).toString());

					if ("form".equals(fieldType)) {
						if (TextUtils.isEmpty(value) && "mandatory".equals(attributeSpec)) {
							result = false;
						} else if (!TextUtils.isEmpty(value)) {
							for (String childFormId : value.split(",")) {
								if (!result) {
									break;
								}
								try {
									result = isValidTempForm(Long.valueOf(childFormId));
								} catch (NumberFormatException e) {
									RemoteLog.error(context, e);
									result = false;
								}
							}
						}
					} else if (TextUtils.isEmpty(value)) {
						result = false;
					}
				}
				cursor2.close();


			}
			cursor.close();
			db.setTransactionSuccessful();
			gnatHelperDB.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			result = false;
		} finally {
			db.endTransaction();
			gnatHelperDB.endTransaction();
		}
		db.releaseReference();
		gnatHelperDB.releaseReference();


		return result;
	}

	/**
	 * True when a temp form row with this id exists at any try.
	 */
	public boolean existsTempForm(long formId) {

		boolean exists = false;
		getHighestEditTryForm(formId);
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "existsTempForm");
		try {
			Cursor cursor = db.rawQuery("SELECT 1 FROM form WHERE id = ?",
					new String[]{String.valueOf(formId)});
			if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
				exists = true;
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return exists;
	}

	public FormRecord getTempFormRecord(long formId) {
		return getTempFormRecord(formId, false);
	}

	/**
	 * Loads the newest try of a temp form: the highest edit_try_count is read first and both the
	 * form row and its data rows are filtered by it. The record also carries that try number,
	 * which copyTempFormToTempDB increments and getTempFormsToDelte records. Returns null when no
	 * row matches.
	 */
	public FormRecord getTempFormRecord(long formId, boolean alreadyShowed) {
		String editTryCount = String.valueOf(getHighestEditTryForm(formId));
		FormRecord formRecord = null;
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "getTempFormRecord");
		try {
			Cursor cursor = db.rawQuery(
					"SELECT owner_form_id, has_been_validated, edit_try_count FROM form WHERE id = ? AND edit_try_count = ?",
					new String[]{String.valueOf(formId), editTryCount});
			if (cursor.moveToFirst()) {
				String ownerId = cursor.getString(0);
				boolean hasBeenValidated = cursor.getInt(1) == 1;
				int editTryCount2 = cursor.getInt(2);

				Cursor cursor2 = db.rawQuery(
						"SELECT fd.rowid, fd.value, fd.last_update, fd.regex_validator, fd.hint, fd.form_def_field_id " +
								"FROM form_data fd " +
								"WHERE fd.form_id = ? AND fd.edit_try_count = ?",
						new String[]{String.valueOf(formId), editTryCount});
				cursor2 = OsmandApplication.CursorWindowFixer.fixApiLevel28((SQLiteCursor) cursor2);
				LinkedHashMap<String, FormData> columns = new LinkedHashMap<>();
				if (cursor2.moveToFirst())
					do {
						try {
							// getFieldById reads the main database, because field definitions are
							// not kept in temp.
							FormField ff = getFieldById(cursor2.getLong(5));
							FormData fd = new FormData(
									cursor2.getLong(0),
									cursor2.isNull(1) ? null : cursor2.getString(1),
									GNATUtils.stringDateTimeToCalendar(cursor2.getString(2)),
									cursor2.getString(3),
									cursor2.getString(4),
									ff);
							columns.put(ff.getFieldName(), fd);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					} while (cursor2.moveToNext());
				cursor2.close();
				formRecord = new FormRecord(formId,
						ownerId != null ? Long.valueOf(ownerId) : null,
						hasBeenValidated, editTryCount2, columns);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return formRecord;
	}

	/**
	 * Creates a temp form at edit try 1 for the named definition from a JSON document. Each field
	 * takes the document's value when present and not null, otherwise the result of its default
	 * expression evaluated with ownerActivity. Returns the new temp id, or -1 when the definition
	 * has no fields.
	 */
	public long createTempForm(String formName, JSONObject document,
							   Activity ownerActivity) {
		LinkedHashMap<String, FormData> formRecord = new LinkedHashMap<>();
		FormInstance formInstance = getFormInstance(formName);
		ArrayList<FormField> fields = formInstance.getFields();
		Calendar time = Calendar.getInstance();
		for (FormField field : fields) {
			String value;
			String fieldName = field.getFieldName();
			// A key present with a JSON null falls back to the default expression just like an
			// absent key.
			if (!document.has(fieldName) || document.isNull(fieldName)) {
				value = ActionExpression.executeDefaultExpression(field.getDefaultExpression(), ownerActivity);
			} else {
				value = "";
				try {
					// getString coerces numbers and booleans to text; if it throws, the error is
					// logged remotely and the value stays "".
					value = document.getString(fieldName);
					Log.i("GNAT Mobile", new StringBuffer("fieldName: ")
							.append(fieldName).append(" - defaultValue: ").append(value).toString());
				} catch (JSONException e) {
					RemoteLog.error(context, e);
				}
			}
			// Each FormData gets a FormField fetched anew by id, and all fields share the single
			// timestamp taken before the loop.
			formRecord.put(fieldName, new FormData(0, value, time, null, null, getFieldById(field.getId())));
		}
		// insertTempForm(map) needs an entry for each field of the definition, and the loop above
		// puts exactly one per field.
		return formInstance.insertTempForm(formRecord);
	}

	/**
	 * Delegates the clearing of temp data to the temp helper's cleanTables(null); copyFormToTempDB
	 * calls this first when its cleanTempForms flag is set.
	 */
	public void clearTempForms() {
		Log.i("GNAT Mobile", "clearTempForms()");
		dbTempHelper.cleanTables(null);
	}

	/**
	 * Detaches one child from its parent in temp: the parent's field value is blanked and stamped
	 * with the current time, then the child's form and data rows are deleted, for every try.
	 * Returns true only when each of the three statements affected at least one row.
	 */
	public boolean clearTempSubForm(long formDefFieldId, long parentFormId, long formId) {
		Log.i("GNAT Mobile", "clearTempSubForm() - formDefFieldId: " + formDefFieldId
				+ " parentFormId: " + parentFormId + " childFormId: " + formId);
		boolean result = false;
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "clearTempSubForm");
		try {
			ContentValues values = new ContentValues();
			values.put("value", "");
			values.put("last_update", GNATUtils.calendarDateTimeToString(Calendar.getInstance()));
			result = db.update("form_data", values,
					"form_def_field_id = ? AND form_id = ?",
					new String[]{String.valueOf(formDefFieldId), String.valueOf(parentFormId)}) > 0;
			// &= keeps any earlier false. Example: parent field updated (true), child form row
			// deleted (true), child had no data rows (false) gives false, although the changes are
			// still committed.
			result &= db.delete("form", "id = ?", new String[]{String.valueOf(formId)}) > 0;
			result &= db.delete("form_data", "form_id = ?", new String[]{String.valueOf(formId)}) > 0;
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * The rowid is looked up in the temp database, where the picture is written.
	 */
	public void insertTempSmallPicture(long formId, long formDefFieldId, byte[] value) {
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		SQLiteDatabase mainDb = gnatHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "insertTempSmallPicture");
		mainDb = GNATDbHelper.beginTransaction(mainDb, "insertTempSmallPicture");
		try {
			// The lookup has no edit_try_count filter, so when a form has data rows for several
			// tries the picture is attached to the rowid the cursor returns first.
			Cursor cursor = db.rawQuery("SELECT rowid FROM form_data WHERE form_id = ? AND form_def_field_id = ?",
					new String[]{String.valueOf(formId), String.valueOf(formDefFieldId)});
			if (cursor.moveToFirst()) {
				long formDataId = cursor.getLong(0);
				db.delete("form_data_small_picture", "form_data_id = ?", new String[]{String.valueOf(formDataId)});
				ContentValues contentValues = new ContentValues();
				contentValues.put("form_data_id", formDataId);
				contentValues.put("value", value);
				db.insert("form_data_small_picture", null, contentValues);
			}
			cursor.close();
			db.setTransactionSuccessful();
			mainDb.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			mainDb.endTransaction();
		}
		db.releaseReference();
		mainDb.releaseReference();
	}

	/**
	 * Removes the temp picture of one field, found through the first matching form_data rowid,
	 * with no try filter.
	 */
	public void deleteTempSmallPicture(long formId, long formDefFieldId) {
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "deleteTempSmallPicture");
		try {
			Cursor cursor = db.rawQuery("SELECT rowid  FROM form_data  WHERE form_id = ?  AND form_def_field_id = ?", new String[]{String.valueOf(formId), String.valueOf(formDefFieldId)});
			if (cursor.moveToFirst()) {
				long formDataId = cursor.getLong(0);
				db.delete("form_data_small_picture", "form_data_id = ?", new String[]{String.valueOf(formDataId)});
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Returns the temp picture bytes of one field by joining on form_data rowid, or null when none
	 * exists; with several tries the first matching row is used.
	 */
	public byte[] getTempSmallPicture(long formId, long formDefFieldId) {
		byte[] value = null;
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "getTempSmallPicture");
		try {
			Cursor cursor = db.rawQuery("SELECT p.value  FROM form_data_small_picture p INNER JOIN form_data fd ON fd.rowid = p.form_data_id WHERE fd.form_id = ? AND fd.form_def_field_id = ?", new String[]{String.valueOf(formId), String.valueOf(formDefFieldId)});
			value = (cursor.moveToFirst() ? cursor.getBlob(0) : null);
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return value;
	}

	/**
	 * Returns the highest edit_try_count among the temp form_data rows of a form. Errors are
	 * printed and give 0.
	 */
	public int getHighestEditTryFormData(long formId) {
		int result = 0;
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getHighestEditTryFormData");
		try {
			Cursor cursor = db.rawQuery("SELECT MAX(edit_try_count) FROM form_data WHERE form_id = "
							+ "(" + formId + ")"
					, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Returns the highest edit_try_count among the temp form rows with this id; MAX gives NULL
	 * when there are no rows, and errors are printed and give 0. Most temp readers and writers
	 * call this first to choose the try they work on.
	 */
	public int getHighestEditTryForm(long formId) {
		int result = 0;
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getHighestEditTryForm");
		try {
			Cursor cursor = db.rawQuery("SELECT MAX(edit_try_count) FROM form WHERE id = "
							+ "(" + formId + ")"
					, null);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Opens the next edit try for a temp form tree through copyTempFormToTempDB.
	 */
	public void copyTempFormToFormTemp(long tempFormId) {
		copyTempFormToTempDB(tempFormId);
	}

	/**
	 * Opens the next edit try for a temp form tree: the newest try of the form is copied as try
	 * n+1, form row and data rows alike, then each child named in its "form" fields is copied the
	 * same way at its own next try, and picture and signature bytes are written again. Returns
	 * false when any insert fails or anything throws; exceptions are logged remotely and end this
	 * transaction without success.
	 */
	private boolean copyTempFormToTempDB(long tempFormId) {

		boolean result = true;

		SQLiteDatabase db = dbTempHelper.getWritableDatabase();

		db = GNATTempDbHelper.beginTransaction(db, "copyTempFormToTempDB");

		try {

			FormInstance formInstance = getFormInstanceFromTempForm(tempFormId);

			FormRecord formRecord = getTempFormRecord(tempFormId);

			ContentValues cv = new ContentValues();
			// The id is kept, so tries of one form share its id and differ only in edit_try_count;
			// e.g. form 30 at try 2 gains a new row (30, try 3).
			cv.put("id", formRecord.getId());
			cv.put("form_def_id", formInstance.getId());
			cv.put("owner_form_id", formRecord.getOwnerId());
			cv.put("has_been_validated", formRecord.hasBeenValidated());
			cv.put("edit_try_count", formRecord.getEditTryCount() + 1);

			// This first insert sets result; every later step can only lower it, keeping true only
			// while every earlier step succeeded.
			if (db.insert("form", null, cv) > 0)
				result = true;
			else
				result = false;

			for (Map.Entry<String, FormData> column : formRecord.getColumns().entrySet()) {
				FormData formData = column.getValue();

				cv = new ContentValues();
				cv.put("form_id", formRecord.getId());
				cv.put("form_def_field_id", formData.getField().getId());
				if (formData.getValue() == null)
					cv.putNull("value");
				else
					cv.put("value", formData.getValue());
				cv.put("last_update", GNATUtils.calendarDateTimeToString(formData.getLastUpdate()));
				cv.put("regex_validator", formData.getRegexValidator());
				cv.put("hint", formData.getHint());
				cv.put("edit_try_count", formRecord.getEditTryCount() + 1);

				if (db.insert("form_data", null, cv) > 0 && result)
					result = true;
				else
					result = false;

				if (formData.getField().getFieldType().equals("form") && formData.getValue() != null && !formData.getValue().equals("")) {
					// "*" or a number above 1 means a comma-separated list of child ids, and "1" a
					// single id. A cardinality that is neither "*" nor a number makes parseInt
					// throw, which fails the whole copy.
					if (formData.getField().getCardinality().equals("*")
							|| Integer.parseInt(formData.getField().getCardinality()) > 1) {
						List<String> items = Arrays.asList(formData.getValue().split(","));
						for (String innerFormId : items) {
							if (copyTempFormToTempDB(Long.valueOf(innerFormId)) && result)
								result = true;
							else
								result = false;
						}
					} else {
						if (copyTempFormToTempDB(Long.valueOf(formData.getValue())) && result)
							result = true;
						else
							result = false;
					}
				}

				// Copiar las pequeñas imágenes si es necesario.
				if (formData.getField().getFieldType().equals("picture")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					// The picture is read from the temp database and keyed by the temp form_data
					// rowid.
					insertTempSmallPicture(tempFormId, formData.getField().getId(),
							getTempSmallPicture(tempFormId, formData.getField().getId()));
				}
				if (formData.getField().getFieldType().equals("signature")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					insertTempSmallPicture(tempFormId, formData.getField().getId(),
							getTempSmallPicture(tempFormId, formData.getField().getId()));
				}

			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			result = false;
		} finally {
			db.endTransaction();
		}

		db.releaseReference();
		return result;
	}

	/**
	 * Collects (form id, newest try) for a temp form and all its descendants, parent first, so
	 * that deleteDataFromLastCanceledTry removes exactly the newest try of each. A form absent
	 * from temp yields an empty list, which also ends the recursion for a child id with no row.
	 */
	public ArrayList<FormToDelete> getTempFormsToDelte(long tempFormId) {
		ArrayList<FormToDelete> formsToDelte = new ArrayList<>();

		if (!existsTempForm(tempFormId))
			return formsToDelte;

		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "getTempFormsToDelte");

		try {
			FormRecord formRecord = getTempFormRecord(tempFormId);

			// The try is the one getTempFormRecord loaded, i.e. the form's current highest.
			formsToDelte.add(new FormToDelete(formRecord.getId(), formRecord.getEditTryCount()));

			for (Map.Entry<String, FormData> column : formRecord.getColumns().entrySet()) {
				FormData formData = column.getValue();

				if (formData.getField().getFieldType().equals("form")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					if (formData.getField().getCardinality().equals("*")
							|| Integer.valueOf(formData.getField().getCardinality()) > 1) {
						List<String> items = Arrays.asList(formData.getValue().split(","));
						for (String innerFormId : items) {
							formsToDelte.addAll(getTempFormsToDelte(Long.valueOf(innerFormId)));
						}

					} else {
						formsToDelte.addAll(getTempFormsToDelte(Long.valueOf(formData.getValue())));
					}
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			// Any exception discards everything collected so far, children's entries included, and
			// an empty list is returned.
			formsToDelte = new ArrayList<>();
		} finally {
			db.endTransaction();
		}

		db.releaseReference();
		return formsToDelte;
	}

	/**
	 * Drops the newest try of a temp form tree, so the previous try becomes the highest again.
	 * Example: form 30 with tries 1, 2 and 3 loses its try-3 rows, and getHighestEditTryForm(30)
	 * then returns 2. Returns true once the deletes are committed; exceptions are printed and give
	 * false.
	 */
	public boolean deleteDataFromLastCanceledTry(long tempFormId) {
		boolean result = false;

		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "deleteDataFromLastCanceledTry");

		try {
			ArrayList<FormToDelete> formIds = getTempFormsToDelte(tempFormId);

			for (FormToDelete formToDelete : formIds) {

				db.delete("form", "id = ? AND edit_try_count = ?",
						new String[]{String.valueOf(formToDelete.formId),
								String.valueOf(formToDelete.editTryCount)});

				db.delete("form_data", "form_id = ? AND edit_try_count = ?",
						new String[]{String.valueOf(formToDelete.formId),
								String.valueOf(formToDelete.editTryCount)});

			}

			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		db.releaseReference();
		return result;
	}

	/**
	 * Copies a saved form tree from the main database into temp as try 1, keeping form ids and
	 * form_data rowids, and copies picture and signature bytes along. cleanTempForms empties temp
	 * first; recursive calls pass false, so a parent already copied is not wiped while its
	 * children are copied. Returns false if any insert fails or anything throws.
	 */
	public boolean copyFormToTempDB(long formId, boolean cleanTempForms) {
		boolean result = true;
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "copyFormToTempDB");
		try {

			// This runs inside the transaction already opened on the temp database.
			if (cleanTempForms)
				clearTempForms();

			FormInstance formInstance = getFormInstance(formId);
			FormRecord formRecord = getFormRecord(formId);

			ContentValues cv = new ContentValues();
			cv.put("id", formRecord.getId());
			cv.put("form_def_id", formInstance.getId());
			cv.put("owner_form_id", formRecord.getOwnerId());
			cv.put("has_been_validated", formRecord.hasBeenValidated());
			cv.put("edit_try_count", 1);

			if (db.insert("form", null, cv) > 0)
				result = true;
			else
				result = false;

			for (Map.Entry<String, FormData> column : formRecord.getColumns()
					.entrySet()) {
				FormData formData = column.getValue();

				cv = new ContentValues();
				// The form_data rowid is kept, so the temp row has the same rowid as the main one.
				// insertTempSmallPicture looks the rowid up in the temp database, so the picture
				// lands on that temp row.
				cv.put("rowid", formData.getId());
				cv.put("form_id", formRecord.getId());
				cv.put("form_def_field_id", formData.getField().getId());
				if (formData.getValue() == null)
					cv.putNull("value");
				else
					cv.put("value", formData.getValue());
				cv.put("last_update", GNATUtils.calendarDateTimeToString(formData.getLastUpdate()));
				cv.put("regex_validator", formData.getRegexValidator());
				cv.put("hint", formData.getHint());
				cv.put("edit_try_count", 1);

				if (db.insert("form_data", null, cv) > 0 && result)
					result = true;
				else
					result = false;

				if (formData.getField().getFieldType().equals("form")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					if (formData.getField().getCardinality().equals("*")
							|| Integer.valueOf(formData.getField().getCardinality()) > 1) {
						List<String> items = Arrays.asList(formData.getValue().split(","));
						for (String innerFormId : items) {
							if (copyFormToTempDB(Long.valueOf(innerFormId), false) && result)
								result = true;
							else
								result = false;
						}

					} else {
						if (copyFormToTempDB(Long.valueOf(formData.getValue()), false) && result)
							result = true;
						else
							result = false;
					}
				}

				// Copiar las pequeñas imágenes si es necesario.
				if (formData.getField().getFieldType().equals("picture")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					// The picture is read from the main database by the saved form's ids and
					// written onto the temp data row of the same form and field.
					insertTempSmallPicture(formId, formData.getField().getId(),
							getSmallPicture(formId, formData.getField().getId()));
				}
				if (formData.getField().getFieldType().equals("signature")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					insertTempSmallPicture(formId, formData.getField().getId(),
							getSmallPicture(formId, formData.getField().getId()));
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Writes the newest try of a temp form tree back to the main database under the same ids: the
	 * form row is updated if present and inserted otherwise, its data rows are rebuilt from the
	 * temp record, children are persisted recursively, and picture and signature bytes are copied
	 * from temp. Returns false if any write fails or anything throws.
	 */
	public boolean persistTempFormToRealDB(long formId) {
		boolean result = true;
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "persistTempFormToRealDB");
		try {
			FormInstance formInstance = getFormInstanceFromTempForm(formId);
			FormRecord formRecord = getTempFormRecord(formId);
			ContentValues cv = new ContentValues();
			cv.put("id", formRecord.getId());
			cv.put("form_def_id", formInstance.getId());
			cv.put("owner_form_id", formRecord.getOwnerId());
			cv.put("has_been_validated", formRecord.hasBeenValidated());
			// existsForm reads the main database, so update versus insert is decided against the
			// saved copy, not the temp one.
			if (existsForm(formRecord.getId())) {
				if (db.update("form", cv, "id = ?", new String[]{String.valueOf(formRecord.getId())}) > 0)
					result = true;
				else
					result = false;
			} else {
				if (db.insert("form", null, cv) > 0)
					result = true;
				else
					result = false;
			}
			// Data rows are replaced as a whole rather than merged, and the new rows get new
			// rowids. Pictures keyed by the old rowids are removed first.
			db.delete("form_data_small_picture", "form_data_id IN (SELECT rowid FROM form_data WHERE form_id = ?)",
					new String[]{String.valueOf(formRecord.getId())});
			db.delete("form_data", "form_id = ?", new String[]{String.valueOf(formRecord.getId())});
			for (Map.Entry<String, FormData> column : formRecord.getColumns()
					.entrySet()) {
				FormData formData = column.getValue();
				cv = new ContentValues();
				cv.put("form_id", formRecord.getId());
				cv.put("form_def_field_id", formData.getField().getId());
				if (formData.getValue() == null)
					cv.putNull("value");
				else
					cv.put("value", formData.getValue());
				cv.put("last_update", GNATUtils.calendarDateTimeToString(formData.getLastUpdate()));
				cv.put("regex_validator", formData.getRegexValidator());
				cv.put("hint", formData.getHint());
				if (db.insert("form_data", null, cv) > 0 && result)
					result = true;
				else
					result = false;
				if (formData.getField().getFieldType().equals("form")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					if (formData.getField().getCardinality().equals("*")
							|| Integer.valueOf(formData.getField().getCardinality()) > 1) {
						List<String> items = Arrays.asList(formData.getValue().split(","));
						for (String innerFormId : items) {
							if (persistTempFormToRealDB(Long.valueOf(innerFormId)) && result)
								result = true;
							else
								result = false;
						}
					} else {
						if (persistTempFormToRealDB(Long.valueOf(formData.getValue())) && result)
							result = true;
						else
							result = false;
					}
				}
				// Update the small picture
				if (formData.getField().getFieldType().equals("picture")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					// The picture is keyed by the rowid of the form_data row inserted just above,
					// so it can only be written after that insert.
					deleteSmallPicture(formId, formData.getField().getId());
					insertSmallPicture(formId, formData.getField().getId(),
							getTempSmallPicture(formId, formData.getField().getId()));
				}
				if (formData.getField().getFieldType().equals("signature")
						&& formData.getValue() != null && !formData.getValue().equals("")) {
					deleteSmallPicture(formId, formData.getField().getId());
					insertSmallPicture(formId, formData.getField().getId(),
							getTempSmallPicture(formId, formData.getField().getId()));
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Links a temp child to its parent: the child's owner_form_id is set at the child's highest
	 * try, then the parent's field value and last_update are set at the parent's highest try. Each
	 * side uses its own try number, because copyTempFormToTempDB advances parent and child tries
	 * separately.
	 */
	public void setTempNewFormChild(long formId, long childFormId, long formDefFieldId, String value) {
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "setTempFormValueFormId");
		try {
			int editTryCount = getHighestEditTryForm(childFormId);
			ContentValues cv = new ContentValues();
			cv.put("owner_form_id", formId);
			db.update("form", cv, "id = ? and edit_try_count = ?",
					new String[]{String.valueOf(childFormId),
							String.valueOf(editTryCount)});
			editTryCount = getHighestEditTryForm(formId);
			Calendar time = Calendar.getInstance();
			ContentValues values = new ContentValues();
			values.put("value", value);
			values.put("last_update", GNATUtils.calendarDateTimeToString(time));
			db.update("form_data", values,
					"form_id = ? AND form_def_field_id = ? AND edit_try_count = ?",
					new String[]{String.valueOf(formId),
							String.valueOf(formDefFieldId), String.valueOf(editTryCount)});

			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Sets has_been_validated on the newest try of a temp form only; returns whether a row was
	 * updated.
	 */
	public boolean setValidatedTempForm(long formId) {
		boolean canUpdate = false;
		String editTryCount = String.valueOf(getHighestEditTryForm(formId));
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "setOwnerFormID");
		try {
			ContentValues movil = new ContentValues();
			movil.put("has_been_validated", true);
			canUpdate = db.update("form", movil, "id = ? AND edit_try_count = ?",
					new String[]{String.valueOf(formId), editTryCount}) > 0;
			Log.i("GNAT Mobile", "canUpdate[setValidatedTempForm(" + formId + ")]: " + canUpdate);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			canUpdate = false;
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return canUpdate;
	}

	/**
	 * Clears has_been_validated on a saved form; true when a row changed, false on no row or an
	 * error.
	 */
	public boolean setInvalidForm(long formId) {
		boolean result = false;
		SQLiteDatabase db = gnatHelper.getWritableDatabase();
		db = GNATDbHelper.beginTransaction(db, "setInvalidForm");
		try {
			ContentValues values = new ContentValues();
			values.put("has_been_validated", false);
			result = db.update("form", values, "id = ?",
					new String[]{String.valueOf(formId)}) > 0;
			Log.i("GNAT Mobile", "canUpdate[setInvalidForm(" + formId + ")]: " + result);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Clears has_been_validated on every try of a temp form, whereas setValidatedTempForm touches
	 * only the newest try.
	 */
	public boolean setInvalidTempForm(long formId) {
		boolean result = false;
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "setInvalidTempForm");
		try {
			ContentValues values = new ContentValues();
			values.put("has_been_validated", false);
			result = db.update("form", values, "id = ?",
					new String[]{String.valueOf(formId)}) > 0;
			Log.i("GNAT Mobile", "canUpdate[setInvalidTempForm(" + formId + ")]: " + result);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
			result = false;
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Returns field name to raw value for a saved form, or null when the form has no data rows; an
	 * empty map is never returned.
	 */
	public LinkedHashMap<String, String> getSubFormData(long formId) {
		LinkedHashMap<String, String> result = null;
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getSubFormData");
		try {
			Cursor cursor = db.rawQuery("SELECT fdf.field_name, fd.value "
					+ " FROM form_def_field fdf, form_data fd "
					+ " WHERE fdf.id = fd.form_def_field_id AND fd.form_id = ?",
					new String[]{String.valueOf(formId)});
			if (cursor.moveToFirst()) {
				result = new LinkedHashMap<>();
				do {
					result.put(cursor.getString(0), cursor.getString(1));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Temp version of getSubFormData at the highest try found among the form's data rows,
	 * translating each field id to its name through the main database. Rows whose field id has no
	 * definition are skipped. Returns null when there is no data row at that try.
	 */
	public LinkedHashMap<String, String> getTempSubFormData(long formId) {
		LinkedHashMap<String, String> result = null;
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		SQLiteDatabase mainDb = gnatHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "getTempSubFormData");
		mainDb = GNATDbHelper.beginTransaction(mainDb, "getTempSubFormData");
		try {
			// The try comes from getHighestEditTryFormData, the maximum over form_data rows,
			// whereas most other temp readers use the maximum over form rows.
			String editTryCount = String.valueOf(getHighestEditTryFormData(formId));
			Cursor cursor = db.rawQuery("SELECT fd.form_def_field_id, fd.value FROM form_data fd WHERE fd.form_id = ? AND edit_try_count = ?",
					new String[]{String.valueOf(formId), editTryCount});

			if (cursor.moveToFirst()) {
				result = new LinkedHashMap<>();
				do {
					Cursor cursor2 = mainDb.rawQuery("SELECT fdf.field_name FROM form_def_field fdf WHERE fdf.id = ?",
							new String[]{cursor.getString(0)});
					if (cursor2.moveToFirst()) {
						result.put(cursor2.getString(0), cursor.getString(1));
					}
					cursor2.close();
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.setTransactionSuccessful();
			mainDb.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
			mainDb.endTransaction();
		}
		db.releaseReference();
		mainDb.releaseReference();
		return result;
	}

	/**
	 * Returns the child form id stored in a saved "form" field, or 0 when the field has no row, is
	 * NULL or is "". The value is read with getInt.
	 */
	public long getSubFormId(long formId, long formDefFieldId) {
		long result = 0;
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getSubFormId");
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT value FROM form_data "
									+ " WHERE form_id = ? AND form_def_field_id = ?",
							new String[]{String.valueOf(formId),
									String.valueOf(formDefFieldId)});
			if (cursor.moveToFirst()) {
				// isNull is tested first, so getString is not called on a NULL column.
				if (!cursor.isNull(0) && !cursor.getString(0).equals(""))
					result = cursor.getInt(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Same as getSubFormId but in temp, taking the row from the highest try that has one for this
	 * field.
	 */
	public long getTempSubFormId(long formId, long formDefFieldId) {
		long result = 0;
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "getTempSubFormId");
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT value FROM form_data "
									+ " WHERE form_id = ? AND form_def_field_id = ? "
									+ " ORDER BY edit_try_count DESC LIMIT 1",
							new String[]{String.valueOf(formId),
									String.valueOf(formDefFieldId)});
			if (cursor.moveToFirst()) {
				if (!cursor.isNull(0) && !cursor.getString(0).equals(""))
					result = cursor.getInt(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Returns the last_update text of one saved field: "" when there is no row, null when the
	 * column is NULL, so callers can tell the two apart.
	 */
	public String getSubFormLastUpdate(long formId, long formDefFieldId) {
		String result = "";
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getSubFormLastUpdate");
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT last_update FROM form_data "
									+ " WHERE form_id = ? AND form_def_field_id = ?",
							new String[]{String.valueOf(formId),
									String.valueOf(formDefFieldId)});
			if (cursor.moveToFirst()) {
				result = cursor.isNull(0) ? null : cursor.getString(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Temp counterpart of getSubFormLastUpdate, reading the newest try's row for this field; the
	 * same "" versus null distinction holds.
	 */
	public String getTempSubFormLastUpdate(long formId, long formDefFieldId) {
		String result = "";
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "getTempSubFormLastUpdate");
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT last_update FROM form_data "
									+ " WHERE form_id = ? AND form_def_field_id = ? "
									+ " ORDER BY edit_try_count DESC LIMIT 1",
							new String[]{String.valueOf(formId),
									String.valueOf(formDefFieldId)});
			if (cursor.moveToFirst()) {
				result = cursor.isNull(0) ? null : cursor.getString(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Returns the newest temp value of one field, giving "" for both an absent row and a NULL
	 * value.
	 */
	public String getTempAttributeValue(long formId, long formDefFieldId) {
		String result = "";
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "getTempAttributeValue");
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT value FROM form_data "
									+ " WHERE form_id = ? AND form_def_field_id = ? "
									+ " ORDER BY edit_try_count DESC LIMIT 1",
							new String[]{String.valueOf(formId),
									String.valueOf(formDefFieldId)});
			if (cursor.moveToFirst()) {
				if (!cursor.isNull(0))
					result = cursor.getString(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * True when any non-null temp value of the form differs from formData, matched by field name.
	 * A field absent from formData counts as changed, since its value is compared with null.
	 * Example: temp a="1", b="2" against {a:"1", b:"3"} gives true, and against {a:"1"} also true.
	 * Data rows of every try are compared.
	 */
	public boolean hasChangeTempForm(long formId,
									 LinkedHashMap<String, String> formData) {

		boolean result = false;
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "hasChangeTempSubForm");
		SQLiteDatabase mainDb = gnatHelper.getReadableDatabase();
		mainDb = GNATDbHelper.beginTransaction(mainDb, "hasChangeTempSubForm");
		try {
			Cursor cursor = db.rawQuery("SELECT fd.form_def_field_id, fd.value "
							+ " FROM form_data fd "
							+ " WHERE fd.form_id = ? AND fd.value IS NOT NULL",
					new String[]{String.valueOf(formId)});

			if (cursor.moveToFirst()) {
				do {
					Cursor cursor2 = mainDb.rawQuery("SELECT fdf.field_name FROM form_def_field fdf WHERE fdf.id = ?",
							new String[]{cursor.getString(0)});
					if (cursor2.moveToFirst()) {
						// The IS NOT NULL filter means cursor.getString(1) is never null at this
						// point.
						if (!cursor.getString(1).equals(formData.get(cursor2.getString(0)))) {
							result = true;
						}
					}
					cursor2.close();
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.setTransactionSuccessful();
			mainDb.setTransactionSuccessful();

		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
			mainDb.endTransaction();
		}
		db.releaseReference();
		mainDb.releaseReference();


		return result;
	}

	/**
	 * True when the temp form has more than one data row with a non-null, non-empty value, so a
	 * single filled field is not enough. Example: values "", "x", "y" give two rows and true; ""
	 * and "x" give one row and false.
	 */
	public boolean hasChangeTempEmptyForm(long formId) {

		boolean result = false;
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "hasChangeTempEmptySubForm");
		try {

			Cursor cursor = db.rawQuery("SELECT fd.value "
							+ " FROM form_data fd "
							+ " WHERE fd.form_id = ? AND fd.value IS NOT NULL AND fd.value != ''",
					new String[]{String.valueOf(formId)});
			// The whole result set is counted, across every try of the form.
			if (cursor.getCount() > 1)
				result = true;

			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();

		return result;

	}


	/**
	 * Compares a temp sub-form with entry pos of formData, considering only optional and mandatory
	 * fields. When pos is past the end of the list, any non-empty value counts as a change;
	 * otherwise a value differing from the entry's value for that field does. NULL values never
	 * count.
	 */
	public boolean hasChangeListTempSubForm(long formTempId, int pos, List<LinkedHashMap<String, String>> formData) {

		boolean result = false;

		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "hasChangeTempSubForm");
		SQLiteDatabase mainDb = gnatHelper.getReadableDatabase();
		mainDb = GNATDbHelper.beginTransaction(mainDb, "hasChangeTempSubForm");

		try {

			Cursor cursor = db.rawQuery("SELECT fd.form_def_field_id, fd.value "
							+ " FROM form_data fd "
							+ " WHERE fd.form_id = ?",
					new String[]{String.valueOf(formTempId)});

			if (cursor.moveToFirst()) {
				do {
					Cursor cursor2 = mainDb.rawQuery("SELECT fdf.field_name FROM form_def_field fdf "
									+ " WHERE fdf.id = ?"
									+ " AND fdf.attribute_spec IN(?,?)",
							new String[]{cursor.getString(0), "optional", "mandatory"});
					if (cursor2.moveToFirst()) {
						if (pos < formData.size()) {
							if (!cursor.isNull(1) && !cursor.getString(1).equals(formData.get(pos).get(cursor2.getString(0)))) {
								result = true;
							}
						} else {
							if (!cursor.isNull(1) && !cursor.getString(1).equals("")) {
								result = true;
							}
						}
					}
					cursor2.close();
				} while (cursor.moveToNext());
			}

			cursor.close();
			db.setTransactionSuccessful();
			mainDb.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			mainDb.endTransaction();
		}
		db.releaseReference();
		mainDb.releaseReference();

		return result;

	}


	/**
	 * True only when pos is past the end of formData and every optional or mandatory field of the
	 * temp form is NULL or empty. count tallies empty such fields, count_true all such fields.
	 * Example: pos 3, list size 2, three such fields all empty gives 3 == 3 and true; one filled
	 * gives 2 and 3, false. With pos inside the list count stays 0, so true needs zero such
	 * fields.
	 */
	public boolean hasDeleteListTempSubForm(long formTempId, int pos, List<LinkedHashMap<String, String>> formData) {

		boolean result = false;

		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "hasChangeTempSubForm");
		SQLiteDatabase mainDb = gnatHelper.getReadableDatabase();
		mainDb = GNATDbHelper.beginTransaction(mainDb, "hasChangeTempSubForm");
		try {

			Cursor cursor = db.rawQuery("SELECT fd.form_def_field_id, fd.value "
							+ " FROM form_data fd "
							+ " WHERE fd.form_id = ?",
					new String[]{String.valueOf(formTempId)});
			if (cursor.moveToFirst()) {
				int count = 0;
				int count_true = 0;
				do {
					Cursor cursor2 = mainDb.rawQuery("SELECT fdf.field_name FROM form_def_field fdf "
									+ " WHERE fdf.id = ?"
									+ " AND fdf.attribute_spec IN(?,?)",
							new String[]{cursor.getString(0), "optional", "mandatory"});
					if (cursor2.moveToFirst()) {
						if (pos >= formData.size() && (cursor.isNull(1) || cursor.getString(1).equals(""))) {
							count++;
						}
						count_true++;
					}
					cursor2.close();
				} while (cursor.moveToNext());
				if (count_true == count)
					result = true;
			}

			// A form with no data rows never enters the block above and keeps false.
			cursor.close();
			db.setTransactionSuccessful();
			mainDb.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			mainDb.endTransaction();
		}
		db.releaseReference();
		mainDb.releaseReference();
		return result;
	}

	public void updateLastUpdateTempFormAttribute(long formId, long formDefFieldId) {
		updateLastUpdateAndValueTempFormAttribute(formId, formDefFieldId, null);
	}

	/**
	 * Stamps the current time on one temp field at every try, and also sets its value when value
	 * is non-null; a null value leaves the stored value untouched, which
	 * updateLastUpdateTempFormAttribute relies on.
	 */
	public void updateLastUpdateAndValueTempFormAttribute(long formId, long formDefFieldId, String value) {
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "updateLastUpdateTempFormAttribute");
		try {
			ContentValues values = new ContentValues();
			if (value != null)
				values.put("value", value);
			values.put("last_update", GNATUtils.calendarDateTimeToString(Calendar.getInstance()));
			db.update("form_data", values,
					"form_id = ? AND form_def_field_id = ?",
					new String[]{String.valueOf(formId),
							String.valueOf(formDefFieldId)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Deletes all temp data rows of emptyFormId, then writes value and lastUpdate into the given
	 * field of formId at every try; a null lastUpdate is stored as NULL. There is no catch here,
	 * so an exception reaches the caller after the transaction ends without success.
	 */
	public void updateTempEmptyFormAttribute(long emptyFormId, String value,
											 String lastUpdate, long formId, long formDefFieldId) {
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "updateTempEmptyFormAttribute");
		try {
			db.delete("form_data", "form_id = ?", new String[]{String.valueOf(emptyFormId)});
			ContentValues values = new ContentValues();
			values.put("value", value);
			if (lastUpdate == null)
				values.putNull("last_update");
			else
				values.put("last_update", lastUpdate);
			db.update("form_data", values,
					"form_id = ? AND form_def_field_id = ?",
					new String[]{String.valueOf(formId),
							String.valueOf(formDefFieldId)});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}

	/**
	 * Removes one child from a temp list: the owner's field gets the given value and a fresh
	 * timestamp, and the child's form and data rows are deleted. One try number, the owner's
	 * highest, is used for all three statements, so the child's rows are deleted only at that try.
	 */
	public void deleteTempSubFormFromListForm(long document_id, long ownerOpener,
											  long fieldValue, String value) {
		SQLiteDatabase db = dbTempHelper.getWritableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "deleteTempSubFormFromListForm");
		try {
			int editTryCount = getHighestEditTryForm(ownerOpener);
			ContentValues values = new ContentValues();
			values.put("value", value);
			values.put("last_update", GNATUtils.calendarDateTimeToString(Calendar.getInstance()));
			db.update("form_data", values, "form_id = ? AND form_def_field_id = ? AND edit_try_count = ?",
					new String[]{String.valueOf(ownerOpener), String.valueOf(fieldValue), String.valueOf(editTryCount)});
			db.delete("form", "id = ? AND edit_try_count = ?", new String[]{String.valueOf(document_id), String.valueOf(editTryCount)});
			db.delete("form_data", "form_id = ? AND edit_try_count = ?", new String[]{String.valueOf(document_id), String.valueOf(editTryCount)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
	}


	/**
	 * Returns the JSON array stored as attribute_order_for_grid on the definition a "form" field
	 * points to; the argument is matched against the relation's form_def_field_id. Returns null
	 * when no such definition has a non-empty value or the text is not a JSON array, the latter
	 * logged remotely.
	 */
	public JSONArray getFormAttributesOrder(long formDefId) {
		JSONArray result = null;
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		db = GNATDbHelper.beginTransaction(db, "getFormAttributesOrder");
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT fd.attribute_order_for_grid "
									+ " FROM form_def fd "
									+ " INNER JOIN form_def_field_form_def_relation fdffdr "
									+ " ON fdffdr.form_def_id = fd.id "
									+ " WHERE fdffdr.form_def_field_id = ? "
									+ " AND fd.attribute_order_for_grid IS NOT NULL "
									+ " AND fd.attribute_order_for_grid != '' ",
							new String[]{String.valueOf(formDefId)});
			if (cursor.moveToFirst()) {
				try {
					result = new JSONArray(cursor.getString(0));
				} catch (JSONException e) {
					RemoteLog.error(context, e);
				}
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			RemoteLog.error(context, e);
		} finally {
			db.endTransaction();
		}
		db.releaseReference();
		return result;
	}

	/**
	 * Counts every row in the main form table, without opening a transaction.
	 */
	public int getFormCount() {
		SQLiteDatabase db = gnatHelper.getReadableDatabase();
		int count = 0;
		if (db != null) {
			Cursor c = db.rawQuery("SELECT COUNT(1) AS total FROM form", null);
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		}
		db.releaseReference();
		return count;
	}

	// Test function
	public void testShowFormData(long formId) {

		// Logs, under the tag "Test", the temp form row, its definition and fields from the main
		// database, then the form_data rows of this id in temp and in main, so the two copies can
		// be compared.
		SQLiteDatabase db = dbTempHelper.getReadableDatabase();
		db = GNATTempDbHelper.beginTransaction(db, "logearDatosFormulario");

		SQLiteDatabase gnatHelperDB = gnatHelper.getReadableDatabase();
		gnatHelperDB = GNATDbHelper.beginTransaction(gnatHelperDB, "logearDatosFormulario");

		String sql;

		Log.i("Test", "-------------------------- logearDatosFormulario");

		try {

			sql = "SELECT id, form_def_id, owner_form_id, has_been_validated FROM form WHERE id = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(formId)});

			if (cursor.moveToFirst()) {

				// -------------------------------------
				Log.i("Test", "---------------------- form");

				long id = cursor.getLong(0);
				long formDefId = cursor.getLong(1);
				long ownerFormId = cursor.getLong(2);
				boolean hasBeenValidated = cursor.getInt(3) == 1;

				Log.i("Test", "formId: " + String.valueOf(id));
				Log.i("Test", "formDefId: " + String.valueOf(formDefId));
				Log.i("Test", "ownerFormId: " + String.valueOf(ownerFormId));
				Log.i("Test", "hasBeenValidated: " + hasBeenValidated);

				// -------------------------------------
				Log.i("Test", "---------------------- form_def");

				sql = "SELECT name, display_name FROM form_def WHERE id = ?";
				Cursor cursor2 = gnatHelperDB.rawQuery(sql, new String[]{String.valueOf(formDefId)});

				if (cursor2.moveToFirst()) {

					String name = cursor2.getString(0);
					String displayName = cursor2.getString(1);

					Log.i("Test", "name: " + name);
					Log.i("Test", "displayName: " + displayName);

				}
				cursor2.close();

				// -------------------------------------
				Log.i("Test", "---------------------- form_def_field");

				sql = "SELECT id, field_name, field_type, display_name FROM form_def_field WHERE form_def_id = ?";
				cursor2 = gnatHelperDB.rawQuery(sql, new String[]{String.valueOf(formDefId)});

				if (cursor2.moveToFirst()) {
					do {

						long formDefFieldId = cursor2.getLong(0);
						String fieldName = cursor2.getString(1);
						String fieldType = cursor2.getString(2);
						String displayName = cursor2.getString(3);

						Log.i("Test", "formDefFieldId: " + formDefFieldId);
						Log.i("Test", "fieldName: " + fieldName);
						Log.i("Test", "fieldType: " + fieldType);
						Log.i("Test", "displayName: " + displayName);
						Log.i("Test", "---------");

					} while (cursor2.moveToNext());
				}
				cursor2.close();

			}
			cursor.close();

			// -------------------------------------
			Log.i("Test", "---------------------- datos_temporales - form_data");

			sql = "SELECT rowid, form_id, form_def_field_id, value, last_update, regex_validator, hint FROM form_data WHERE form_id = ?";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(formId)});

			if (cursor.moveToFirst()) {
				do {

					long rowid = cursor.getLong(0);
					long formData_formId = cursor.getLong(1);
					long formDataFormDefFieldId = cursor.getLong(2);
					String value = cursor.getString(3);
					String lastUpdate = cursor.getString(4);
					String regexValidator = cursor.getString(5);
					String hint = cursor.getString(6);

					Log.i("Test", "rowid: " + rowid);
					Log.i("Test", "rowFormId: " + formData_formId);
					Log.i("Test", "formDefFieldId: " + formDataFormDefFieldId);
					Log.i("Test", "value: " + value);
					Log.i("Test", "lastUpdate: " + lastUpdate);
					Log.i("Test", "regexValidator: " + regexValidator);
					Log.i("Test", "hint: " + hint);
					Log.i("Test", "---------");

				} while (cursor.moveToNext());
			}
			cursor.close();

			// -------------------------------------
			Log.i("Test", "---------------------- datos_reales: form_data");

			sql = "SELECT rowid, form_id, form_def_field_id, value, last_update, regex_validator, hint FROM form_data WHERE form_id = ?";
			cursor = gnatHelperDB.rawQuery(sql, new String[]{String.valueOf(formId)});

			if (cursor.moveToFirst()) {
				do {

					long rowid = cursor.getLong(0);
					long formData_formId = cursor.getLong(1);
					long formDataFormDefFieldId = cursor.getLong(2);
					String value = cursor.getString(3);
					String lastUpdate = cursor.getString(4);
					String regexValidator = cursor.getString(5);
					String hint = cursor.getString(6);

					Log.i("Test", "rowid: " + rowid);
					Log.i("Test", "rowFormId: " + formData_formId);
					Log.i("Test", "formDefFieldId: " + formDataFormDefFieldId);
					Log.i("Test", "value: " + value);
					Log.i("Test", "lastUpdate: " + lastUpdate);
					Log.i("Test", "regexValidator: " + regexValidator);
					Log.i("Test", "hint: " + hint);
					Log.i("Test", "---------");

				} while (cursor.moveToNext());
			}
			cursor.close();


			db.setTransactionSuccessful();
			gnatHelperDB.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			gnatHelperDB.endTransaction();
		}
		db.releaseReference();
		gnatHelperDB.releaseReference();


	}

	/**
	 * One form definition loaded by name, with its validations and fields, plus methods that
	 * create, fill and update form rows of that definition in either database. The id field is the
	 * form_def id; the form ids these methods take or return are separate values.
	 */
	public class FormInstance {

		private long id;
		private String name;
		private String displayName;
		private String initExpression;
		private String saveExpression;
		private String actionExpression;
		private boolean canBeRemoteForm;
		private ArrayList<FormValidation> validations;
		private ArrayList<FormField> fields;
		private ArrayList<FormRecord> records;

		/**
		 * Runs three queries in one transaction. An unknown name leaves id at 0 and the strings
		 * null, and the two later queries for id 0 then find no rows. validations and fields stay
		 * null rather than empty when the definition has none, so code iterating getFields must
		 * allow for null.
		 */
		FormInstance(String formName) {
			this.name = formName;
			SQLiteDatabase db =  gnatHelper.getReadableDatabase();
			db = GNATDbHelper.beginTransaction(db, "FormInstance");
			try {
				String sql = "SELECT id, display_name, init_expression, save_expression, " +
						"action_expression, can_be_remote_form " +
						" FROM form_def " +
						"WHERE name = ?";
				Cursor cursor = db.rawQuery(sql, new String[]{formName});
				if (cursor.moveToFirst()) {
					id = cursor.getLong(0);
					displayName = cursor.getString(1);
					initExpression = cursor.getString(2);
					saveExpression = cursor.getString(3);
					actionExpression = cursor.getString(4);
					canBeRemoteForm = cursor.getInt(5) == 1;
				}
				cursor.close();

				sql = "SELECT id, predicate, message, warning " +
						"FROM form_validation " +
						"WHERE form_def_id = ? " +
						"ORDER BY id ";
				cursor = db.rawQuery(sql, new String[]{id + ""});
				if (cursor.moveToFirst()) {
					validations = new ArrayList<>();
					do {
						validations.add(new FormValidation(
								cursor.getLong(0),
								cursor.getString(1),
								cursor.getString(2),
								cursor.getInt(3) == 1));
					} while (cursor.moveToNext());
				}
				cursor.close();

				sql = "SELECT id " +
						"FROM form_def_field " +
						"WHERE form_def_id = ?";
				cursor = db.rawQuery(sql, new String[]{id + ""});
				if (cursor.moveToFirst()) {
					fields = new ArrayList<>();
					do {
						// Each field is loaded through getFieldById, so FormField construction
						// stays in one place.
						fields.add(getFieldById(cursor.getLong(0)));
					} while (cursor.moveToNext());
				}
				cursor.close();

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();
		}

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getInitExpression() {
			return initExpression;
		}

		public String getSaveExpression() {
			return saveExpression;
		}

		public String getActionExpression() {
			return actionExpression;
		}

		public boolean getCanBeRemoteForm() {
			return canBeRemoteForm;
		}

		public ArrayList<FormValidation> getValidations() {
			return validations;
		}

		public ArrayList<FormField> getFields() {
			return fields;
		}

		public ArrayList<FormRecord> getRecords() {
			return records;
		}

		/**
		 * Inserts an empty form row with an id from getNewFormId rather than one chosen by the
		 * table, so the id is above any id in use in the temp database. Returns db.insert's row
		 * id, which for this integer key equals the chosen id, or -1 on failure.
		 */
		public long insertForm() {
			long result;
			SQLiteDatabase db = gnatHelper.getWritableDatabase();
			db = GNATDbHelper.beginTransaction(db, "insert");

			try {
				ContentValues values = new ContentValues();
				values.put("id", getNewFormId());
				values.put("form_def_id", id);
				result = db.insert("form", null, values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();

			return result;
		}

		/**
		 * Creates a form row, then one data row per field of the definition, looked up in formData
		 * by field name. The local id is the new form id, while this.id is still the definition id
		 * used in the field query. Every field needs an entry in formData, since inputData is
		 * dereferenced without a null check.
		 */
		public long insertForm(LinkedHashMap<String, FormData> formData) {
			long id = insertForm();
			SQLiteDatabase db = gnatHelper.getWritableDatabase();
			db = GNATDbHelper.beginTransaction(db, "insert");
			try {
				if (formData != null) {
					Cursor cursor = db.rawQuery(
							"SELECT id, field_name FROM form_def_field WHERE form_def_id = ?",
							new String[]{this.id + ""}
					);
					if (cursor.moveToFirst()) {
						do {
							FormData inputData = formData.get(cursor.getString(1));
							ContentValues values = new ContentValues();
							values.put("form_id", id);
							values.put("form_def_field_id", cursor.getInt(0));
							if (inputData.getValue() == null)
								values.putNull("value");
							else
								values.put("value", inputData.getValue());
							values.put("last_update", GNATUtils.calendarDateTimeToString(inputData.getLastUpdate()));
							values.put("regex_validator", inputData.getRegexValidator());
							values.put("hint", inputData.getHint());
							db.insert("form_data", null, values);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();

			return id;
		}

		/**
		 * Fills data rows for an existing form id. Fields absent from formData get a row of NULLs,
		 * so each field of the definition gets one row per call. A null map writes nothing.
		 */
		public void insertForm(long id, LinkedHashMap<String, FormData> formData) {
			SQLiteDatabase db = gnatHelper.getWritableDatabase();
			db = GNATDbHelper.beginTransaction(db, "insert");
			try {
				if (formData != null) {
					Cursor cursor = db.rawQuery(
							"SELECT id, field_name, field_type FROM form_def_field WHERE form_def_id = ?",
							new String[]{this.id + ""}
					);
					if (cursor.moveToFirst()) {
						do {
							FormData inputData = formData.get(cursor.getString(1));
							ContentValues values = new ContentValues();
							values.put("form_id", id);
							values.put("form_def_field_id", cursor.getInt(0));
							if (inputData != null) {
								values.put("value", inputData.getValue());
								values.put("last_update", GNATUtils.calendarDateTimeToString(inputData.getLastUpdate()));
								values.put("regex_validator", inputData.getRegexValidator());
								values.put("hint", inputData.getHint());
							} else {
								values.putNull("value");
								values.putNull("last_update");
								values.putNull("regex_validator");
								values.putNull("hint");
							}
							db.insert("form_data", null, values);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();
		}

		/**
		 * Reads the counter SQLite keeps in sqlite_sequence for the form table, i.e. the largest
		 * id the table has ever held, even if that row was later deleted; -1 when no counter row
		 * exists.
		 */
		private long getMaxFormId() {
			long maxId;
			SQLiteDatabase db = gnatHelper.getReadableDatabase();
			db = GNATDbHelper.beginTransaction(db, "getMaxFormId");
			try {
				Cursor cursor = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name='form'", null);
				maxId = (cursor.moveToFirst() ? cursor.getLong(0) : -1);
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();
			return maxId;
		}

		/**
		 * Reads MAX(id) over the temp form rows, which reflects only rows still present.
		 */
		private long getMaxTempFormId() {
			long maxTempFormId;
			SQLiteDatabase db = dbTempHelper.getReadableDatabase();
			db = GNATTempDbHelper.beginTransaction(db, "getMaxTempFormId");
			try {
				Cursor cursor = db.rawQuery("SELECT MAX(id) FROM form", null);
				maxTempFormId = (cursor.moveToFirst() ? cursor.getLong(0) : -1);
				cursor.close();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();
			return maxTempFormId;
		}

		/**
		 * Picks the next id above both values, so a new form id is above every id issued in main
		 * and every id present in temp. Example: main counter 40 and temp max 43 give 44; main 50
		 * and temp 43 give 51. When both come back as -1 the sum is 0, and the last line turns it
		 * into 1.
		 */
		private long getNewFormId() {
			long newFormId;
			long maxFormId = getMaxFormId();
			long maxTempFormId = getMaxTempFormId();
			if (maxFormId >= maxTempFormId)
				newFormId = maxFormId + 1;
			else
				newFormId = maxTempFormId + 1;
			return newFormId != 0 ? newFormId : 1;
		}

		/**
		 * Creates the temp form row at edit try 1 with a new id. The value returned is the id
		 * chosen by getNewFormId, not db.insert's result.
		 */
		public long insertTempForm() {
			long result;
			SQLiteDatabase db = dbTempHelper.getWritableDatabase();
			db = GNATTempDbHelper.beginTransaction(db, "insertTempForm");
			try {
				ContentValues values = new ContentValues();
				result = getNewFormId();
				values.put("id", result);
				values.put("form_def_id", this.id);
				values.put("edit_try_count", 1);
				db.insert("form", null, values);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();
			return result;
		}

		/**
		 * Creates a temp form and its data rows at try 1, taking the field list from the main
		 * database. The form row is created only once the definition is known to have at least one
		 * field; otherwise -1 is returned and nothing is written. As in insertForm(map), every
		 * field needs an entry in formData.
		 */
		public long insertTempForm(LinkedHashMap<String, FormData> formData) {
			long id = -1;
			SQLiteDatabase db = dbTempHelper.getWritableDatabase();
			db = GNATTempDbHelper.beginTransaction(db, "insertTempForm");
			SQLiteDatabase mainDb = gnatHelper.getReadableDatabase();
			mainDb = GNATDbHelper.beginTransaction(mainDb, "insertTempForm");
			try {
				if (formData != null) {
					Cursor cursor = mainDb.rawQuery(
							"SELECT id, field_name FROM form_def_field WHERE form_def_id = ?",
							new String[]{String.valueOf(this.id)}
					);
					if (cursor.moveToFirst()) {
						id = insertTempForm();
						do {
							FormData inputData = formData.get(cursor.getString(1));
							ContentValues values = new ContentValues();
							values.put("form_id", id);
							values.put("form_def_field_id", cursor.getInt(0));
							if (inputData.getValue() == null)
								values.putNull("value");
							else
								values.put("value", inputData.getValue());
							values.put("last_update", GNATUtils.calendarDateTimeToString(inputData.getLastUpdate()));
							values.put("regex_validator", inputData.getRegexValidator());
							values.put("hint", inputData.getHint());
							values.put("edit_try_count", 1);
							db.insert("form_data", null, values);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				db.setTransactionSuccessful();
				mainDb.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				mainDb.endTransaction();
			}
			db.releaseReference();
			mainDb.releaseReference();
			return id;
		}

		public void insertTempForm(long id, LinkedHashMap<String, FormData> formData) {
			SQLiteDatabase db = dbTempHelper.getWritableDatabase();
			db = GNATTempDbHelper.beginTransaction(db, "insertTempForm");
			SQLiteDatabase mainDb = gnatHelper.getReadableDatabase();
			mainDb = GNATDbHelper.beginTransaction(mainDb, "insertTempForm");
			try {
				if (formData != null) {
					// Data rows are tagged with the form's current highest try, so the form row
					// must already exist; insertRemoteFormInTempDB creates it just before calling
					// this.
					String editTryCount = String.valueOf(getHighestEditTryForm(id));
					Cursor cursor = mainDb.rawQuery(
							"SELECT id, field_name, field_type FROM form_def_field WHERE form_def_id = ?",
							new String[]{String.valueOf(this.id)}
					);
					if (cursor.moveToFirst()) {
						do {
							FormData inputData = formData.get(cursor.getString(1));
							ContentValues values = new ContentValues();
							values.put("form_id", id);
							values.put("form_def_field_id", cursor.getInt(0));
							values.put("edit_try_count", editTryCount);
							if (inputData != null) {
								values.put("value", inputData.getValue());
								values.put("last_update", GNATUtils.calendarDateTimeToString(inputData.getLastUpdate()));
								values.put("regex_validator", inputData.getRegexValidator());
								values.put("hint", inputData.getHint());
							} else {
								values.putNull("value");
								values.putNull("last_update");
								values.putNull("regex_validator");
								values.putNull("hint");
							}
							db.insert("form_data", null, values);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				db.setTransactionSuccessful();
				mainDb.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				mainDb.endTransaction();
			}
			db.releaseReference();
			mainDb.releaseReference();
		}

		/**
		 * Deletes a saved form row and its data rows by id. Returns true once committed, or false
		 * after printing an exception.
		 */
		public boolean deleteForm(long id) {

			boolean result = false;
			SQLiteDatabase db = gnatHelper.getWritableDatabase();
			db = GNATDbHelper.beginTransaction(db, "deleteForm");
			try {
				db.delete("form", "id = ?", new String[]{String.valueOf(id)});
				db.delete("form_data", "form_id = ?", new String[]{String.valueOf(id)});
				db.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			db.releaseReference();
			return result;
		}

		/**
		 * Writes changed values only: for each field of the definition, SQL compares the stored
		 * value with the new one, and value and last_update are updated only when they differ. A
		 * field absent from updateData is compared as "". Returns true when the transaction
		 * commits.
		 */
		public boolean updateData(long id, LinkedHashMap<String, String> updateData) {
			Calendar time = Calendar.getInstance();
			boolean result = false;
			if (updateData != null) {
				SQLiteDatabase db = gnatHelper.getWritableDatabase();
				db = GNATDbHelper.beginTransaction(db, "updateData");
				try {
					Cursor cursor = db.rawQuery(
							"SELECT id, field_name FROM form_def_field WHERE form_def_id = ?",
							new String[]{String.valueOf(this.id)}
					);
					if (cursor.moveToFirst()) {
						do {
							String inputData = updateData.get(cursor.getString(1));
							String fieldId = cursor.getString(0);
							if (inputData == null) inputData = "";
							// "value = ?" yields 0 for a differing value; a field with no data row
							// for this form gives no cursor row, and no row is inserted for it.
							Cursor cursor2 = db.rawQuery("SELECT value = ? FROM form_data WHERE form_id = ? AND form_def_field_id = ?",
									new String[]{inputData, String.valueOf(id), fieldId});
							if (cursor2.moveToFirst() && cursor2.getInt(0) == 0) {
								ContentValues contentValues = new ContentValues();
								// The stored value is read from updateData again, not taken from
								// inputData, so a field absent from the map is written as NULL
								// rather than "".
								contentValues.put("value", updateData.get(cursor.getString(1)));
								contentValues.put("last_update", GNATUtils.calendarDateTimeToString(time));
								db.update("form_data", contentValues, "form_id = ? AND form_def_field_id = ?",
										new String[]{String.valueOf(id), fieldId});
							}
							cursor2.close();
						} while (cursor.moveToNext());
					}
					cursor.close();
					db.setTransactionSuccessful();
					result = true;
				} catch (Exception e) {
					RemoteLog.error(context, e);
				} finally {
					db.endTransaction();
				}
				db.releaseReference();
			}
			return result;
		}

		/**
		 * Temp version of updateData at the form's highest try, with field names and types read
		 * from the main database. Here a field absent from the map is stored as "".
		 */
		public boolean updateTempFormData(long tempFormId, LinkedHashMap<String, String> updateTempFormData) {
			String editTryCount = String.valueOf(getHighestEditTryForm(tempFormId));
			Calendar time = Calendar.getInstance();
			boolean result = false;
			if (updateTempFormData != null) {
				SQLiteDatabase db = dbTempHelper.getWritableDatabase();
				db = GNATTempDbHelper.beginTransaction(db, "updateTempFormData");
				SQLiteDatabase mainDb = gnatHelper.getReadableDatabase();
				mainDb = GNATDbHelper.beginTransaction(mainDb, "updateTempFormData");
				try {
					Cursor cursor = mainDb.rawQuery(
							"SELECT id, field_name, field_type FROM form_def_field WHERE form_def_id = ?",
							new String[]{String.valueOf(this.id)}
					);
					if (cursor.moveToFirst()) {
						do {
							String inputData = updateTempFormData.get(cursor.getString(1));
							String fieldId = cursor.getString(0);
							String fieldType = cursor.getString(2);
							if (inputData == null) inputData = "";
							Cursor cursor2 = db.rawQuery("SELECT value = ? FROM form_data WHERE form_id = ? AND form_def_field_id = ? AND edit_try_count = ?",
									new String[]{inputData, String.valueOf(tempFormId), fieldId, editTryCount});
							if (cursor2.moveToFirst() && cursor2.getInt(0) == 0) {
								ContentValues contentValues = new ContentValues();
								// Text and multi-line text values go through
								// GNATUtils.replaceSpaceChar only after the comparison above, so
								// the comparison uses the raw input and the stored value is the
								// converted one.
								if (fieldType.equals("text") || fieldType.equals("text_multiline")) {
									inputData = GNATUtils.replaceSpaceChar(inputData);
								}
								contentValues.put("value", inputData);
								contentValues.put("last_update", GNATUtils.calendarDateTimeToString(time));
								db.update("form_data", contentValues, "form_id = ? AND form_def_field_id = ? AND edit_try_count = ?",
										new String[]{String.valueOf(tempFormId), fieldId, editTryCount});
							}
							cursor2.close();
						} while (cursor.moveToNext());
					}
					cursor.close();
					db.setTransactionSuccessful();
					mainDb.setTransactionSuccessful();
					result = true;
				} catch (Exception e) {
					RemoteLog.error(context, e);
				} finally {
					db.endTransaction();
					mainDb.endTransaction();
				}
				db.releaseReference();
				mainDb.releaseReference();
			}
			return result;
		}

		/**
		 * Overwrites value, last_update, regex_validator and hint of every field of a saved form
		 * from updateData, without comparing. updateData needs an entry for every field of the
		 * definition; a null map does nothing.
		 */
		public void update(long id, LinkedHashMap<String, FormData> updateData) {
			if (updateData != null) {
				SQLiteDatabase db = gnatHelper.getWritableDatabase();
				db = GNATDbHelper.beginTransaction(db, "update");
				try {
					Cursor cursor = db.rawQuery(
							"SELECT id, field_name FROM form_def_field WHERE form_def_id = ?",
							new String[]{this.id + ""}
					);
					if (cursor.moveToFirst()) {
						do {
							FormData inputData = updateData.get(cursor.getString(1));
							ContentValues values = new ContentValues();
							values.put("value", inputData.getValue());
							values.put("last_update", GNATUtils.calendarDateTimeToString(inputData.getLastUpdate()));
							values.put("regex_validator", inputData.getRegexValidator());
							values.put("hint", inputData.getHint());
							db.update("form_data", values, "form_id = ? AND form_def_field_id = ?",
									new String[]{id + "", cursor.getString(0)});
						} while (cursor.moveToNext());
					}
					cursor.close();
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.releaseReference();
			}
		}

	}

	public class FormAlteration {

		public void addField() {

		}

		public void dropField() {

		}

		public void alterField() {

		}

	}

	/**
	 * Handle returned by createFormDef for adding fields and validations to the definition just
	 * created. Each add method checks id first and returns -1 without touching the database when
	 * the definition insert failed.
	 */
	public class FormCreation {

		/**
		 * Row id of the new form_def row, or -1 when that insert failed.
		 */
		long id;

		FormCreation(long lastInsertRowId) {
			id = lastInsertRowId;
		}


		/**
		 * Inserts one validation row for this definition from a FormValidation; returns its row id
		 * or -1.
		 */
		public long addValidation(FormValidation formValidation) {
			long result = -1;
			if (id != -1) {
				SQLiteDatabase db = gnatHelper
						.getWritableDatabase();
				db = GNATDbHelper.beginTransaction(db, "addValidation");
				try {
					ContentValues values = new ContentValues();
					values.put("form_def_id", id);
					values.put("predicate", formValidation.getPredicate());
					values.put("message", formValidation.getMessage());
					values.put("warning", formValidation.isWarning());
					result = db.insert("form_validation", null, values);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.releaseReference();
			}

			return result;
		}

		/**
		 * Inserts a field row from a FormField. The columns written are exactly those getFieldById
		 * reads back, minus id, so a column added here must also be added there to round-trip.
		 */
		public long addField(FormField formField) {

			long result = -1;

			if (id != -1) {
				SQLiteDatabase db = gnatHelper.getWritableDatabase();
				db = GNATDbHelper.beginTransaction(db, "addField");
				try {
					ContentValues values = new ContentValues();
					values.put("form_def_id", id);
					values.put("field_name", formField.getFieldName());
					values.put("field_type", formField.getFieldType());
					values.put("display_name", formField.getDisplayName());
					values.put("attribute_spec", formField.getAttributeSpec());
					values.put("default_expression", formField.getDefaultExpression());
					values.put("regex_validator", formField.getRegexValidator());
					values.put("hint", formField.getHint());
					values.put("sync_profile", formField.getSyncProfile());
					values.put("quality", formField.getQuality());
					values.put("capture_methods", formField.getCaptureMethods());
					values.put("additional_info", formField.getAdditionalInfo());
					values.put("barcode_types", formField.getBarcodeTypes());
					values.put("accuracy", formField.getAccuracy());
					values.put("timeout", formField.getTimeout());
					values.put("clear_on_focus", formField.clearOnFocus());
					values.put("cardinality", formField.getCardinality());
					values.put("primary_key", formField.getPrimaryKey());
					values.put("add_allowed", formField.allowsAdding());
					values.put("remove_allowed", formField.allowsRemoving());
					values.put("map_selection_allowed", formField.getMapSelectionAllowed());
					values.put("action_expression", formField.getActionExpression());

					result = db.insert("form_def_field", null, values);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.releaseReference();
			}
			return result;
		}

		/**
		 * Same insert as addValidation(FormValidation), with the three values passed directly.
		 */
		public long addValidation(String predicate, String message,
								  boolean warning) {
			long result = -1;
			if (id != -1) {
				SQLiteDatabase db = gnatHelper.getWritableDatabase();
				db = GNATDbHelper.beginTransaction(db, "addValidation");
				try {
					ContentValues values = new ContentValues();
					values.put("form_def_id", id);
					values.put("predicate", predicate);
					values.put("message", message);
					values.put("warning", warning);
					result = db.insert("form_validation", null, values);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.releaseReference();
			}

			return result;
		}

		/**
		 * Same insert as addField(FormField), with each column passed as an argument, in the order
		 * getFieldById reads them.
		 */
		public long addField(String fieldName, String fieldType,
							 String displayName, String attributeSpec,
							 String defaultExpression, String regexValidator,
							 String hint, String syncProfile,
							 String quality, String captureMethods,
							 String additionalInfo, String barcodeTypes,
							 String accuracy, String timeout,
							 boolean clearOnFocus, String cardinality,
							 String primaryKey,
							 boolean addAllowed, boolean removeAllowed,
							 boolean mapSelectionAllowed, String actionExpression
		) {

			long result = -1;

			if (id != -1) {
				SQLiteDatabase db = gnatHelper.getWritableDatabase();
				db = GNATDbHelper.beginTransaction(db, "addField");
				try {
					ContentValues values = new ContentValues();
					values.put("form_def_id", id);
					values.put("field_name", fieldName);
					values.put("field_type", fieldType);
					values.put("display_name", displayName);
					values.put("attribute_spec", attributeSpec);
					values.put("default_expression", defaultExpression);
					values.put("regex_validator", regexValidator);
					values.put("hint", hint);
					values.put("sync_profile", syncProfile);
					values.put("quality", quality);
					values.put("capture_methods", captureMethods);
					values.put("additional_info", additionalInfo);
					values.put("barcode_types", barcodeTypes);
					values.put("accuracy", accuracy);
					values.put("timeout", timeout);
					values.put("clear_on_focus", clearOnFocus);
					values.put("cardinality", cardinality);
					values.put("primary_key", primaryKey);
					values.put("add_allowed", addAllowed);
					values.put("remove_allowed", removeAllowed);
					values.put("map_selection_allowed", mapSelectionAllowed);
					values.put("action_expression", actionExpression);

					result = db.insert("form_def_field", null, values);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.releaseReference();
			}
			return result;
		}

	}

	/**
	 * One entry of getTempFormsToDelte: a temp form id paired with the try whose form and data
	 * rows deleteDataFromLastCanceledTry removes.
	 */
	private class FormToDelete {

		long formId;
		int editTryCount;

		FormToDelete(long formId, int editTryCount) {
			this.formId = formId;
			this.editTryCount = editTryCount;
		}
	}

}
