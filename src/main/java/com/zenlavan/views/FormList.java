// Plainest compiling form: the list of sub-forms is asked by the forms issue.
package com.zenlavan.views;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.zenlavan.FormData;
import com.zenlavan.FormField;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The sub-forms of a form field whose cardinality is above one.
 */
public class FormList extends LinearLayout {

	private final List<Long> formsChildIds = new ArrayList<>();

	public FormList(Context context, FormField field, FormData data, int layout, long formId) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void refresh() {
	}

	public void refresh(boolean b) {
	}

	public String getFormsChildsIdsValue() {
		return TextUtils.join(",", formsChildIds);
	}

	// A copy: callers delete forms while walking the ids.
	public List<Long> getFormsChildIds() {
		return new ArrayList<>(formsChildIds);
	}

	public void setFormsChildIds(String ids) {
		formsChildIds.clear();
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
		formsChildIds.remove(id);
	}

	public void deleteForm(Long id) {
		formsChildIds.remove(id);
	}

	public void clearForms() {
		formsChildIds.clear();
	}

	public void createForm(JSONObject values) {
	}

	public void setAllowAddition(boolean allow) {
	}

	public void setAllowRemoval(boolean allow) {
	}

	public long getSumColumn(String column) {
		return 0;
	}

	public void setError(String error, boolean[] errorsInSubForms) {
	}

	public void setOnChangeControl(Runnable onChange) {
	}
}
