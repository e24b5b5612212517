/*
 * Replacement for the DataFramework library (not served by any registry): one row of a table.
 */
package com.android.dataframework;

import android.content.ContentValues;
import android.database.Cursor;

public class Entity {
	private final String table;
	private final ContentValues values = new ContentValues();
	private long id = 0;

	public Entity(String table) {
		this.table = table;
	}

	Entity(String table, Cursor c) {
		this(table);
		for (int i = 0; i < c.getColumnCount(); i++) {
			if (c.getColumnName(i).equals("_id")) {
				id = c.getLong(i);
			} else if (c.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
				values.put(c.getColumnName(i), c.getDouble(i));
			} else {
				values.put(c.getColumnName(i), c.getString(i));
			}
		}
	}

	public long getId() {
		return id;
	}

	public void setValue(String name, Object value) {
		values.put(name, value == null ? null : value.toString());
	}

	public String getString(String name) {
		return values.getAsString(name);
	}

	public double getDouble(String name) {
		Double d = values.getAsDouble(name);
		return d == null ? 0 : d;
	}

	/**
	 * Inserts a new row, or updates the row this entity was read from.
	 */
	public void save() {
		id = DataFramework.getInstance().save(table, id, values);
	}
}
