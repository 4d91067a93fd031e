/*
 * Shows the child forms linked to one form field as numbered rows, each labelled with its
 * non-empty values, and keeps their ids in formsChildIds, from which the field's value is built as
 * a comma-separated string. Rows are read from the temp store while the hosting FormDataActivity
 * is in edit mode and the field is writable, otherwise from the saved store. Adding creates a temp
 * child through the activity and opens it; removing deletes the temp child and hands the reduced
 * id string to the form manager. Each add or remove goes through changed(), which clears the error
 * marks, redraws, then runs the onChange callback.
 */
package com.zenlavan.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavan.FormData;
import com.zenlavan.FormField;
import com.zenlavan.FormManager;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.gnatmobile5.R;

import net.norlalix.plus.OsmandApplication;
import net.norlalix.plus.activities.OsmandIntents;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The sub-forms of a form field whose cardinality is above one: one row per child form, a tap on
 * a row opens it, and add/remove buttons while the form is edited.
 */
public class FormList extends LinearLayout {

	/**
	 * Request code used by openForm when it starts the child form screen; the result goes back to
	 * the host activity's onActivityResult.
	 */
	public static final int REQUEST_SUBFORMLIST = 1916;

	/**
	 * Child ids in row order: row i shows formsChildIds.get(i), and errorsInSubForms[i] marks that
	 * same row.
	 */
	private final List<Long> formsChildIds = new ArrayList<>();
	private final Activity activity;
	private final FormField field;
	/**
	 * Passed to createSubForm and to the child screen as CONTROL_POSITION.
	 */
	private final int controlPosition;
	private final long formParentId;
	private final FormManager formMgr;
	private final TextView lblError;
	private final LinearLayout layoutItems;
	private final Button btnAdd;
	private boolean allowAddition;
	private boolean allowRemoval;
	/**
	 * Flags indexed by row position, set through setError; null means no row is marked.
	 */
	private boolean[] errorsInSubForms;
	private Runnable onChange;

