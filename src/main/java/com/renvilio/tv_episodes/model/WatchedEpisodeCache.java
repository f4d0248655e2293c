/*
 * Keeps a process-wide map from episode id to watched flag. WatchedEpisode.fromCursor fills it,
 * and so do database lookups on a miss. forEpisode only consults the database after
 * setSqliteHelper has supplied a helper; before that, a miss returns false and caches nothing. The
 * map is created lazily under the class lock and is a ConcurrentHashMap, so several threads may
 * read and write it.
 */
package com.renvilio.tv_episodes.model;

import android.util.Log;

import com.renvilio.tv_episodes.sqlite.MySQLiteHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WatchedEpisodeCache {
	private static Map<Long, Boolean> cache = null;
	
	private static synchronized Map<Long, Boolean> getCache() {
		if (cache == null) {
			cache = new ConcurrentHashMap<Long, Boolean>(16, 0.9f);
		}
		
		return cache;
	}
	
	public static void clear() {
		Map<Long, Boolean> map = getCache();
		Log.d("WatchedEpisodeCache", "cache size before clear: " + String.valueOf(map.size()));
		map.clear();
	}
	
	/**
	 * Static field read by forEpisode; it must be set before lookups for a cache miss to fall back
	 * to the database.
	 */
	private static MySQLiteHelper sqliteHelper = null;
	
	public static void setSqliteHelper(MySQLiteHelper helper) {
		sqliteHelper = helper;
	}
	
	public static boolean forEpisode(long episodeId) {
		Map<Long, Boolean> map = getCache();
		Boolean has = map.get(episodeId);
		if (has == null) {
			Log.d("WatchedEpisodeCache", "null! for id " + String.valueOf(episodeId));
			if (sqliteHelper != null) { // no cached entry, so check with the db and update the cache
				boolean watched = sqliteHelper.isEpisodeMarkedAsWatched(episodeId);
				changeForEpisode(episodeId, watched);
				return watched;
			}
		}
		
		// Reached on a hit, or on a miss when no helper is set, in which case a missing entry
		// counts as not watched.
		return has != null && has;
	}
	
	public static void changeForEpisode(long episodeId, boolean watched) {
		getCache().put(episodeId, watched);
	}
}
