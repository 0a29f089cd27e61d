/*
 * Keeps the recent-documents list in a SQLite table keyed by uri, one row per document. Each
 * public method opens the database, runs one query, replace or delete, and closes it again before
 * returning. fromCursor turns a row back into a History. toJson and fromJson store the
 * additionalinfo Bundle as typed JSON text in one column.
 */
package com.quatenix.office.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The store of History entries behind the recent-documents list, one row per uri, in SQLite.
 */
public class HistoryManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "history.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "history";

	/**
	 * fromCursor reads the columns by position in this order, from getString(0) to getString(8),
	 * so a column added or moved must be changed in both places.
	 */
	private static final String[] COLUMNS = { "uri", "localuri", "scale", "reflow", "offsety",
			"tempdirname", "datetime", "version", "additionalinfo" };

	public HistoryManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uri as primary key is what lets the replace in updateHistory overwrite an entry instead
		// of adding a second row for it.
		db.execSQL("CREATE TABLE " + TABLE + " (uri TEXT PRIMARY KEY, localuri TEXT, scale REAL, "
				+ "reflow INTEGER, offsety INTEGER, tempdirname TEXT, datetime INTEGER, version INTEGER, "
				+ "additionalinfo TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * At most max entries, newest dateTime first.
	 */
	public List<History> getHistories(int max) {
		List<History> result = new ArrayList<History>();
		SQLiteDatabase db = getReadableDatabase();
		// Example: with 15 rows and max 10, this returns the 10 rows with the latest datetime
		// values.
		Cursor cursor = db.query(TABLE, COLUMNS, null, null, null, null, "datetime DESC", String.valueOf(max));
		try {
			while (cursor.moveToNext()) {
				result.add(fromCursor(cursor));
			}
		} finally {
			cursor.close();
			// The database is closed after every call, so the next call reopens it through the
			// helper.
			db.close();
		}
		return result;
	}

	/**
	 * The entry stored for exactly this uri, or null.
	 */
	public History getHistory(String uri) {
		History result = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE, COLUMNS, "uri = ?", new String[] { uri }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				result = fromCursor(cursor);
			}
		} finally {
			cursor.close();
			db.close();
		}
		return result;
	}

	/**
	 * Adds the entry, or replaces the one with the same uri.
	 */
	public void updateHistory(History history) {
		ContentValues values = new ContentValues();
		values.put("uri", history.getUri());
		values.put("localuri", history.getLocalUri());
		values.put("scale", history.getScale());
		// SQLite has no boolean type, so reflow is stored as 1 or 0, and fromCursor reads any
		// nonzero value as true.
		values.put("reflow", history.isReflow() ? 1 : 0);
		values.put("offsety", history.getOffsetY());
		values.put("tempdirname", history.getTempDirName());
		values.put("datetime", history.getDateTime());
		values.put("version", history.getVersion());
		values.put("additionalinfo", toJson(history.getAdditionalinfo()));

		SQLiteDatabase db = getWritableDatabase();
		try {
			// SQLite's replace deletes any row with the same uri and inserts this one, so every
			// column is overwritten.
			db.replace(TABLE, null, values);
		} finally {
			db.close();
		}
	}

	public void deleteHistory(History history) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Only the uri is matched; the other fields of the given History need not equal the
			// stored row.
			db.delete(TABLE, "uri = ?", new String[] { history.getUri() });
		} finally {
			db.close();
		}
	}

	private static History fromCursor(Cursor cursor) {
		History history = new History();
		history.setUri(cursor.getString(0));
		history.setLocalUri(cursor.getString(1));
		history.setScale(cursor.getFloat(2));
		history.setReflow(cursor.getInt(3) != 0);
		history.setOffsetY(cursor.getInt(4));
		history.setTempDirName(cursor.getString(5));
		history.setDateTime(cursor.getLong(6));
		history.setVersion(cursor.getInt(7));
		history.setAdditionalinfo(fromJson(cursor.getString(8)));
		return history;
	}

	/**
	 * Each value is kept with its type: a long as {"l":5}, a string as {"s":"a"}, and so on for ints
	 * and booleans; any other value is kept as its text. null stays null.
	 */
	private static String toJson(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		try {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				JSONObject typed = new JSONObject();
				// Example: a Bundle holding size=5L and name="a" becomes
				// {"size":{"l":5},"name":{"s":"a"}}; a double would come back as a string.
				if (value instanceof Long) {
					typed.put("l", value);
				} else if (value instanceof Integer) {
					typed.put("i", value);
				} else if (value instanceof Boolean) {
					typed.put("b", value);
				} else if (value != null) {
					typed.put("s", value.toString());
				}
				// A null value still keeps its key, as an empty object {}, which fromJson turns
				// back into a null string.
				json.put(key, typed);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}

	private static Bundle fromJson(String text) {
		if (text == null) {
			return null;
		}
		Bundle bundle = new Bundle();
		try {
			JSONObject json = new JSONObject(text);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject typed = json.getJSONObject(key);
				// The tag decides the type that is put back, so a value written as a long is read
				// back as a long, even when its number would fit in an int.
				if (typed.has("l")) {
					bundle.putLong(key, typed.getLong("l"));
				} else if (typed.has("i")) {
					bundle.putInt(key, typed.getInt("i"));
				} else if (typed.has("b")) {
					bundle.putBoolean(key, typed.getBoolean("b"));
				} else if (typed.has("s")) {
					bundle.putString(key, typed.getString("s"));
				} else {
					bundle.putString(key, null);
				}
			}
		} catch (JSONException e) {
			// Text of another shape, such as a key whose value is not an object, throws out of
			// fromCursor and so out of getHistory or getHistories, after their finally blocks have
			// closed the cursor and the database.
			throw new IllegalArgumentException(e);
		}
		return bundle;
	}
}
