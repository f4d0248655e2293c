/*
 * Base class for row models. Subclasses override getColumns and getAliases, and getMapping turns
 * those names into cursor column indexes that their fromCursor methods read through.
 * dateFromString parses the stored timestamp text.
 */
package com.renvilio.tv_episodes.model;

import android.database.Cursor;

import com.renvilio.tv_episodes.sqlite.Mapping;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Model {
	private String[] COLUMNS = new String[] {};
	private String[] ALIASES = new String[] {};

	public String[] getColumns() {
		return this.COLUMNS;
	}
	
	public String[] getAliases() {
		return this.ALIASES;
	}
	
	public static Date dateFromString(String str) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = null;
		try {
			// Any parse failure, including a null string, is swallowed and the method returns
			// null.
			date = df.parse(str);
		} catch (Exception ex) {
		}
		
		return date;
	}
	
	public Mapping getMapping(Cursor cursor) {
		Mapping m = new Mapping();
		String[] columns = this.getColumns();
		for (String c : columns) {
			// getColumnIndex returns -1 for a name the cursor lacks, so absent columns are stored
			// as -1, which Mapping treats as missing.
			m.put(c, cursor.getColumnIndex(c));
		}

		String[] aliases = this.getAliases();
		for (String a : aliases) {
			m.put(a, cursor.getColumnIndex(a));
		}
		
		return m;
	}
}
