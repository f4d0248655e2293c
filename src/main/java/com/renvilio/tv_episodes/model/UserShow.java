/*
 * Holds a row of show_id, modified date and ignored flag, built from a cursor through a Mapping.
 * The @Expose fields are the ones Gson includes when it is set to exclude fields without that
 * annotation. No aliases are overridden, so getMapping uses Model's empty alias list.
 */
package com.renvilio.tv_episodes.model;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.renvilio.tv_episodes.sqlite.Mapping;

import java.util.Date;

public class UserShow extends Model {
	@Expose private int show_id;
	@Expose private Date modified;
	/**
	 * Int flag defaulting to 0; fromCursor overwrites it and writes 0 when the column is absent.
	 */
	@Expose private int ignored = 0;
	
	@Override
	public String[] getColumns() {
		return new String[] {"show_id", "modified", "ignored"};
	}
	
	public static UserShow fromCursor(Cursor cursor, Mapping mapping) {
		UserShow u = new UserShow();
		
		u.show_id = mapping.getIntFromCursor(cursor, "show_id");
		u.modified = mapping.getDateFromCursor(cursor, "modified");
		u.ignored = mapping.getIntFromCursor(cursor, "ignored");
		
		return u;
	}
	
	public int getShow_id() {
		return show_id;
	}
	public void setShow_id(int show_id) {
		this.show_id = show_id;
	}
	public Date getModified() {
		return modified;
	}
	public void setModified(Date modified) {
		this.modified = modified;
	}
	public int getIgnored() {
		return ignored;
	}
	public void setIgnored(int ignored) {
		this.ignored = ignored;
	}
}
