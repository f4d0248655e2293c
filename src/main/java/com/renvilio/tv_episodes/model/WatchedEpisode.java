/*
 * Holds one watched-state row, and fromCursor records the episode's flag in WatchedEpisodeCache as
 * it reads the row. Reading rows this way keeps the shared cache in step with the database. Only a
 * status of 1 is cached as watched; any other value is cached as not watched. The episode field is
 * not filled from the cursor.
 */
package com.renvilio.tv_episodes.model;

import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.renvilio.tv_episodes.sqlite.Mapping;

import java.util.Date;

/*
 * Data of watched episodes.
 */
public class WatchedEpisode extends Model {
	private Episode episode;
	@Expose
	private int episode_id;
	@Expose
	private int status = 0; // 1 for watched
	@Expose
	private Date modified;
	
	public Episode getEpisode() {
		return episode;
	}
	public void setEpisode(Episode episode) {
		this.episode = episode;
	}
	public int getEpisode_id() {
		return episode_id;
	}
	public void setEpisode_id(int episode_id) {
		this.episode_id = episode_id;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public Date getModified() {
		return modified;
	}
	public void setModified(Date modified) {
		this.modified = modified;
	}
	
	@Override
	public String[] getColumns() {
		return new String[] {"episode_id", "status", "modified"};
	}
	
	public static WatchedEpisode fromCursor(Cursor cursor, Mapping mapping) {
		WatchedEpisode w = new WatchedEpisode();
		w.episode_id = mapping.getIntFromCursor(cursor, "episode_id");
		w.status = mapping.getIntFromCursor(cursor, "status");
		w.modified = mapping.getDateFromCursor(cursor, "modified");
		
		// An episode_id of 0, which is what a missing column yields, is not cached;
		// fromCursorWithEpisodeId handles rows without that column.
		if (w.episode_id != 0) {
			WatchedEpisodeCache.changeForEpisode(w.episode_id, w.status == 1);
		}
		
		return w;
	}
	
	/**
	 * Use this when the cursor may lack episode_id. The given id is stored on the result and cached
	 * with this row's status, after fromCursor's own update.
	 */
	public static WatchedEpisode fromCursorWithEpisodeId(Cursor c, Mapping m, long episodeId) {
		WatchedEpisode we = fromCursor(c, m);
		we.episode_id = (int) episodeId;
		WatchedEpisodeCache.changeForEpisode(episodeId, we.status == 1);
		
		return we;
	}
}