	public FormList(Context context, FormField field, FormData data, int layout, long formId) {
		super(context);
		setOrientation(VERTICAL);
		// The context must be an Activity, or this cast throws ClassCastException.
		this.activity = (Activity) context;
		this.field = field;
		this.controlPosition = layout;
		this.formParentId = formId;
		this.formMgr = ((OsmandApplication) activity.getApplication()).getFormManager();
		this.allowAddition = field.allowsAdding();
		this.allowRemoval = field.allowsRemoving();

		layoutItems = new LinearLayout(context);
		layoutItems.setOrientation(VERTICAL);
		addView(layoutItems);

		lblError = new TextView(context);
		lblError.setTextColor(Color.RED);
		lblError.setVisibility(GONE);
		addView(lblError);

		btnAdd = new Button(context);
		btnAdd.setText(R.string.btn_create);
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// addForm returns 0 when the host is not a FormDataActivity or creation fails, and
				// openForm ignores ids of 0 or below, so such a tap only does nothing.
				openForm(addForm(), true);
			}
		});
		addView(btnAdd);

		// With no data the list starts empty, and refresh then shows only the add button, if
		// editing allows it.
		if (data != null)
			setFormsChildIds(data.getValue());
		refresh();
	}

	private boolean isEditing() {
		// All three must hold: the host is a FormDataActivity, it is in edit mode, and this field
		// is not read-only.
		return activity instanceof FormDataActivity && ((FormDataActivity) activity).isInEditMode()
				&& !field.isReadOnly();
	}

	public void refresh() {
		refresh(false);
	}

	/**
	 * Redraws the rows from the child ids; with readSaved the saved records are read even while
	 * editing (after a cancel the temp copies are about to go).
	 */
	public void refresh(boolean readSaved) {
		layoutItems.removeAllViews();
		boolean editing = isEditing();
		// The child form's attribute order, fetched once per redraw and shared by every row's
		// label.
		JSONArray order = formMgr.getFormAttributesOrder(field.getId());
		for (int i = 0; i < formsChildIds.size(); i++) {
			final long id = formsChildIds.get(i);
			// With readSaved set, the saved record is read even while editing; otherwise editing
			// reads the temp copy.
			LinkedHashMap<String, String> values = editing && !readSaved ? formMgr.getTempSubFormData(id)
					: formMgr.getSubFormData(id);

			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			TextView text = new TextView(getContext());
			text.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			text.setText((i + 1) + ". " + describe(values, order));
			// A null or shorter flag array leaves the later rows unmarked instead of indexing past
			// its end.
			if (errorsInSubForms != null && i < errorsInSubForms.length && errorsInSubForms[i])
				text.setTextColor(Color.RED);
			text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openForm(id, false);
				}
			});
			row.addView(text);

			if (editing && allowRemoval) {
				Button btnRemove = new Button(getContext());
				btnRemove.setText(R.string.btn_clear);
				btnRemove.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						removeForm(id);
					}
				});
				row.addView(btnRemove);
			}
			layoutItems.addView(row);
		}
		// The add button is hidden outside editing, so a read-only or saved view never creates
		// children.
		btnAdd.setVisibility(editing && allowAddition ? VISIBLE : GONE);
	}

	private static String describe(LinkedHashMap<String, String> values, JSONArray order) {
		if (values == null)
			return "";
		List<String> parts = new ArrayList<>();
		if (order != null) {
			for (int i = 0; i < order.length(); i++) {
				// Example: order ["a","b","c"] with values {a:"X", b:"", c:"Y"} gives "X - Y";
				// keys missing from order are not shown, and without an order the map's insertion
				// order is used.
				String value = values.get(order.optString(i));
				if (value != null && value.length() > 0)
					parts.add(value);
			}
		} else {
			for (String value : values.values())
				if (value != null && value.length() > 0)
					parts.add(value);
		}
		return TextUtils.join(" - ", parts);
	}

	/** Creates a new child form in the temp store and lists it; returns its id (0 if none). */
	private long addForm() {
		if (!(activity instanceof FormDataActivity))
			return 0;
		// The id string passed is the one from before the new id is appended.
		long id = ((FormDataActivity) activity).createSubForm(formParentId, field.getId(), controlPosition, true,
				getFormsChildsIdsValue());
		// The id is listed only when creation returned a positive id.
		if (id > 0) {
			formsChildIds.add(id);
			changed();
		}
		return id;
	}

	/** Opens a child form as ClearableEditTextForm opens its single one. */
	private void openForm(long id, boolean isNew) {
		if (id <= 0 || !(activity instanceof FormDataActivity))
			return;
		FormDataActivity formActivity = (FormDataActivity) activity;
		// An existing child opened in edit mode first goes through copyTempFormToFormTemp; a
		// freshly added one skips this step.
		if (!isNew && formActivity.isInEditMode())
			formMgr.copyTempFormToFormTemp(id);
		Intent intent = new Intent(activity, OsmandIntents.getFormDataActivity());
		Bundle bnd = new Bundle();
		bnd.putString("access_from", formActivity.getAccessForm());
		bnd.putLong("ID", id);
		bnd.putBoolean("IS_READ_ONLY", field.isReadOnly());
		// In the principal form the title is only the field's display name; deeper down it is the
		// parent's title, a slash, and the display name.
		bnd.putString("TITLE", (formActivity.isPrincipalForm() ? "" : formActivity.getFormTitle() + "/") + field.getDisplayName());
		bnd.putBoolean("EDIT_MODE", formActivity.isInEditMode());
		bnd.putInt("CONTROL_POSITION", controlPosition);
		bnd.putInt("FORM_LEVEL", formActivity.getFormLevel());
		intent.putExtras(bnd);
		activity.startActivityForResult(intent, REQUEST_SUBFORMLIST);
	}

	/** Deletes the child's temp form and drops it from the parent's value. */
	private void removeForm(long id) {
		// The long is boxed to Long, so remove(Object) matches and the id is removed by value, not
		// by index.
		formsChildIds.remove(id);
		formMgr.deleteTempSubFormFromListForm(id, formParentId, field.getId(), getFormsChildsIdsValue());
		changed();
	}

	private void changed() {
		// The row positions change after an add or remove, so the old flags no longer point at the
		// right rows.
		errorsInSubForms = null;
		refresh();
		if (onChange != null)
			onChange.run();
	}

	public String getFormsChildsIdsValue() {
		// Example: ids [12, 15] give "12,15"; an empty list gives "".
		return TextUtils.join(",", formsChildIds);
	}

	public List<Long> getFormsChildIds() {
		// A copy: callers delete forms while they loop over it.
		return new ArrayList<>(formsChildIds);
	}

	public void setFormsChildIds(String ids) {
		formsChildIds.clear();
		// Example: "12, 15" gives [12, 15], since each part is trimmed; a part that is not a
		// number throws NumberFormatException, and null or "" leaves the list empty.
		if (ids != null && ids.length() > 0)
			for (String id : ids.split(","))
				formsChildIds.add(Long.parseLong(id.trim()));
	}

	public void setFormsChildIds(List<Long> ids) {
		formsChildIds.clear();
		if (ids != null)
			formsChildIds.addAll(ids);
	}

	public void removeFormChildId(long id) {
		// Changes only the list: nothing is deleted from the store, nothing is redrawn, and
		// onChange does not run.
		formsChildIds.remove(id);
	}

	public void deleteForm(Long id) {
		formsChildIds.remove(id);
	}

	/** clear_value: every child form is removed. */
	public void clearForms() {
		// The loop goes over a copy because removeForm shrinks formsChildIds.
		for (Long id : new ArrayList<>(formsChildIds))
			removeForm(id);
	}

	/** push_back: a new child form whose fields take the given values. */
	public void createForm(JSONObject values) {
		// addForm already redrew the list before any values were set, so the refresh at the end
		// shows the labels with the new values.
		long id = addForm();
		if (id <= 0)
			return;
		for (FormField childField : formMgr.getFormInstance(formMgr.getChildFormName(field.getId())).getFields()) {
			// Only child fields whose name is a key of values are written, into the temp copy;
			// other keys are ignored.
			if (values.has(childField.getFieldName()))
				formMgr.updateLastUpdateAndValueTempFormAttribute(id, childField.getId(),
						values.optString(childField.getFieldName()));
		}
		refresh();
	}

	public void setAllowAddition(boolean allow) {
		allowAddition = allow;
		refresh();
	}

	public void setAllowRemoval(boolean allow) {
		allowRemoval = allow;
		refresh();
	}

	/** Sum of a column over the child forms; values that are not whole numbers count as 0. */
	public long getSumColumn(String column) {
		long sum = 0;
		for (Long id : formsChildIds) {
			// The store is picked the same way refresh picks it, so the sum matches what the rows
			// show.
			LinkedHashMap<String, String> values = isEditing() ? formMgr.getTempSubFormData(id) : formMgr.getSubFormData(id);
			if (values != null && values.get(column) != null) {
				try {
					// Example: values "3", "x" and " 4 " give 7; "x" fails to parse, its trace is
					// printed, and it adds nothing.
					sum += Long.parseLong(values.get(column).trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return sum;
	}

	/** Shows the error under the list (null hides it) and marks the child forms flagged in errorsInSubForms. */
	public void setError(String error, boolean[] errorsInSubForms) {
		this.errorsInSubForms = errorsInSubForms;
		lblError.setText(error);
		// An empty string still shows the label; only null hides it.
		lblError.setVisibility(error == null ? GONE : VISIBLE);
		refresh();
	}

	public CharSequence getError() {
		// While the label is hidden, the stale text it still holds is not returned.
		return lblError.getVisibility() == VISIBLE ? lblError.getText() : null;
	}

	public void setOnChangeControl(Runnable onChange) {
		this.onChange = onChange;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only the rows are rebuilt; isEditing, not the enabled state, decides which buttons show.
		refresh();
	}
}
