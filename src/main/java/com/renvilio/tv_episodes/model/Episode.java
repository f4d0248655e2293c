/*
 * Holds one episode row and builds it from a database cursor through a Mapping of column names to
 * cursor indexes. getColumns and getAliases supply the names that Model.getMapping looks up, so
 * the Mapping passed to fromCursor should come from the same cursor. The show field is never read
 * from the cursor and stays null until setShow is called.
 */
package com.renvilio.tv_episodes.model;

import android.database.Cursor;

import com.renvilio.tv_episodes.sqlite.Mapping;

import java.util.Date;

public class Episode extends Model {
	private int id;
	private int show_id;
	private String title = null;
	private int season;
	private int episode;
	private String tvrage_url = null;
	private Date airdate;
	private Date added;
	private String summary = null;
	private String screencap = null;
	
	private Show show = null;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getShow_id() {
		return show_id;
	}
	public void setShow_id(int show_id) {
		this.show_id = show_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getSeason() {
		return season;
	}
	public void setSeason(int season) {
		this.season = season;
	}
	public int getEpisode() {
		return episode;
	}
	public void setEpisode(int episode) {
		this.episode = episode;
	}
	public String getTvrage_url() {
		return tvrage_url;
	}
	public void setTvrage_url(String tvrage_url) {
		this.tvrage_url = tvrage_url;
	}
	public Date getAirdate() {
		return airdate;
	}
	public void setAirdate(Date airdate) {
		this.airdate = airdate;
	}
	public Date getAdded() {
		return added;
	}
	public void setAdded(Date added) {
		this.added = added;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getScreencap() {
		return screencap;
	}
	public void setScreencap(String screencap) {
		this.screencap = screencap;
	}
	
	public Show getShow() {
		return show;
	}
	public void setShow(Show show) {
		this.show = show;
	}
	
	@Override
	public String[] getColumns() {
		return new String[] {"id", "show_id", "title", "season", "episode", "tvrage_url", "airdate", "added", "summary", "screencap"};
	}
	
	@Override
	public String[] getAliases() {
		return new String[] {"episodeid"};
	}
	
	public static Episode fromCursor(Cursor cursor, Mapping mapping) {
		Episode e = new Episode();
		
		// The episodeid alias wins when the cursor has it. Otherwise get returns -1, either from a
		// missing key or from the -1 that getColumnIndex stored, and the plain id column is used.
		int id_index = mapping.get("episodeid");
		if (id_index < 0) {
			id_index = mapping.get("id");
		}
		
		e.id = cursor.getInt(id_index);
		// Through Mapping's helpers, a missing column gives 0 for int fields and null for string
		// and date fields.
		e.show_id = mapping.getIntFromCursor(cursor, "show_id");
		e.title = mapping.getStringFromCursor(cursor, "title");
		e.season = mapping.getIntFromCursor(cursor, "season");
		e.episode = mapping.getIntFromCursor(cursor, "episode");
		e.tvrage_url = mapping.getStringFromCursor(cursor, "tvrage_url");
		e.airdate = mapping.getDateFromCursor(cursor, "airdate");
		e.added = mapping.getDateFromCursor(cursor, "added");
		e.summary = mapping.getStringFromCursor(cursor, "summary");
		e.screencap = mapping.getStringFromCursor(cursor, "screencap");
		
		return e;
	}
}
