/*
 * Replacement for the DataFramework library (not served by any registry): a small data layer on
 * Android's SQLite. The schema is read from the app's res/xml/tables.xml, looked up by name in the
 * package given to open():
 *   <database name="…" version="…"><table name="…"><field name="…" type="text|real|integer"/>…
 * Every table gets an integer primary key "_id".
 */
package com.android.dataframework;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataFramework {
	private static DataFramework instance;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public static synchronized DataFramework getInstance() {
		if (instance == null) {
			instance = new DataFramework();
		}
		return instance;
	}

	public synchronized void open(Context context, String packageName) throws Exception {
		close();
		final Map<String, StringBuilder> tables = new LinkedHashMap<String, StringBuilder>();
		String name = "data.db";
		int version = 1;
		int id = context.getResources().getIdentifier("tables", "xml", packageName);
		XmlResourceParser parser = context.getResources().getXml(id);
		StringBuilder current = null;
		for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
			if (ev != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("database")) {
				name = parser.getAttributeValue(null, "name");
				version = Integer.parseInt(parser.getAttributeValue(null, "version"));
			} else if (parser.getName().equals("table")) {
				current = new StringBuilder("_id INTEGER PRIMARY KEY AUTOINCREMENT");
				tables.put(parser.getAttributeValue(null, "name"), current);
			} else if (parser.getName().equals("field")) {
				current.append(", ").append(parser.getAttributeValue(null, "name")).append(' ')
						.append(parser.getAttributeValue(null, "type"));
			}
		}
		parser.close();
		helper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, version) {
			@Override
			public void onCreate(SQLiteDatabase database) {
				for (Map.Entry<String, StringBuilder> t : tables.entrySet()) {
					database.execSQL("CREATE TABLE " + t.getKey() + " (" + t.getValue() + ")");
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				for (String table : tables.keySet()) {
					database.execSQL("DROP TABLE IF EXISTS " + table);
				}
				onCreate(database);
			}
		};
		db = helper.getWritableDatabase();
	}

	public synchronized void close() {
		if (helper != null) {
			helper.close();
		}
		helper = null;
		db = null;
	}

	public SQLiteDatabase getDB() {
		return db;
	}

	private static String where(String where) {
		return where == null || where.length() == 0 ? null : where;
	}

	public Cursor getCursor(String table) {
		return db.query(table, null, null, null, null, null, null);
	}

	public ArrayList<Entity> getEntityList(String table, String where, String orderBy) {
		ArrayList<Entity> list = new ArrayList<Entity>();
		Cursor c = db.query(table, null, where(where), null, null, null, where(orderBy));
		while (c.moveToNext()) {
			list.add(new Entity(table, c));
		}
		c.close();
		return list;
	}

	public int getEntityListCount(String table, String where) {
		Cursor c = db.query(table, new String[] { "count(*)" }, where(where), null, null, null, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * The first row that matches, or null.
	 */
	public Entity getTopEntity(String table, String where, String orderBy) {
		Cursor c = db.query(table, null, where(where), null, null, null, where(orderBy), "1");
		Entity e = c.moveToFirst() ? new Entity(table, c) : null;
		c.close();
		return e;
	}

	public void emptyTable(String table) {
		db.delete(table, null, null);
	}

	long save(String table, long id, ContentValues values) {
		if (id > 0) {
			db.update(table, values, "_id = ?", new String[] { String.valueOf(id) });
			return id;
		}
		return db.insert(table, null, values);
	}
}
