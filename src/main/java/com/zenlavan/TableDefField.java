package com.zenlavan;

/**
 * A field of a downloaded data table: its name and type (text, integer, real or timestamp).
 */
public class TableDefField {

	private final String fieldName;
	private final String fieldType;

	public TableDefField(String fieldName, String fieldType) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}
}
