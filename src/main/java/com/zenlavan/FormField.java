/*
 * Holds one form field as an immutable value built from a form_def_field row. Its role comes from
 * attribute_spec through exact-match predicates, and what its pictures are stamped with comes from
 * words found in additional_info. getQualitySize turns the free-text quality into a pixel size.
 */
package com.zenlavan;

/**
 * A field of a form definition (a row of form_def_field).
 */
public class FormField {

	/**
	 * The values attribute_spec is compared with. Each test is an exact equals, so a field has at
	 * most one of these roles.
	 */
	private static final String ATTRIBUTE_MANDATORY = "mandatory";
	private static final String ATTRIBUTE_READ_ONLY = "read-only";
	private static final String ATTRIBUTE_HIDDEN = "hidden";
	private static final String ATTRIBUTE_OPTIONAL = "optional";
	// Separators and buttons are told by attribute_spec too: the form-data queries of FormManager
	// and TaskManager leave them out with "attribute_spec NOT IN ('separator', 'button')".
	private static final String ATTRIBUTE_SEPARATOR = "separator";
	private static final String ATTRIBUTE_BUTTON = "button";

	private final long id;
	private final String fieldName;
	private final String fieldType;
	private final String displayName;
	private final String attributeSpec;
	private final String defaultExpression;
	private final String regexValidator;
	private final String hint;
	private final String syncProfile;
	private final String quality;
	private final String captureMethods;
	private final String additionalInfo;
	private final String barcodeTypes;
	private final String accuracy;
	private final String timeout;
	private final boolean clearOnFocus;
	private final String cardinality;
	private final String primaryKey;
	private final boolean addAllowed;
	private final boolean removeAllowed;
	private final boolean mapSelectionAllowed;
	private final String actionExpression;

	public FormField(long id, String fieldName, String fieldType, String displayName, String attributeSpec,
					 String defaultExpression, String regexValidator, String hint, String syncProfile,
					 String quality, String captureMethods, String additionalInfo, String barcodeTypes,
					 String accuracy, String timeout, boolean clearOnFocus, String cardinality,
					 String primaryKey, boolean addAllowed, boolean removeAllowed,
					 boolean mapSelectionAllowed, String actionExpression) {
		this.id = id;
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.displayName = displayName;
		// A null attribute_spec becomes empty, so the is… predicates can call equals without a
		// null check. An empty spec makes all of them false.
		this.attributeSpec = attributeSpec == null ? "" : attributeSpec;
		this.defaultExpression = defaultExpression;
		this.regexValidator = regexValidator;
		this.hint = hint;
		this.syncProfile = syncProfile;
		this.quality = quality;
		this.captureMethods = captureMethods;
		this.additionalInfo = additionalInfo;
		this.barcodeTypes = barcodeTypes;
		this.accuracy = accuracy;
		this.timeout = timeout;
		this.clearOnFocus = clearOnFocus;
		this.cardinality = cardinality;
		this.primaryKey = primaryKey;
		this.addAllowed = addAllowed;
		this.removeAllowed = removeAllowed;
		this.mapSelectionAllowed = mapSelectionAllowed;
		this.actionExpression = actionExpression;
	}

	public long getId() {
		return id;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAttributeSpec() {
		return attributeSpec;
	}

	public String getDefaultExpression() {
		return defaultExpression;
	}

	public String getRegexValidator() {
		return regexValidator;
	}

	public String getHint() {
		return hint;
	}

	public String getSyncProfile() {
		return syncProfile;
	}

	public String getQuality() {
		return quality;
	}

	/**
	 * Longest side, in pixels, of a picture taken for this field: the quality is either a number
	 * of pixels or one of low, medium and high.
	 */
	public int getQualitySize() {
		// Trimming and lowercasing come first: " 1200 " gives 1200, "HIGH" gives 1600 and "Low"
		// gives 640.
		if (quality != null) {
			String q = quality.trim().toLowerCase();
			// Only digits match, so a sign or a decimal point falls through to the word tests. A
			// digit string too large for an int makes parseInt throw NumberFormatException.
			if (q.matches("\\d+"))
				return Integer.parseInt(q);
			if (q.equals("low"))
				return 640;
			if (q.equals("high"))
				return 1600;
		}
		// Null, "medium" and any other word all give 1024.
		return 1024;
	}

	public String getCaptureMethods() {
		return captureMethods;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public String getBarcodeTypes() {
		return barcodeTypes;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public String getTimeout() {
		return timeout;
	}

	public boolean clearOnFocus() {
		return clearOnFocus;
	}

	public String getCardinality() {
		return cardinality;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public boolean allowsAdding() {
		return addAllowed;
	}

	public boolean allowsRemoving() {
		return removeAllowed;
	}

	public boolean getMapSelectionAllowed() {
		return mapSelectionAllowed;
	}

	public String getActionExpression() {
		return actionExpression;
	}

	/**
	 * The match is case-sensitive and exact, so "Mandatory" or " mandatory" gives false here and
	 * in every other role test.
	 */
	public boolean isMandatory() {
		return attributeSpec.equals(ATTRIBUTE_MANDATORY);
	}

	public boolean isReadOnly() {
		return attributeSpec.equals(ATTRIBUTE_READ_ONLY);
	}

	public boolean isHidden() {
		return attributeSpec.equals(ATTRIBUTE_HIDDEN);
	}

	public boolean isOptional() {
		return attributeSpec.equals(ATTRIBUTE_OPTIONAL);
	}

	public boolean isSeparator() {
		return attributeSpec.equals(ATTRIBUTE_SEPARATOR);
	}

	public boolean isButton() {
		return attributeSpec.equals(ATTRIBUTE_BUTTON);
	}

	// What a picture of this field is stamped with, as named in additional_info.
	public boolean haveToAddCoordinates() {
		return additionalInfoHas("coordinates");
	}

	public boolean haveToAddCrew() {
		return additionalInfoHas("crew");
	}

	public boolean haveToAddCurrentUser() {
		return additionalInfoHas("user");
	}

	public boolean haveToAddTaskBusinessID() {
		return additionalInfoHas("business_id");
	}

	public boolean haveToAddTimestamp() {
		return additionalInfoHas("timestamp");
	}

	/**
	 * This is a plain substring test, so the word may appear anywhere with any separator, and it
	 * also counts inside a longer word: "user" is found in "username". A null additional_info
	 * gives false.
	 */
	private boolean additionalInfoHas(String word) {
		return additionalInfo != null && additionalInfo.contains(word);
	}
}
