/*
 * Maps column names to cursor indexes and reads typed values through them. A name that is absent
 * or mapped to a negative index gives 0 for ints and null for strings and dates. Models build it
 * with Model.getMapping and read through it in fromCursor.
 */
package com.renvilio.tv_episodes.sqlite;

import android.database.Cursor;
import android.util.Log;

import com.renvilio.tv_episodes.model.Model;

import java.util.Date;
import java.util.HashMap;

public class Mapping {
	HashMap<String, Integer> map = new HashMap<String, Integer>();
	
	private static void Report(String key) {
		Log.d("Mapping", "key " + key + " not found");
	}
	
	public void put(String key, int index) {
		this.map.put(key, index);
	}
	
	public int get(String key) {
		// -1 serves both as the not-found result and as the value getColumnIndex stores for absent
		// columns, so callers test index < 0 to catch either.
		int index = -1;
		if (this.map.containsKey(key)) {
			index = this.map.get(key);
		} else {
			Report(key);
		}
		
		return index;
	}
	
	public int getIntFromCursor(Cursor cursor, String key) {
		int index = get(key);
		if (index < 0) {
			return 0;
		}
		
		return cursor.getInt(index);
	}
	
	public String getStringFromCursor(Cursor cursor, String key) {
		int index = get(key);
		if (index < 0) {
			return null;
		}
		
		return cursor.getString(index);
	}
	
	public Date getDateFromCursor(Cursor cursor, String key) {
		int index = get(key);
		if (index < 0) {
			return null;
		}
		
		// Dates are stored as text; text that is null or unparseable yields null.
		return Model.dateFromString(cursor.getString(index));
	}
}
