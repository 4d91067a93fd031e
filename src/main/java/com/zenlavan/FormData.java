package com.zenlavan;

import java.util.Calendar;

/**
 * The value of one field of a form instance (a row of form_data), with the validator and hint
 * it carries.
 */
public class FormData {

	private final long id;
	private String value;
	private Calendar lastUpdate;
	private final String regexValidator;
	private final String hint;
	private final FormField field;

	public FormData(long id, String value, Calendar lastUpdate, String regexValidator, String hint, FormField field) {
		this.id = id;
		this.value = value;
		this.lastUpdate = lastUpdate;
		this.regexValidator = regexValidator;
		this.hint = hint;
		this.field = field;
	}

	public long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Calendar getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Calendar lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getRegexValidator() {
		return regexValidator;
	}

	public String getHint() {
		return hint;
	}

	public FormField getField() {
		return field;
	}
}
