/*
 * Drives the app's login, registration, sync, trending, search and add-show screens under
 * Robolectric against an ApiServer running in the same JVM on 127.0.0.1. Server state is seeded
 * through raw HTTP registration and through a second Service_API acting for the same user. setUp
 * starts a fresh server for each test, so users, follows and watched records never carry over;
 * tearDown stops whichever server is current and restores the default locale. TestSupport runs
 * background tasks inline, so each click or launch is followed by idle(), which delivers what was
 * posted to the main looper before the assertions read views, settings or the database.
 */
package com.renvilio.tv_episodes;

import static com.renvilio.tv_episodes.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvilio.tv_episodes.model.WatchedEpisode;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The jobs that talk to the server, against the stand-in server in stubs/ on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Captured once when the class loads so tearDown can undo the Russian default set by the
     * locale test, since Locale.setDefault is JVM-wide.
     */
    private static final Locale LOCALE = Locale.getDefault();
    /**
     * Replaced by startServer when a test restarts with another catalogue or minimum version;
     * tearDown stops only the instance held here.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // With a minimum of 0, no non-negative X-Android-Version compares below it, so no answer
        // carries X-Wrong-Version unless a test restarts with a higher minimum.
        startServer(CATALOGUE, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(LOCALE);
    }

    private void startServer(String catalogue, int minimumVersion) throws Exception {
        server = new ApiServer(catalogue, minimumVersion);
        server.start(443);
    }

    /**
     * Fields are posted without URL-encoding, so values must avoid & and =; ApiServer wants an
     * untaken username of three or more characters and a password of five or more, and the fixed A
     * and B satisfy its non-empty name checks.
     */
    private static void register(String username, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://tvepisodes.example/api/register").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password + "&email=" + username
                    + "@example.org&first_name=A&last_name=B").getBytes());
        }
        // ApiServer answers 200 with success false when fields fail too, so this shows only that
        // the request was answered, not that the account exists.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * The same password goes to the server and to Settings, so the app's first sync passes Basic
     * authentication.
     */
    private static void registerAndStoreLogin(String username) throws Exception {
        register(username, "secret1");
        storeLogin(username, "secret1");
    }

    /** The API as another device of the same user sees it. */
    private static Service_API otherDevice(String username, String password) {
        // ApiServer keys users by username, so calls through this instance change the same
        // in-memory follows and watched records that the app later downloads.
        Service_API api = new Service_API(app());
        api.setUsername(username);
        api.setPassword(password);
        return api;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    /**
     * Reads only the newest alert dialog, so one must have been shown in this test.
     */
    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginChecksCredentialsAndStoresThem() throws Exception {
        register("bob", "secret1");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.username, "bob");
        type(a, R.id.password, "wrong");

        a.findViewById(R.id.sign_in_button).performClick();
        // The login task already ran inline; idle delivers its result to the screen.
        idle();
        assertEquals(a.getString(R.string.error_incorrect_password), error(a, R.id.password));
        assertNull(new Settings(app()).getLoginInfo());

        type(a, R.id.password, "secret1");
        a.findViewById(R.id.sign_in_button).performClick();
        idle();
        assertEquals("bob", new Settings(app()).getLoginInfo().username);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void registerShowsFieldErrorsThenHandsLoginBack() throws Exception {
        register("carol", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_button).performClick();
        // Kept because receiveResult below finds the pending request by this same intent.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        type(r, R.id.password, "secret2");
        type(r, R.id.first_name, "Dan");
        type(r, R.id.last_name, "Doe");
        type(r, R.id.email, "dan@example.org");

        // Two characters is below ApiServer's three-character minimum, so the answer is too-short
        // for username.
        type(r, R.id.username, "da");
        r.findViewById(R.id.register_button).performClick();
        idle();
        assertEquals(r.getString(R.string.error_username_too_short), error(r, R.id.username));
        // carol was registered at the start of the test, so the server answers already-exists.
        type(r, R.id.username, "carol");
        r.findViewById(R.id.register_button).performClick();
        idle();
        assertEquals(r.getString(R.string.error_username_already_exists), error(r, R.id.username));

        type(r, R.id.username, "dan");
        r.findViewById(R.id.register_button).performClick();
        idle();
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        Intent data = shadowOf(r).getResultIntent();
        assertEquals("secret2", data.getStringExtra("password"));

        // Delivers the result as if RegisterActivity had just closed; the login screen must then
        // sign in as dan using the returned password.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, data);
        idle();
        assertEquals("dan", new Settings(app()).getLoginInfo().username);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * ApiServer keeps the posted modified time and returns the record only to syncs whose since is
     * earlier: with agoMillis 3600000 and a since one minute ago, the mark is skipped.
     */
    private static void watchElsewhere(Service_API other, int episodeId, long agoMillis) {
        WatchedEpisode w = new WatchedEpisode();
        w.setEpisode_id(episodeId);
        w.setStatus(1);
        w.setModified(new Date(System.currentTimeMillis() - agoMillis));
        // Called only to post the record; the reply, holding everything since the epoch, is
        // ignored.
        other.WatchedEpisodesChangesForUser(new Date(0), List.of(w));
    }

    /** Logs in here a new user who follows Northern Lights and watched its episode 102 on another device. */
    private static Service_API followerWhoWatchedElsewhere(String username, long agoMillis) throws Exception {
        register(username, "secret1");
        Service_API other = otherDevice(username, "secret1");
        // Follows the show with tvrage_id 1001, stored locally as show 1, Northern Lights; the
        // follow is stamped now, so any earlier since returns the show with all its episodes.
        assertTrue(other.AddTVRageShow(1001));
        watchElsewhere(other, 102, agoMillis);
        // Stored last, once the server holds the follow and the mark, so the app's first sync sees
        // both.
        storeLogin(username, "secret1");
        return other;
    }

    @Test
    public void syncStoresChangesAndSendsLocalWatchedStatus() throws Exception {
        // agoMillis 0 stamps episode 102 as watched now, after the epoch start of a first sync.
        Service_API other = followerWhoWatchedElsewhere("erin", 0);

        MainActivity main = startMain();

        assertEquals("Northern Lights", app().mySqliteHelper.getShow(1).getName());
        assertTrue(app().mySqliteHelper.isEpisodeMarkedAsWatched(102));
        // Episode 102 is absent once marked watched; the rest appear in descending id order.
        assertEquals(List.of(105, 104, 103, 101), listedEpisodes());
        assertEquals(main.getString(R.string.first_download), text(main.getWindow().getDecorView(), R.id.info));
        assertEquals(View.GONE, main.findViewById(R.id.info).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mainProgressBar).getVisibility());
        assertNotNull(app().mySqliteHelper.getSetting("last_update_episodes"));
        assertNotNull(app().mySqliteHelper.getSetting("last_update_watched_episodes"));
        // App and server share this machine's clock, so the stored offset must stay near zero;
        // 5000 ms allows for request time.
        assertTrue(Math.abs(Long.parseLong(app().mySqliteHelper.getSetting("server_time_difference"))) < 5000);

        // Sync dates carry whole seconds, so waiting past one second puts the mark below in a
        // later second than the sync just recorded.
        Thread.sleep(1100);
        app().mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(103, true);
        shadowOf(main).clickMenuItem(R.id.button_refresh);
        idle();

        boolean sent = false;
        // An empty list changes nothing on the server, and a since of the epoch returns every
        // watched record, including whatever the refresh sent.
        for (WatchedEpisode we : other.WatchedEpisodesChangesForUser(new Date(0), List.of()).watched_episodes) {
            sent |= we.getEpisode_id() == 103 && we.getStatus() == 1;
        }
        assertTrue(sent);
    }

    @Test
    public void watchedSyncWithoutItsOwnDateStartsFromTheBeginning() throws Exception {
        // 102 was marked an hour ago, before the episodes date set below, so it arrives only if
        // the watched sync, lacking its own date, asks from the epoch.
        followerWhoWatchedElsewhere("mia", 3600000);
        app().mySqliteHelper.setSetting("last_update_episodes", new Date().toString());

        startMain();

        assertTrue(app().mySqliteHelper.isEpisodeMarkedAsWatched(102));
    }

    @Test
    public void syncInAnotherLocaleAsksOnlyForChangesSinceTheLastOne() throws Exception {
        // 102 is marked an hour ago and 103 now.
        watchElsewhere(followerWhoWatchedElsewhere("nina", 3600000), 103, 0);
        // Date.toString uses English names whatever the locale, so the setting has the same text
        // under Russian.
        String lastSync = new Date(System.currentTimeMillis() - 60000).toString();
        app().mySqliteHelper.setSetting("last_update_episodes", lastSync);
        app().mySqliteHelper.setSetting("last_update_watched_episodes", lastSync);
        // ApiServer parses since with Locale.US; a since sent with Russian names would fail, fall
        // back to the epoch and bring 102 too, so only 103 may arrive.
        Locale.setDefault(new Locale("ru"));

        startMain();

        assertTrue(app().mySqliteHelper.isEpisodeMarkedAsWatched(103));
        assertFalse(app().mySqliteHelper.isEpisodeMarkedAsWatched(102));
    }

    @Test
    public void syncWithoutAnswerShowsNoInternetDialog() throws Exception {
        // With nothing listening, the connection fails without any HTTP status.
        server.stop();
        storeLogin("frank", "secret1");

        MainActivity main = startMain();

        assertEquals(main.getString(R.string.no_internet_connection), latestDialogMessage());
        // Unlike a 401, a missing answer keeps the stored login.
        assertNotNull(new Settings(app()).getLoginInfo());
    }

    @Test
    public void syncServerErrorShowsServerErrorDialog() throws Exception {
        File broken = File.createTempFile("catalogue", ".json");
        // "soon" does not parse as a catalogue date, so ApiServer.parseDate throws in
        // episodes-changes-for-user and the handler answers 500.
        Files.writeString(broken.toPath(), "{\"shows\": [{\"id\": 9, \"name\": \"Broken\", \"tvrage_id\": 9, \"episodes\": [{\"id\": 900, \"added\": \"soon\"}]}]}");
        server.stop();
        startServer(broken.getPath(), 0);
        register("gina", "secret1");
        // Following reads no episode dates, so this succeeds against the broken catalogue.
        otherDevice("gina", "secret1").AddTVRageShow(9);
        storeLogin("gina", "secret1");

        MainActivity main = startMain();

        assertEquals(main.getString(R.string.server_error), latestDialogMessage());
    }

    @Test
    public void syncUnauthorizedLogsOut() throws Exception {
        register("hank", "secret1");
        // The stored password differs from the registered one, so ApiServer.authenticate fails and
        // every API call answers 401.
        storeLogin("hank", "changed");

        MainActivity main = startMain();

        assertNull(new Settings(app()).getLoginInfo());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oldVersionDialogShowsOncePerRun() throws Exception {
        server.stop();
        // With minimum 99, every API answer, the refresh included, carries X-Wrong-Version for a
        // reported version below 99.
        startServer(CATALOGUE, 99);
        registerAndStoreLogin("iris");

        MainActivity main = startMain();
        assertEquals(main.getString(R.string.old_version_error), latestDialogMessage());
        int shown = ShadowDialog.getShownDialogs().size();

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Builds each row afresh without a convertView and skips rows lacking a show title; returns
     * null when none matches.
     */
    private static View row(ListView lv, String name) {
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, lv);
            if (row.findViewById(R.id.show) != null && text(row, R.id.show).equals(name)) return row;
        }
        return null;
    }

    @Test
    public void trendingMarksStoredShowsAndNeedsConnection() throws Exception {
        register("jack", "secret1");
        otherDevice("jack", "secret1").AddTVRageShow(1001);
        storeLogin("jack", "secret1");
        MainActivity main = startMain();

        // On a fresh server jack is the only follower, so ApiServer's follower-count sort, stable
        // for ties, puts Northern Lights first.
        selectSection(3);
        ListView lv = MainActivity.currentListView;
        assertEquals("Northern Lights", text(lv.getAdapter().getView(0, null, lv), R.id.show));
        assertEquals(View.VISIBLE, row(lv, "Northern Lights").findViewById(R.id.added).getVisibility());
        assertEquals(View.GONE, row(lv, "The Harbour").findViewById(R.id.added).getVisibility());

        server.stop();
        // Reselecting the section fetches again, now with the server stopped.
        selectSection(3);
        View info = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.info);
        assertEquals(main.getString(R.string.error_need_internet_connection), ((TextView) info).getText().toString());
    }

    @Test
    public void searchListsMatchesAndReportsNoConnection() throws Exception {
        registerAndStoreLogin("kate");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.button_add);
        idle();
        ListView lv = MainActivity.searchResultsView;
        // Position 0 is the search-form header; results follow it.
        View header = lv.getAdapter().getView(0, null, lv);

        ((EditText) header.findViewById(R.id.showName)).setText("harb");
        // ApiServer lowercases both sides and matches substrings, so "harb" hits The Harbour.
        header.findViewById(R.id.search_button).performClick();
        idle();
        ListAdapter results = MainActivity.searchResultsView.getAdapter();
        assertEquals(1, results.getCount() - lv.getHeaderViewsCount());
        View row = results.getView(1, null, lv);
        assertEquals("The Harbour", text(row, R.id.show));
        assertEquals(" (2019)", text(row, R.id.date));
        assertEquals("Ended", text(row, R.id.status));

        server.stop();
        // The header kept from before still holds the button, so a second search runs with the
        // server down and must leave the list empty, not showing the earlier result.
        header.findViewById(R.id.search_button).performClick();
        idle();
        assertEquals(main.getString(R.string.no_internet_connection), latestDialogMessage());
        assertEquals(0, MainActivity.searchResultsView.getAdapter().getCount() - lv.getHeaderViewsCount());
    }

    @Test
    public void addingTrendingShowFollowsItAndSyncs() throws Exception {
        registerAndStoreLogin("liam");
        MainActivity main = startMain();
        selectSection(3);
        View row = row(MainActivity.currentListView, "The Harbour");

        // The Harbour is not followed yet, so a tap opens the remote show-info dialog.
        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView web = (WebView) shadowOf(dialog).getView().findViewById(R.id.webview);
        // ApiServer's page here calls Android.addShow from its Add button; Robolectric's WebView
        // runs no page script, so the test calls that interface directly.
        assertEquals("https://tvtracker.example/tv/mobile/android12/show-info?tvrage=1002", shadowOf(web).getLastLoadedUrl());

        ((RemoteShowInfo.WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).addShow();
        idle();
        assertEquals("Show successfully added!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row.findViewById(R.id.added).getVisibility());
        assertEquals("The Harbour", app().mySqliteHelper.getShow(2).getName());

        // Now stored as show 2, the same row opens ShowInfoActivity instead of the dialog.
        row.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("show", 0));
    }
}
