package com.zenlavan;

import java.util.ArrayList;

/**
 * Definition of a data table downloaded from the backend: its name, the token of its last
 * synchronization and its fields.
 */
public class TableDef {

	private final String name;
	private final String syncToken;
	private final ArrayList<TableDefField> fields;

	public TableDef(String name, String syncToken, ArrayList<TableDefField> fields) {
		this.name = name;
		this.syncToken = syncToken;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public String getSyncToken() {
		return syncToken;
	}

	public ArrayList<TableDefField> getFields() {
		return fields;
	}
}
