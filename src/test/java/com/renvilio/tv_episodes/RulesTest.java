/*
 * Robolectric tests of the rules the screens depend on: MySQLiteHelper's episode queries, its
 * tracking of watched changes, its upgrade and its settings, WatchedEpisodeCache falling back to
 * the database, MainActivity refreshing on resume, and the Helpers functions for dates, statuses
 * and image URLs. Each test starts from TestSupport.setUp and seeds data through loadCatalogue,
 * storeLogin or the helper's update methods.
 */
package com.renvilio.tv_episodes;

import static com.renvilio.tv_episodes.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.Gson;
import com.renvilio.tv_episodes.model.Show;
import com.renvilio.tv_episodes.model.UserShow;
import com.renvilio.tv_episodes.model.WatchedEpisode;
import com.renvilio.tv_episodes.model.WatchedEpisodeCache;
import com.renvilio.tv_episodes.sqlite.MySQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The rules that the jobs rest on: the local database's queries and settings, and the display helpers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        TestSupport.setUp();
    }

    /**
     * Maps watched-episode rows to their episode ids, keeping the order the query returned.
     */
    private static List<Integer> ids(List<WatchedEpisode> list) {
        List<Integer> ids = new ArrayList<>();
        for (WatchedEpisode w : list) ids.add(w.getEpisode().getId());
        return ids;
    }

    @Test
    public void episodeListsSkipIgnoredShowsAndWatchedEpisodesButKeepUnwatchedRows() throws Exception {
        loadCatalogue(1, 3);
        MySQLiteHelper db = app().mySqliteHelper;
        // Marking show 3 as ignored hides its episodes from the recent and soon lists.
        UserShow ignored = new UserShow();
        ignored.setShow_id(3);
        ignored.setIgnored(1);
        db.updateUserShows(List.of(ignored));
        db.watchedEpisodeChangeMarkAsWatchedStatus(105, true);
        // Storing false for 104 keeps a row marked unwatched; 104 still appears in recent.
        db.watchedEpisodeChangeMarkAsWatchedStatus(104, false);

        // 301 (show 3, ignored) and 105 (watched) drop out; the rest stay newest first.
        assertEquals(List.of(104, 103, 102, 101), ids(db.getEpisodes(MySQLiteHelper.GETEPISODES_RECENT)));
        assertEquals(List.of(106), ids(db.getEpisodes(MySQLiteHelper.GETEPISODES_SOON)));
        assertEquals("Northern Lights", db.getEpisodes(MySQLiteHelper.GETEPISODES_SOON).get(0).getEpisode().getShow().getName());
        // Season lists keep watched episodes: season 2 of show 1 still has 104, 105 and 106.
        assertEquals(3, db.getEpisodesForShowForSeason(1, 2).size());
        assertEquals(105, db.getWatchedEpisode(105).getEpisode().getId());
        // An unknown id gives null.
        assertNull(db.getWatchedEpisode(999));
    }

    @Test
    public void localWatchedChangesAreThoseModifiedAfterTheDate() throws Exception {
        MySQLiteHelper db = app().mySqliteHelper;
        WatchedEpisode old = new WatchedEpisode();
        old.setEpisode_id(101);
        old.setStatus(1);
        // Modified an hour ago, before the cutoff used below.
        old.setModified(new Date(System.currentTimeMillis() - 3600_000));
        db.updateWatchedEpisodes(List.of(old));
        db.watchedEpisodeChangeMarkAsWatchedStatus(102, true);

        // With the cutoff one minute ago, only 102, marked just now, counts.
        List<WatchedEpisode> changes = db.localWatchedEpisodesChangesSince(new Date(System.currentTimeMillis() - 60_000));
        assertEquals(1, changes.size());
        assertEquals(102, changes.get(0).getEpisode_id());
    }

    @Test
    public void upgradeFromAnOlderVersionStartsAnEmptyDatabase() throws Exception {
        loadCatalogue(1);
        MySQLiteHelper helper = app().mySqliteHelper;
        // Setting an older schema version and closing the helper makes the next open run
        // onUpgrade, which here leaves no episodes.
        helper.getWritableDatabase().setVersion(4);
        helper.close();

        assertTrue(helper.getEpisodes(MySQLiteHelper.GETEPISODES_RECENT).isEmpty());
    }

    @Test
    public void settingsReplaceAndServerDateAddsTheOffset() {
        MySQLiteHelper db = app().mySqliteHelper;
        // With no stored difference, the server date matches the device time within a second.
        assertNull(db.getSetting("server_time_difference"));
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(db.getServerDate().getTime() - now) < 1000);

        db.setSetting("server_time_difference", "1");
        // The second set replaces the first value rather than adding one. The value is an offset
        // in milliseconds, so 600000 puts the server date ten minutes ahead.
        db.setSetting("server_time_difference", "600000");
        assertEquals("600000", db.getSetting("server_time_difference"));
        assertTrue(Math.abs(db.getServerDate().getTime() - now - 600000) < 1000);
    }

    @Test
    public void cacheFallsBackToDatabaseAndResumeDropsWatchedRows() throws Exception {
        loadCatalogue(3);
        app().mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(101, true);
        // Empties the in-memory cache, so forEpisode has to read the database.
        WatchedEpisodeCache.clear();
        assertTrue(WatchedEpisodeCache.forEpisode(101));
        assertFalse(WatchedEpisodeCache.forEpisode(102));

        storeLogin("alice", "secret1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Only 301 is listed: 302 has not aired, and 101 is not in this seeded show.
        assertEquals(1, MainActivity.currentAdapter.getCount());
        // As the episode pages do when an episode is marked there.
        app().mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(301, true);
        // Pausing and resuming reloads the list, so 301, now watched, is gone.
        controller.pause().resume();
        assertEquals(0, MainActivity.currentAdapter.getCount());
    }

    @Test
    public void datesShowAsRelativeDaysOrDayFirst() throws Exception {
        Context c = app();
        Calendar cal = Calendar.getInstance();
        // The same calendar day as now gives Today; one day back gives Yesterday and one day ahead
        // gives Tomorrow.
        assertEquals("Today", Helpers.dateToString(c, cal.getTime()));
        cal.add(Calendar.DATE, -1);
        assertEquals("Yesterday", Helpers.dateToString(c, cal.getTime()));
        cal.add(Calendar.DATE, 2);
        assertEquals("Tomorrow", Helpers.dateToString(c, cal.getTime()));
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2023-01-10 21:00");
        // Other dates are written day/month/year.
        assertEquals("10/01/2023", Helpers.dateToString(c, date));
        // After dateToUserDate, the same 21:00 time falls on the next day.
        assertEquals("11/01/2023", Helpers.dateToString(c, Helpers.dateToUserDate(date)));
        // Timestamp 0 and null both give empty text.
        assertEquals("", Helpers.dateToString(c, Helpers.getDateFromTimestamp(0)));
        assertEquals("", Helpers.dateToString(c, null));
    }

    @Test
    public void statusesAndPicturesMapAsShown() {
        Context c = app();
        // Known statuses are mapped to display text; the unknown "Pilot ordered" passes through
        // unchanged.
        assertEquals("Returning series", Helpers.showStatus(c, "Returning Series"));
        assertEquals("TBD/On the bubble", Helpers.showStatus(c, "TBD/On The Bubble"));
        assertEquals("Pilot ordered", Helpers.showStatus(c, "Pilot ordered"));
        assertEquals("", Helpers.showStatus(c, null));

        // A path that is only the folder gives empty text; otherwise the file name is added to the
        // thumbnail base URL.
        assertEquals("", Helpers.getThumbUrl("shows/"));
        assertEquals("http://tvshows.example/tv/thumb/a.jpg", Helpers.getThumbUrl("shows/a.jpg"));
        Gson gson = new Gson();
        // The background wins; an empty background falls back to the thumb, and if both are empty
        // the result is null.
        assertEquals("bg.jpg", Helpers.getShowBannerImage(gson.fromJson("{\"fixed_background\": \"bg.jpg\", \"fixed_thumb\": \"t.jpg\"}", Show.class)));
        assertEquals("t.jpg", Helpers.getShowBannerImage(gson.fromJson("{\"fixed_background\": \"\", \"fixed_thumb\": \"t.jpg\"}", Show.class)));
        assertNull(Helpers.getShowBannerImage(gson.fromJson("{\"fixed_background\": \"\", \"fixed_thumb\": \"\"}", Show.class)));
    }
}
