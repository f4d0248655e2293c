/*
 * Robolectric tests that drive the app's screens and service against the local database only. Each
 * test starts from TestSupport.setUp and seeds data with loadCatalogue and storeLogin. It then
 * starts MainActivity, or builds ShowInfoActivity or SeasonActivity with their intent extras, and
 * calls idle so queued work runs. Finally it checks views, started intents, the database, and
 * shadows of dialogs, popups, toasts and notifications. Private helpers walk view trees to find
 * texts and buttons, find fragments by their arguments and send a horizontal swipe. Some checks
 * read static fields of the activities, currentListView and mViewPager, so they see whichever
 * activity set them last.
 */
package com.renvilio.tv_episodes;

import static com.renvilio.tv_episodes.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;

import com.renvilio.tv_episodes.model.Show;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The jobs that need no server: with no server running, each sync fails and the app works from its database. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from the fixture state.
        TestSupport.setUp();
    }

    /**
     * Returns the resource the checkbox is now drawing, so watched and unwatched marks can be
     * compared by resource id.
     */
    private static int drawable(CheckBox cb) {
        return shadowOf(cb.getButtonDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartWithoutLoginOpensLogin() {
        // No login is stored here.
        MainActivity main = startMain();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Without a stored login, MainActivity starts LoginActivity and finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void recentListsAiredUnwatchedEpisodesOfFollowedShowsNewestFirst() throws Exception {
        // Seeds shows 1 and 3. In the expected ids, 10x are episodes of show 1 (Northern Lights)
        // and 30x of show 3 (Night Shift Diaries).
        loadCatalogue(1, 3);
        // 105 has aired but is marked watched, so it is left out below; 106 has not aired yet.
        app().mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(105, true);
        storeLogin("alice", "secret1");

        MainActivity main = startMain();

        assertEquals("Recent", main.getSupportActionBar().getTitle());
        // Newest first: 301 aired after 104, followed by 104 down to 101.
        assertEquals(List.of(301, 104, 103, 102, 101), listedEpisodes());
    }

    @Test
    public void swipeMarksWatchedAndUndoRestores() throws Exception {
        loadCatalogue(3);
        storeLogin("alice", "secret1");
        MainActivity main = startMain();
        // The static list view set by the section now on screen.
        ListView lv = MainActivity.currentListView;
        // Robolectric does not lay views out on its own. Measuring and laying out at 480x800 gives
        // the rows real positions for the touch events.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        // Five pixels into the first row, which shows episode 301.
        int y = lv.getChildAt(0).getTop() + 5;

        // The swipe removes the row, marks 301 watched and shows an undo bar as a popup window.
        swipe(lv, y);

        assertEquals(List.of(), listedEpisodes());
        assertTrue(app().mySqliteHelper.isEpisodeMarkedAsWatched(301));
        PopupWindow bar = shadowOf(app()).getLatestPopupWindow();
        assertTrue(bar.isShowing());
        assertTrue(textsOf(bar.getContentView()).contains("Night Shift Diaries - Pilot marked as watched"));

        // Undo brings the row back, clears the watched status and closes the bar.
        findButton(bar.getContentView()).performClick();
        assertEquals(List.of(301), listedEpisodes());
        assertFalse(app().mySqliteHelper.isEpisodeMarkedAsWatched(301));
        assertFalse(bar.isShowing());

        swipe(lv, y);
        assertTrue(bar.isShowing());
        // Moving the main looper 3 seconds ahead lets the bar time out; the watched mark stays.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(bar.isShowing());
        assertTrue(app().mySqliteHelper.isEpisodeMarkedAsWatched(301));
    }

    private static void swipe(ListView lv, int y) {
        // Down at x=10 and up at x=400 about 50 ms later on the same y: a fast horizontal move
        // across most of the 480-pixel row.
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 400, y, 0));
    }

    /**
     * Collects, depth first, the text of v and of every TextView under it; Buttons are TextViews,
     * so their labels are included.
     */
    private static List<String> textsOf(View v) {
        List<String> texts = new ArrayList<>();
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts.addAll(textsOf(g.getChildAt(i)));
        }
        return texts;
    }

    /**
     * Returns the first Button in depth-first order, or null if there is none.
     */
    private static Button findButton(View v) {
        if (v instanceof Button) return (Button) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = findButton(g.getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void soonListsUpcomingEpisodesNearestFirst() throws Exception {
        loadCatalogue(1, 3);
        storeLogin("alice", "secret1");
        MainActivity main = startMain();

        // Drawer position 1 is Soon and 2 is Shows; position 0 is Recent, the starting section.
        selectSection(1);

        assertEquals("Soon", main.getSupportActionBar().getTitle());
        // Only episodes that have not aired, nearest air date first: 106 of show 1, then 302.
        assertEquals(List.of(106, 302), listedEpisodes());
    }

    @Test
    public void showsListsStoredShowsByNameAndOpensShowPage() throws Exception {
        loadCatalogue(1);
        storeLogin("alice", "secret1");
        MainActivity main = startMain();

        selectSection(2);

        ListView lv = MainActivity.currentListView;
        ListAdapter adapter = lv.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Show) adapter.getItem(i)).getName());
        // Sorted by name, not by id.
        assertEquals(List.of("Night Shift Diaries", "Northern Lights", "The Harbour"), names);
        View row = adapter.getView(1, null, lv);
        // The stored status "Returning Series" is shown as "Returning series", the form
        // Helpers.showStatus produces.
        assertEquals("Returning series", ((TextView) row.findViewById(R.id.status)).getText().toString());

        row.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowInfoActivity.class.getName(), next.getComponent().getClassName());
        // The show page gets the show id in the "show" extra.
        assertEquals(1, next.getIntExtra("show", 0));
    }

    private ShowInfoActivity openShow(int show) {
        // setup runs create, start and resume; idle lets pending work finish before the checks.
        ShowInfoActivity a = Robolectric.buildActivity(ShowInfoActivity.class,
                new Intent(app(), ShowInfoActivity.class).putExtra("show", show)).setup().get();
        idle();
        return a;
    }

    /**
     * Returns the view of the first created fragment of the given type. A negative season skips
     * the SEASON argument check, for fragments matched by type alone, such as the about page.
     */
    private static View fragmentView(android.support.v4.app.FragmentActivity a, Class<?> type, int season) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && (season < 0 || f.getArguments().getInt(ShowInfoActivity.SeasonSectionFragment.SEASON) == season)) {
                return f.getView();
            }
        }
        return null;
    }

    @Test
    public void showPageHasAboutPageAndOnePagePerSeason() throws Exception {
        loadCatalogue(1);
        // Marks all of season 1 (101 to 103) and the first episode of season 2, which gives 3/3
        // and 1/3 below.
        for (int id : new int[] {101, 102, 103, 104}) app().mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(id, true);

        ShowInfoActivity a = openShow(1);

        assertEquals("Northern Lights", ((TextView) a.findViewById(R.id.name)).getText().toString());
        // Three pages: the about page at 0, then one page per season, so season 2 is page 2.
        assertEquals(3, ShowInfoActivity.mViewPager.getAdapter().getCount());
        assertEquals("SEASON 2", ShowInfoActivity.mViewPager.getAdapter().getPageTitle(2).toString());
        View about = fragmentView(a, ShowInfoActivity.SeasonSectionAboutFragment.class, -1);
        assertEquals("Status: Returning Series", ((TextView) about.findViewById(R.id.status)).getText().toString());
        assertNull(about.findViewById(R.id.btn_read_more));
        // The SEASON argument counts from zero: 0 is season 1.
        ListView season1 = (ListView) fragmentView(a, ShowInfoActivity.SeasonSectionFragment.class, 0);
        assertEquals(3, season1.getAdapter().getCount());
        assertEquals("Arrival", ((TextView) season1.getAdapter().getView(0, null, season1).findViewById(R.id.title)).getText().toString());

        // Per-season progress: one row per season, "watched/episodes", the mark on a fully watched season.
        ListView progress = (ListView) about.findViewById(R.id.seasons);
        assertEquals(2, progress.getAdapter().getCount());
        View row1 = progress.getAdapter().getView(0, null, progress);
        View row2 = progress.getAdapter().getView(1, null, progress);
        assertEquals("Season 1", ((TextView) row1.findViewById(R.id.season_name)).getText().toString());
        assertEquals("3/3", ((TextView) row1.findViewById(R.id.progress_status)).getText().toString());
        assertEquals("1/3", ((TextView) row2.findViewById(R.id.progress_status)).getText().toString());
        assertEquals(R.drawable.ic_watched_mark, drawable((CheckBox) row1.findViewById(R.id.watched)));
        assertEquals(R.drawable.ic_unwatched_mark, drawable((CheckBox) row2.findViewById(R.id.watched)));
        // The list's layout params must hold an explicit positive height.
        assertTrue(progress.getLayoutParams().height > 0);
    }

    @Test
    public void seasonListCheckboxTogglesWatchedAndRowOpensSeason() throws Exception {
        loadCatalogue(1);
        ShowInfoActivity a = openShow(1);
        // Page 2 is season 2; moving there makes the pager create its fragment.
        ShowInfoActivity.mViewPager.setCurrentItem(2);
        idle();
        ListView season2 = (ListView) fragmentView(a, ShowInfoActivity.SeasonSectionFragment.class, 1);
        View row = season2.getAdapter().getView(0, null, season2);
        CheckBox cb = (CheckBox) row.findViewById(R.id.watched);

        // Each click flips the database status and swaps the mark's drawable.
        cb.performClick();
        assertTrue(app().mySqliteHelper.isEpisodeMarkedAsWatched(104));
        assertEquals(R.drawable.ic_watched_mark, drawable(cb));
        cb.performClick();
        assertFalse(app().mySqliteHelper.isEpisodeMarkedAsWatched(104));
        assertEquals(R.drawable.ic_unwatched_mark, drawable(cb));

        // Clicking the row opens the season page for that episode, keyed by episode id.
        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SeasonActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(104, next.getIntExtra("episode_id", 0));
    }

    private SeasonActivity openSeason(int episodeId) {
        // A MainActivity is only created, not resumed, before the season page is built.
        Robolectric.buildActivity(MainActivity.class).create();
        SeasonActivity a = Robolectric.buildActivity(SeasonActivity.class,
                new Intent(app(), SeasonActivity.class).putExtra("episode_id", episodeId)).setup().get();
        idle();
        return a;
    }

    @Test
    public void seasonPagesShowEpisodesAndToggleAiredOnes() throws Exception {
        loadCatalogue(1);
        SeasonActivity a = openSeason(105);

        // The title is the show name followed by the season number in two digits.
        assertEquals("Northern Lights S02", ((TextView) a.findViewById(R.id.name)).getText().toString());
        assertEquals(3, SeasonActivity.mViewPager.getAdapter().getCount());
        // The pager opens at the requested episode: 105 is the second episode of season 2, so item
        // 1.
        assertEquals(1, SeasonActivity.mViewPager.getCurrentItem());
        View page = null;
        View future = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Each fragment holds its zero-based position in the season under EPISODE.
            int position = f.getArguments().getInt(SeasonActivity.SeasonSectionFragment.EPISODE);
            if (position == 1) page = f.getView();
            if (position == 2) future = f.getView();
        }
        // The episode name followed by season x episode.
        assertEquals("Old Tracks, 2x2", ((TextView) page.findViewById(R.id.episode_name)).getText().toString());
        assertEquals("Runtime: 45 min", ((TextView) page.findViewById(R.id.runtime)).getText().toString());
        assertEquals("Episode 2 of season 2 of Northern Lights.", ((TextView) page.findViewById(R.id.summary)).getText().toString());

        page.findViewById(R.id.watched).performClick();
        assertTrue(app().mySqliteHelper.isEpisodeMarkedAsWatched(105));
        // 106 has not aired, so its watched toggle leaves it unmarked.
        future.findViewById(R.id.watched).performClick();
        assertFalse(app().mySqliteHelper.isEpisodeMarkedAsWatched(106));

        // Clicking the image opens the show page and finishes this one.
        a.findViewById(R.id.image).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("show", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void unknownEpisodeShowsAppErrorAndFinishes() {
        // 999 is not in the database.
        SeasonActivity a = openSeason(999);

        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.app_error), shadowOf(dialog).getMessage().toString());
        // Confirming the error dialog finishes the activity.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void logOutClearsLoginAndDatabase() throws Exception {
        loadCatalogue(1);
        storeLogin("alice", "secret1");
        MainActivity main = startMain();
        // Set by hand so the test can check that logout clears it.
        app().session_key = "session";

        // Logout removes the stored login, clears the session key, empties the database and opens
        // LoginActivity.
        shadowOf(main).clickMenuItem(R.id.action_logout);

        assertNull(new Settings(app()).getLoginInfo());
        assertNull(app().session_key);
        assertNull(app().mySqliteHelper.getShow(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutShowsBundledPage() throws Exception {
        storeLogin("alice", "secret1");
        MainActivity main = startMain();

        shadowOf(main).clickMenuItem(R.id.action_about);

        // The about dialog's view is a WebView loading the bundled asset.
        WebView web = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("file:///android_asset/about/about.html", shadowOf(web).getLastLoadedUrl());
        // open throws if the asset is not bundled, which fails the test.
        app().getAssets().open("about/about.html").close();
    }

    @Test
    public void backReturnsToRecentThenLeaves() {
        storeLogin("alice", "secret1");
        MainActivity main = startMain();
        // Leaves Recent for the Shows section.
        selectSection(2);

        // The first back press in another section returns to Recent without leaving.
        main.onBackPressed();
        idle();
        assertEquals("Recent", main.getSupportActionBar().getTitle());
        assertFalse(main.isFinishing());

        // A back press on Recent finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void serviceToastsAndPostsNotification() throws Exception {
        // buildService lets the test drive the service's lifecycle step by step.
        ServiceController<RenvilioService> controller = Robolectric.buildService(RenvilioService.class);
        RenvilioService service = controller.create().get();
        assertEquals("Service onCreate", ShadowToast.getTextOfLatestToast());
        // Threads alive before the start commands, so any timer threads the service starts can be
        // told apart afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        controller.startCommand(0, 1);
        assertEquals("Service started", ShadowToast.getTextOfLatestToast());
        // A second start command with a new start id.
        controller.startCommand(0, 2);

        service.SendNotification("New episodes");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted with id 0 carries the app title and the given text.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("TV Episodes", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New episodes", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.destroy();
        assertEquals("Service onDestroy", ShadowToast.getTextOfLatestToast());
        // Every new thread named Timer-… (java.util.Timer's default naming) must end within a
        // second after destroy.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                t.join(1000);
                assertFalse(t.isAlive());
            }
        }
    }
}
