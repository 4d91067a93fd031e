package com.zenlavan;

import java.util.ArrayList;

/**
 * An index of a downloaded data table: its name and the columns it covers, in order.
 */
public class TableIndex {

	private final String name;
	private final ArrayList<String> columns;

	public TableIndex(String name, ArrayList<String> columns) {
		this.name = name;
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getColumns() {
		return columns;
	}
}
