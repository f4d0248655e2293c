/*
 * Holds a TV show as read from the local database. getColumns lists the columns the model maps and
 * getAliases gives the alternative name for its id. fromCursor builds an instance from the current
 * cursor row, using a Mapping that turns column names into cursor indexes. Every field except id
 * is private and has only a getter, so values come in through fromCursor or reflection, as Gson
 * does in the tests.
 */
package com.renvilio.tv_episodes.model;

import android.database.Cursor;

import com.renvilio.tv_episodes.sqlite.Mapping;

import java.util.Date;

public class Show extends Model {
	/**
	 * Public, unlike the other fields; getId returns the same value.
	 */
	public int id;
	private String name = null;
	private String tvrage_url = null;
	private int runtime;
	private String status = null;
	private String picture_url = null;
	private String thumbnail_url = null;
	private int tvrage_id;
	private int year;
	/**
	 * Read through mapping.getDateFromCursor, like ended.
	 */
	private Date started;
	private Date ended;
	private String origin_country = null;
	private String airtime = null;
	private String airday = null;
	private String timezone = null;
	private String summary = null;
	private String fixed_thumb = null;
	private String fixed_background = null;
	private String fixed_banner = null;
	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getTvrage_url() {
		return tvrage_url;
	}
	public int getRuntime() {
		return runtime;
	}
	public String getStatus() {
		return status;
	}
	public String getPicture_url() {
		return picture_url;
	}
	public String getThumbnail_url() {
		return thumbnail_url;
	}
	public int getTvrage_id() {
		return tvrage_id;
	}
	public int getYear() {
		return year;
	}
	public Date getStarted() {
		return started;
	}
	public Date getEnded() {
		return ended;
	}
	public String getOrigin_country() {
		return origin_country;
	}
	public String getAirtime() {
		return airtime;
	}
	public String getAirday() {
		return airday;
	}
	public String getTimezone() {
		return timezone;
	}
	public String getSummary() {
		return summary;
	}
	public String getFixed_thumb() {
		return fixed_thumb;
	}
	public String getFixed_background() {
		return fixed_background;
	}
	public String getFixed_banner() {
		return fixed_banner;
	}
	
	@Override
	public String[] getColumns() {
		// These are the column names that fromCursor asks the mapping for; started and ended are
		// read back as dates, runtime, tvrage_id and year as ints, and the rest as strings.
		return new String[] {"id", "name", "tvrage_url", "runtime", "status", "picture_url", "thumbnail_url", "tvrage_id", "year", "started", "ended", "origin_country", "airtime", "airday", "timezone", "summary", "fixed_thumb", "fixed_background", "fixed_banner"};
	}
	
	@Override
	public String[] getAliases() {
		// Alternative name for the id, tried first in fromCursor.
		return new String[] {"showid"};
	}
	
	/**
	 * Builds a Show from the current cursor row. As in Episode, the "showid" alias comes before
	 * "id", so joins that also select other tables' ids still yield this show's id.
	 */
	public static Show fromCursor(Cursor cursor, Mapping mapping) {
		Show s = new Show();
		
		// A negative index means the mapping has no column by that name, and then the plain id
		// column is used. For example, a join that selects showid at index 3 and an episode id at
		// index 0 gives index 3 here.
		int id_index = mapping.get("showid");
		if (id_index < 0) {
			id_index = mapping.get("id");
		}
		
		// Read from the cursor directly by index, while the other fields are looked up by name
		// through the mapping.
		s.id = cursor.getInt(id_index);
		s.name = mapping.getStringFromCursor(cursor, "name");
		s.tvrage_url = mapping.getStringFromCursor(cursor, "tvrage_url");
		s.runtime = mapping.getIntFromCursor(cursor, "runtime");
		s.status = mapping.getStringFromCursor(cursor, "status");
		s.picture_url = mapping.getStringFromCursor(cursor, "picture_url");
		s.thumbnail_url = mapping.getStringFromCursor(cursor, "thumbnail_url");
		s.tvrage_id = mapping.getIntFromCursor(cursor, "tvrage_id");
		s.year = mapping.getIntFromCursor(cursor, "year");
		s.started = mapping.getDateFromCursor(cursor, "started");
		s.ended = mapping.getDateFromCursor(cursor, "ended");
		s.origin_country = mapping.getStringFromCursor(cursor, "origin_country");
		s.airtime = mapping.getStringFromCursor(cursor, "airtime");
		s.airday = mapping.getStringFromCursor(cursor, "airday");
		s.timezone = mapping.getStringFromCursor(cursor, "timezone");
		s.summary = mapping.getStringFromCursor(cursor, "summary");
		// These three are the images Helpers.getShowBannerImage chooses from, as RulesTest shows.
		s.fixed_thumb = mapping.getStringFromCursor(cursor, "fixed_thumb");
		s.fixed_background = mapping.getStringFromCursor(cursor, "fixed_background");
		s.fixed_banner = mapping.getStringFromCursor(cursor, "fixed_banner");
		
		return s;
	}
}
