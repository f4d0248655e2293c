/*
 * Keeps TV shows, their episodes, per-episode watch status, followed shows and key-value settings
 * in a local SQLite database and turns rows back into model objects. The update methods take lists
 * and upsert each row inside one transaction, using MyContentValues to store null strings and
 * dates as empty text and dates as "yyyy-MM-dd HH:mm:ss" text. The read methods run raw SQL joins,
 * build a column Mapping from the cursor once, then build Episode, WatchedEpisode and Show objects
 * for each row. Marking an episode watched stamps the row with the server-adjusted clock from the
 * "server_time_difference" setting, which localWatchedEpisodesChangesSince later compares against.
 */
package com.renvilio.tv_episodes.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renvilio.tv_episodes.Timer;
import com.renvilio.tv_episodes.model.Episode;
import com.renvilio.tv_episodes.model.EpisodeWithWatchedEpisode;
import com.renvilio.tv_episodes.model.Show;
import com.renvilio.tv_episodes.model.UserShow;
import com.renvilio.tv_episodes.model.WatchedEpisode;
import com.renvilio.tv_episodes.model.WatchedEpisodeCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The framework calls onCreate when the database file is new and onUpgrade when the stored version
 * is lower than DATABASE_VERSION.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 5;
    // Database Name
    private static final String DATABASE_NAME = "EpisodesDB";

    /**
     * No cursor factory is passed; the database is opened when getReadableDatabase or
     * getWritableDatabase is first called.
     */
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes the database file through the context and logs whether the deletion reported
     * success.
     */
    public void Delete(Context context) {
        boolean del = context.deleteDatabase(DATABASE_NAME);
        Log.d("delete", String.valueOf(del));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (id) ON CONFLICT REPLACE makes an insert with an existing id replace the whole
        // row instead of failing; started and ended hold formatted date text.
        String CREATE_SHOWS_TABLE = "CREATE TABLE shows ( " +
                "id INTEGER PRIMARY KEY, " +
                "name TEXT, " +
                "tvrage_url TEXT, " +
                "runtime INTEGER, " +
                "status TEXT, " +
                "picture_url TEXT, " +
                "thumbnail_url TEXT, " +
                "tvrage_id INTEGER, " +
                "year INTEGER, " +
                "started DATETIME, " +
                "ended DATETIME, " +
                "origin_country TEXT, " +
                "airtime TEXT, " +
                "airday TEXT, " +
                "timezone TEXT, " +
                "summary TEXT, " +
                "fixed_thumb TEXT, " +
                "fixed_background TEXT, " +
                "fixed_banner TEXT, " +
                "UNIQUE (id) ON CONFLICT REPLACE" +
                " )";

        // show_id links each row to shows.id in the joins below, and season plus episode give the
        // order used by getEpisodesForShow.
        String CREATE_EPISODES_TABLE = "CREATE TABLE episodes ( " +
                "id INTEGER PRIMARY KEY, " +
                "show_id INTEGER, " +
                "title TEXT, " +
                "season INTEGER, " +
                "episode INTEGER, " +
                "tvrage_url TEXT, " +
                "airdate DATETIME, " +
                "added DATETIME, " +
                "summary TEXT, " +
                "screencap TEXT, " +
                "UNIQUE (id) ON CONFLICT REPLACE" +
                " )";

        // Because name is unique with REPLACE, writing a name that already exists swaps in the new
        // value.
        String CREATE_SETTINGS_TABLE = "CREATE TABLE settings ( " +
                "name TEXT PRIMARY KEY, " +
                "value TEXT, " +
                "UNIQUE (name) ON CONFLICT REPLACE" +
                " )";

        // The UNIQUE REPLACE clause keeps one row per episode_id; isEpisodeMarkedAsWatched treats
        // status 1 as watched, and getEpisodes treats status 0 or a missing row as unwatched.
        String CREATE_WATCHED_EPISODES_TABLE = "CREATE TABLE watched_episodes ( " +
                "episode_id INTEGER PRIMARY_KEY, " +
                "status INTEGER, " +
                "modified DATETIME, " +
                "UNIQUE (episode_id) ON CONFLICT REPLACE" +
                " )";
        // Only shows with ignored=0 here feed the recent and upcoming lists in getEpisodes.
        String CREATE_USER_SHOWS_TABLE = "CREATE TABLE user_shows ( " +
                "show_id INTEGER PRIMARY_KEY, " +
                "ignored INTEGER, " +
                "modified DATETIME, " +
                "UNIQUE (show_id) ON CONFLICT REPLACE" +
                " )";

        // The five tables are created one after another; none declares a foreign key, so their
        // order does not matter.
        db.execSQL(CREATE_SHOWS_TABLE);
        db.execSQL(CREATE_EPISODES_TABLE);
        db.execSQL(CREATE_SETTINGS_TABLE);
        db.execSQL(CREATE_WATCHED_EPISODES_TABLE);
        db.execSQL(CREATE_USER_SHOWS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change discards the stored shows, episodes, settings, watch status and
        // followed shows.
        db.execSQL("DROP TABLE IF EXISTS shows");
        db.execSQL("DROP TABLE IF EXISTS episodes");
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS watched_episodes");
        db.execSQL("DROP TABLE IF EXISTS user_shows");

        // Recreating the schema leaves every table empty, so all data must be written again after
        // an upgrade.
        onCreate(db);
    }

    /**
     * Uses the same pattern as MyContentValues.put(Date), so a bound value compares as text in the
     * same format as stored modified values.
     */
    public String formatDateToSQLiteDate(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return formatter.format(date);
    }

	/*
            Update
	 */

    public void updateShows(List<Show> shows) {
        // The whole list goes into one transaction: if any insert throws, the catch skips
        // setTransactionSuccessful and endTransaction rolls back every row of this call; the
        // exception is logged, not rethrown.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for(Show s : shows) {
                MyContentValues values = new MyContentValues();
                values.put("id", s.getId());
                values.put("name", s.getName());
                values.put("tvrage_url", s.getTvrage_url());
                values.put("runtime", s.getRuntime());
                values.put("status", s.getStatus());
                values.put("picture_url", s.getPicture_url());
                values.put("thumbnail_url", s.getThumbnail_url());
                values.put("tvrage_id", s.getTvrage_id());
                values.put("year", s.getYear());
                values.put("started", s.getStarted());
                values.put("ended", s.getEnded());
                values.put("origin_country", s.getOrigin_country());
                values.put("airtime", s.getAirtime());
                values.put("airday", s.getAirday());
                values.put("timezone", s.getTimezone());
                values.put("summary", s.getSummary());
                values.put("fixed_thumb", s.getFixed_thumb());
                values.put("fixed_background", s.getFixed_background());
                values.put("fixed_banner", s.getFixed_banner());

                // CONFLICT_REPLACE overwrites the stored row that has the same id, so repeated
                // calls with the same shows never create duplicates.
                db.insertWithOnConflict("shows", null, values.values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same all-or-nothing transaction as updateShows; an episode with an existing id replaces the
     * old row in full.
     */
    public void updateEpisodes(List<Episode> episodes) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for(Episode e : episodes) {
                MyContentValues values = new MyContentValues();
                values.put("id", e.getId());
                values.put("show_id", e.getShow_id());
                values.put("title", e.getTitle());
                values.put("season", e.getSeason());
                values.put("episode", e.getEpisode());
                values.put("tvrage_url", e.getTvrage_url());
                values.put("airdate", e.getAirdate());
                values.put("added", e.getAdded());
                values.put("summary", e.getSummary());
                values.put("screencap", e.getScreencap());

                // Columns missing from the values would be reset on replace, which is why every
                // column is put for each episode.
                db.insertWithOnConflict("episodes", null, values.values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Incoming rows replace the local ignored flag and modified time for each show_id.
     */
    public void updateUserShows(List<UserShow> us) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for(UserShow s : us) {
                MyContentValues values = new MyContentValues();
                values.put("show_id", s.getShow_id());
                values.put("modified", s.getModified());
                values.put("ignored", s.getIgnored());

                db.insertWithOnConflict("user_shows", null, values.values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Incoming statuses overwrite local ones for the same episode_id, including their modified
     * time, inside one rolled-back-on-error transaction.
     */
    public void updateWatchedEpisodes(List<WatchedEpisode> we) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for(WatchedEpisode w : we) {
                Log.d("X", String.valueOf(w.getEpisode_id()));
                MyContentValues values = new MyContentValues();
                values.put("episode_id", w.getEpisode_id());
                values.put("status", w.getStatus());
                values.put("modified", w.getModified());

                db.insertWithOnConflict("watched_episodes", null, values.values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        } finally {
            db.endTransaction();
        }
    }

	/*
            Get
	 */

    public List<EpisodeWithWatchedEpisode> getEpisodesForShowForSeason(int show, int season) {
        // Loads every episode of the show and filters by season in memory; the result keeps the
        // episode order of getEpisodesForShow.
        List<EpisodeWithWatchedEpisode> we = getEpisodesForShow(show);
        List<EpisodeWithWatchedEpisode> out = new ArrayList<>();

        for(EpisodeWithWatchedEpisode e : we) {
            if(e.getEpisode().getSeason() == season) {
                out.add(e);
            }
        }
        return out;
    }

    public List<EpisodeWithWatchedEpisode> getEpisodesForShow(int show) {
        SQLiteDatabase db = getReadableDatabase();
        List<EpisodeWithWatchedEpisode> we = new ArrayList<>();
        try {
            // LEFT JOIN keeps episodes that have no watched_episodes row, whose watched columns
            // come back null; ordering by season then episode gives a list grouped by season.
            Cursor cursor = db.rawQuery("SELECT * FROM episodes e " +
                            "LEFT JOIN watched_episodes we ON we.episode_id = e.id " +
                            "WHERE e.show_id = ? ORDER BY e.season, e.episode",
                    new String[] {String.valueOf(show)});
            // Both mappings are built once from the cursor's columns and reused for every row in
            // the loop.
            Mapping episodeMapping = new Episode().getMapping(cursor);
            Mapping watchedEpisodeMapping = new WatchedEpisode().getMapping(cursor);

            // An empty result leaves the list empty; on an exception the rows collected so far are
            // still returned.
            if (cursor.moveToFirst()) {
                do {
                    EpisodeWithWatchedEpisode e = new EpisodeWithWatchedEpisode();
                    e.setEpisode(Episode.fromCursor(cursor, episodeMapping));
                    e.setWatched_episode(WatchedEpisode.fromCursor(cursor, watchedEpisodeMapping));
                    we.add(e);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        }
        return we;
    }

    public Show getShow(int show_id) {
        SQLiteDatabase db = getReadableDatabase();
        Show show = null;

        try {
            // Returns null when no show has this id or when the query throws.
            Cursor cursor = db.rawQuery("SELECT * FROM shows WHERE id=?", new String[] {String.valueOf(show_id)});

            if (cursor.moveToFirst()) {
                show = Show.fromCursor(cursor, new Show().getMapping(cursor));
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        }
        return show;
    }

    /**
     * Returns true only when a row exists and its status is 1; no row, status 0 or an error all
     * give false.
     */
    public boolean isEpisodeMarkedAsWatched(long episode_id) {
        SQLiteDatabase db = getReadableDatabase();
        boolean r = false;
        try {
            Cursor cursor = db.rawQuery("SELECT status FROM watched_episodes we WHERE we.episode_id = ?",
                    new String[] {String.valueOf(episode_id)});

            if (cursor.moveToFirst()) {
                if(cursor.getInt(0) == 1) {
                    r = true;
                } else {
                    r = false;
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        }

        return r;

    }

    public WatchedEpisode getWatchedEpisode(int episode_id) {
        SQLiteDatabase db = getReadableDatabase();
        WatchedEpisode episode = null;
        try {
            // The query starts from shows but the WHERE on e.id keeps only rows where the episode
            // exists, so an unknown episode id yields no row and a null result.
            Cursor cursor = db.rawQuery("SELECT * FROM shows s " +
                            "LEFT JOIN episodes e ON e.show_id = s.id " +
                            "LEFT JOIN watched_episodes we ON we.episode_id = e.id " +
                            "WHERE e.id=?" ,
                    new String[]{String.valueOf(episode_id)});

            if (cursor.moveToFirst()) {
                // The one row yields the watched entry, its episode and that episode's show, which
                // are then nested inside each other.
                episode = WatchedEpisode.fromCursor(cursor, new WatchedEpisode().getMapping(cursor));
                Episode ep = Episode.fromCursor(cursor, new Episode().getMapping(cursor));
                Show show = Show.fromCursor(cursor, new Show().getMapping(cursor));
                ep.setShow(show);
                episode.setEpisode(ep);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        }
        return episode;
    }


    /**
     * Adds the stored offset in milliseconds to the device clock; for example an offset of "-5000"
     * gives a time five seconds earlier. A missing or non-numeric setting leaves the offset at 0,
     * so the plain device time is returned.
     */
    public Date getServerDate() {
        Calendar now = Calendar.getInstance();
        long diff = 0;
        String setting = getSetting("server_time_difference");
        try {
            diff = Long.parseLong(setting);
        } catch (NumberFormatException e) {
            Log.d("getServerDate", e.getMessage().toString());
        }
        return new Date(now.getTime().getTime() + diff);
    }

    /**
     * The cache is changed before the database write, and the method returns the requested status,
     * not the result of the insert.
     */
    public boolean watchedEpisodeChangeMarkAsWatchedStatus(int episode_id, boolean status) {
        SQLiteDatabase db = getWritableDatabase();
        Log.d("SQLite", "WatchedEpisode " + episode_id + "  " + status);
        WatchedEpisodeCache.changeForEpisode(episode_id, status);
        try {
            MyContentValues values = new MyContentValues();
            values.put("episode_id", episode_id);
            values.put("status", status ? 1 : 0);
            // The modified stamp uses the server-adjusted clock, so it can be compared with times
            // from the server side.
            values.put("modified", getServerDate());
            Log.d("modified", getServerDate().toString());

            // Replaces any existing row for this episode_id, so toggling twice leaves one row
            // holding the latest status.
            db.insertWithOnConflict("watched_episodes", null, values.values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.d("Exception", e.getMessage().toString());
            Log.d("Ex", e.getStackTrace().toString());
        }
        return status;
    }

    /**
     * Compares the stored modified text against the formatted date with a strict greater-than, so
     * a row stamped exactly at the given time is not returned.
     */
    public List<WatchedEpisode> localWatchedEpisodesChangesSince(Date date) {
        List<WatchedEpisode> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT * FROM watched_episodes we WHERE modified > ?";
        Log.d("WE", formatDateToSQLiteDate(date));
        Cursor cursor = db.rawQuery(sql, new String[]{formatDateToSQLiteDate(date)});
        if (cursor.moveToFirst()) {
            // The mapping is only built when at least one row exists; an empty result returns an
            // empty list.
            Mapping mapping = new WatchedEpisode().getMapping(cursor);
            do {
                list.add(WatchedEpisode.fromCursor(cursor, mapping));
                Log.d("WE", "x");
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Selects which query getEpisodes runs.
     */
    public static final int GETEPISODES_RECENT = 0;
    public static final int GETEPISODES_SOON = 1;

    public List<WatchedEpisode> getEpisodes(int type) {
        List<WatchedEpisode> episodes = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String sql;

        switch (type) {
            case GETEPISODES_RECENT:
                // Recent list: unwatched episodes of followed, non-ignored shows airing before the
                // next UTC midnight, newest first. date('now') gives today's UTC date, julianday
                // of it plus 1 is the next midnight, and datetime turns that back into "yyyy-MM-dd
                // 00:00:00" text; an episode airing at 21:00 UTC today therefore counts as recent.
                sql = "select *, s.id as showid, e.id as episodeid from episodes e " +
                        "join user_shows us on us.show_id = e.show_id " +
                        "and us.ignored=0 " +
                        "join shows s on s.id = e.show_id " +
                        "left join watched_episodes we on we.episode_id = e.id " +
                        "where e.airdate<datetime( julianday(date('now'))+1) and (we.status=0 or we.status IS NULL)" +
                        " order by e.airdate DESC";
                break;
            case GETEPISODES_SOON:
                // Upcoming list: the same joins and unwatched rule, but only airdates after the
                // next UTC midnight, oldest first.
                sql = "select *, s.id as showid, e.id as episodeid from episodes e " +
                        "join user_shows us on us.show_id = e.show_id " +
                        "and us.ignored=0 " +
                        "join shows s on s.id = e.show_id " +
                        "left join watched_episodes we on we.episode_id = e.id " +
                        "where e.airdate>datetime( julianday(date('now'))+1) and (we.status=0 or we.status IS NULL)" +
                        " order by e.airdate ASC";
                break;

            default:
                // Any type other than the two constants throws instead of running a query.
                throw new UnsupportedOperationException();
        }

        // LIMIT is appended after the ORDER BY, so it keeps the 30 newest recent or 30 nearest
        // upcoming episodes.
        sql = sql + " LIMIT 30";

        // Timers are started and stopped with a label around the query, the mapping and the row
        // loop.
        Timer t = Timer.getTimer();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            t.stopWithLog("Cursor");

            if (cursor.moveToFirst()) {

			/*
			 *  Mapping column id to column name
			 */

                t = Timer.getTimer();
                Mapping episodeMapping = new Episode().getMapping(cursor);
                Mapping showMapping = new Show().getMapping(cursor);
                Mapping watchedMapping = new WatchedEpisode().getMapping(cursor);
                t.stopWithLog("mapping");

			/*
			 *  Fetching episodes using sql result cursor
			 */

                Timer t2 = Timer.getTimer();
                do {
                    Episode episode = Episode.fromCursor(cursor, episodeMapping);
                    // The episode's own id is passed because, for episodes with no watched row,
                    // the joined episode_id column is null.
                    WatchedEpisode we = WatchedEpisode.fromCursorWithEpisodeId(cursor, watchedMapping, episode.getId());
                    Show show = Show.fromCursor(cursor, showMapping);
                    episode.setShow(show);
                    we.setEpisode(episode);
                    episodes.add(we);
                } while (cursor.moveToNext());
                t2.stopWithLog("sum");

            }
            cursor.close();
        } catch (Exception e) {
            // On an exception the error is logged and the episodes built so far are returned.
            Log.d("exception", e.getMessage());
        }

        return episodes;
    }

	/*
            SETTINGS
	 */

    public String getSetting(String name) {
        String value = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor =
                db.query("settings", new String[]{"value"}, " name = ?",
                        new String[]{name}, null, null, null);
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();

        return value;
    }

    /**
     * Writing an existing name replaces its value; a null value is stored as empty text by
     * MyContentValues.
     */
    public void setSetting(String name, String value) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            MyContentValues values = new MyContentValues();
            values.put("name", name);
            values.put("value", value);

            db.insertWithOnConflict("settings", null, values.values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.d("setSettings Exception", e.getMessage().toString());
        }
    }

    /**
     * Wraps ContentValues so each put normalises its input; callers pass the inner values field to
     * insertWithOnConflict.
     */
    public class MyContentValues {
        ContentValues values = new ContentValues();

        public MyContentValues() {
        }

        /**
         * A null string is stored as empty text rather than SQL NULL.
         */
        public void put(String name, String value) {
            if(value == null) {
                value = "";
            }
            values.put(name, value);
        }

        public void put(String name, int value) {
            values.put(name, value);
        }

        /**
         * Dates use the same pattern as formatDateToSQLiteDate so they sort and compare as text in
         * time order; a null date is stored as empty text.
         */
        public void put(String name, Date value) {
            if(value != null) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                values.put(name, formatter.format(value));
            } else {
                values.put(name,"");
            }
        }
    }
}
