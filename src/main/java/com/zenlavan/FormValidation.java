package com.zenlavan;

/**
 * An integrity rule of a form definition (a row of form_validation): a predicate over the form's
 * values and the message shown when it fails; a warning lets the form be saved all the same.
 */
public class FormValidation {

	private final long id;
	private final String predicate;
	private final String message;
	private final boolean warning;

	public FormValidation(long id, String predicate, String message, boolean warning) {
		this.id = id;
		this.predicate = predicate;
		this.message = message;
		this.warning = warning;
	}

	public String getPredicate() {
		return predicate;
	}

	public String getMessage() {
		return message;
	}

	public boolean isWarning() {
		return warning;
	}
}
