/*
 * Shared helpers for the Robolectric tests: setUp resets static state and makes AsyncTasks run
 * inline, idle drains the main looper, and the rest seed the local database or login and drive
 * MainActivity through its static views. setUp must run first in each test, and each action needs
 * idle afterwards so results posted back to the main thread are delivered.
 */
package com.renvilio.tv_episodes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renvilio.tv_episodes.model.Episode;
import com.renvilio.tv_episodes.model.Show;
import com.renvilio.tv_episodes.model.UserShow;
import com.renvilio.tv_episodes.model.WatchedEpisodeCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Set-up shared by the tests: tasks run in line, and the sample catalogue from stubs/ as data. */
class TestSupport {
    /**
     * A relative path, so tests need the project root as working directory; ServerJobsTest hands
     * the same file to ApiServer.
     */
    static final String CATALOGUE = "stubs/catalogue.json";

    static void setUp() {
        // Each AsyncTask body runs at once on the calling thread, while its result still goes
        // through the main looper, hence idle after each action.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a single test and would otherwise carry a cache and a response
        // code into the next.
        WatchedEpisodeCache.clear();
        Service_API.last_response_code = 0;
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every message queued on the paused main looper, including posted task results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the catalogue's shows and episodes through the app's update methods and follows the given shows. */
    static void loadCatalogue(int... followed) throws IOException {
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        List<Show> shows = new ArrayList<>();
        List<Episode> episodes = new ArrayList<>();
        try (Reader reader = new FileReader(CATALOGUE)) {
            for (JsonElement s : gson.fromJson(reader, JsonObject.class).getAsJsonArray("shows")) {
                Show show = gson.fromJson(s, Show.class);
                shows.add(show);
                for (JsonElement e : s.getAsJsonObject().getAsJsonArray("episodes")) {
                    Episode episode = gson.fromJson(e, Episode.class);
                    // Catalogue episodes nest under their show without a show_id, so it is copied
                    // from the parent.
                    episode.setShow_id(show.getId());
                    episodes.add(episode);
                }
            }
        }
        List<UserShow> userShows = new ArrayList<>();
        for (int id : followed) {
            UserShow us = new UserShow();
            us.setShow_id(id);
            us.setModified(new Date());
            userShows.add(us);
        }
        app().mySqliteHelper.updateShows(shows);
        app().mySqliteHelper.updateEpisodes(episodes);
        app().mySqliteHelper.updateUserShows(userShows);
    }

    static void storeLogin(String username, String password) {
        new Settings(app()).setLoginInfo(username, password);
    }

    /** Launches the app as the launcher does, and lets its first sync end. */
    static MainActivity startMain() {
        // setup() takes the activity through create, start, resume and visible; idle then delivers
        // the first sync's result.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The ids of the episodes that the current Recent or Soon list shows, in order. */
    static List<Integer> listedEpisodes() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < MainActivity.currentAdapter.getCount(); i++) {
            ids.add(MainActivity.currentAdapter.getItem(i).getEpisode().getId());
        }
        return ids;
    }

    static void selectSection(int position) {
        // Clicks the drawer item with no view and the position as id; idle lets the new section
        // load.
        MainActivity.mDrawerList.performItemClick(null, position, position);
        idle();
    }
}
