/*
 * Shows the episodes of one season as swipeable pages, opening at the episode whose id arrives in
 * the intent. onCreate looks up the watched-episode record for that id to learn the show and
 * season. GetInfoAsync loads the season's episodes and the show from SQLite in the background,
 * stores them in the static info field and calls start, which fills the header and builds the
 * pager. The static fields info, activity and ctx are how the static fragment class reaches this
 * data, so every page depends on info being loaded before the pager gets its adapter. An unknown
 * id shows an error dialog that closes the activity.
 */
package com.renvilio.tv_episodes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvilio.tv_episodes.model.Episode;
import com.renvilio.tv_episodes.model.EpisodeWithWatchedEpisode;
import com.renvilio.tv_episodes.model.Show;
import com.renvilio.tv_episodes.model.WatchedEpisode;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SeasonActivity extends FragmentActivity {


    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    public static SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The static references are overwritten by each new instance in onCreate and are read by the
     * fragments.
     */
    public static ViewPager mViewPager;
    public static Context ctx;
    public static SeasonActivity activity;

    /**
     * Set in GetInfoAsync.onPostExecute; the pager adapter and every fragment read it, so it must
     * be non-null before start runs.
     */
    public static Info info;
    public MenuItem refreshMenuItem = null;
    public Boolean refreshing = false;
    /**
     * Defaults to -1 when the intent carries no episode_id, which leads to the error dialog if no
     * record matches.
     */
    int episode_id;
    MyApplication app = null;
    private long show;
    private long season;
    private RelativeLayout layout = null;
    private ProgressBar progressBar = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is reached through MainActivity.ctx, so MainActivity must have
        // set that field first.
        app = (MyApplication) MainActivity.ctx.getApplicationContext();

        activity = this;
        SeasonActivity.ctx = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.show_layout);
        layout = (RelativeLayout) findViewById(R.id.relativelayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The content stays hidden, with only the progress bar showing, until start reveals it.
        layout.setVisibility(View.GONE);

        episode_id = getIntent().getIntExtra("episode_id", -1);
        Log.d("episode_id", String.valueOf(episode_id));

        // A null record means the show and season are unknown, so nothing can be loaded and the
        // error dialog is shown instead.
        WatchedEpisode we = app.mySqliteHelper.getWatchedEpisode(episode_id);
        if (we != null) {
            Log.d("we", String.valueOf(we));
            show = we.getEpisode().getShow_id();
            season = we.getEpisode().getSeason();

            GetInfoAsync a = new GetInfoAsync();
            a.execute(this);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.app_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.episodes, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The request code is a layout id; a RESULT_OK for it only writes a log line.
            case R.layout.episodes_episode_info:
                if (resultCode == RESULT_OK) {
                    Log.d("X", "hi");
                }
                break;
            default:
                break;
        }
    }

    public void start() {
        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);

        TextView name = (TextView) this.findViewById(R.id.name);
        // Requires info.episodes to be non-empty. The season number is padded to two digits, so
        // season 3 gives "Name S03" and season 12 gives "Name S12".
        String s = String.valueOf(info.episodes.get(0).getEpisode().getSeason());
        if (s.length() == 1) {
            s = "0" + s;
        }

        name.setText(info.show.getName() + " S" + s);
        ImageView image = (ImageView) this.findViewById(R.id.image);
        // Tapping the banner closes this screen and opens ShowInfoActivity for the same show, with
        // its id narrowed to int.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

                Intent intent = new Intent(activity, ShowInfoActivity.class);
                intent.putExtra("show", (int) show);
                activity.startActivity(intent);
            }
        });

        String image_path = Helpers.getShowBannerImage(info.show);
        if (image_path != null) {
            Helpers.loadImage(image_path, image, ((MyApplication) getApplicationContext()).imageOptions);
        }

        // The page starts as the pager's current item and is replaced by the index of the
        // requested episode. With ids [101, 102, 103] and episode_id 103, the loop stops at count
        // 2.
        int page = mViewPager.getCurrentItem();

        int count = 0;
        for (EpisodeWithWatchedEpisode ep : info.episodes) {
            if (ep.getEpisode().getId() == episode_id) {
                page = count;
                break;
            }
            count++;
        }

        // Create the adapter that will return a fragment for each episode of the season.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // The adapter is attached only now because its getCount and getPageTitle read
        // info.episodes.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(page);
        progressBar.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
    }

    public class Info {
        public List<EpisodeWithWatchedEpisode> episodes;
        public Show show;
    }

    /**
     * params[0] must be a Context; doInBackground casts it to reach the SQLite helper.
     */
    public class GetInfoAsync extends AsyncTask<Object, Void, Info> {
        private Context context;

        @Override
        protected void onPreExecute() {

        }


        @Override
        protected Info doInBackground(Object... params) {
            this.context = (Context) params[0];

            MyApplication app = (MyApplication) this.context.getApplicationContext();
            Info info = new Info();

            // The show and season ids are narrowed to int for the helper calls.
            info.episodes = app.mySqliteHelper.getEpisodesForShowForSeason((int) show, (int) season);
            info.show = app.mySqliteHelper.getShow((int) show);
            return info;
        }

        @Override
        protected void onPostExecute(Info out) {
            // The static field is assigned before start() so the adapter and fragments see the
            // loaded data.
            info = out;
            start();
        }
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page stores only its index; the fragment looks the episode up in info when it
         * builds its view.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a SeasonSectionFragment with the episode position as its lone argument.
            Fragment fragment = new SeasonSectionFragment();
            Bundle args = new Bundle();
            args.putInt(SeasonSectionFragment.EPISODE, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Show episode for each page
            return info.episodes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            // Builds the tab title from the episode number, so episode 5 shows as "EP 5".
            return ("Ep " + info.episodes.get(position).getEpisode().getEpisode()).toUpperCase(l);
        }
    }

    /**
     * A fragment showing the details of one episode of the season.
     */
    public static class SeasonSectionFragment extends Fragment {
        /**
         * The fragment argument holding the position of the episode in the season.
         */
        public static final String EPISODE = "episode";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The position indexes the static info.episodes list filled by GetInfoAsync.
            int position = getArguments().getInt(EPISODE);

            View rowView = inflater.inflate(R.layout.episodes_episode_info, container, false);

            final EpisodeWithWatchedEpisode ewe = info.episodes.get(position);
            // The show is attached to the episode so getShow().getRuntime() and getFixed_thumb()
            // below have an object to read.
            ewe.getEpisode().setShow(info.show);
            final Episode episode = ewe.getEpisode();

            TextView episodeTitle = (TextView) rowView.findViewById(R.id.episode_name);
            TextView episodeDate = (TextView) rowView.findViewById(R.id.date);
            ImageView logo = (ImageView) rowView.findViewById(R.id.logo);

            episodeTitle.setText(episode.getTitle());
            episodeDate.setText(Helpers.dateToString(activity, episode.getAirdate()));

            TextView runtime = (TextView) rowView.findViewById(R.id.runtime);
            TextView summary = (TextView) rowView.findViewById(R.id.summary);
            CheckBox cb_watched = (CheckBox) rowView.findViewById(R.id.watched);

            // This replaces the title set above with "Title, SxE"; season 2 episode 5 gives
            // "Title, 2x5". The date set here likewise replaces the earlier one.
            episodeTitle.setText(String.format("%s, %dx%d", episode.getTitle(), episode.getSeason(), episode.getEpisode()));
            summary.setText(episode.getSummary());
            episodeDate.setText(Helpers.dateToString(activity, Helpers.dateToUserDate(episode.getAirdate())));
            runtime.setText(String.format("Runtime: %d min", episode.getShow().getRuntime()));

            // An empty screencap falls back to the show's thumbnail URL.
            String strUrl = episode.getScreencap();
            if (strUrl.isEmpty()) {
                strUrl = Helpers.getThumbUrl(episode.getShow().getFixed_thumb());
            }
            Helpers.loadImage(strUrl, logo, activity.app.imageOptions);


            // Only episodes that aired before now get a toggle listener. A null airdate makes
            // compareTo throw inside the try block, so it is treated as not aired.
            boolean markAsWatched = false;
            Date airdate = episode.getAirdate();
            Date today = new Date();
            try {
                if (airdate.compareTo(today) < 0) {
                    markAsWatched = true;
                } else {
                    markAsWatched = false;
                }
            } catch (Exception e1) {
                markAsWatched = false;
            }

            // A status of 1 means watched, so the mark is shown when the page is built.
            if (ewe.getWatched_episode().getStatus() == 1) {
                cb_watched.setButtonDrawable(R.drawable.ic_watched_mark);
            }

            if (markAsWatched) {
                cb_watched.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flipped status is written to the database first, then copied into
                        // the in-memory episode and the checkbox image. A status of 1 sends false,
                        // becomes 0 and shows the unwatched mark.
                        MyApplication app = (MyApplication) ctx.getApplicationContext();

                        // Toggle the watched status of the episode
                        app.mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(ewe.getEpisode().getId(), ewe.getWatched_episode().getStatus() == 1 ? false : true);

                        // Update UI
                        ewe.getWatched_episode().setStatus(ewe.getWatched_episode().getStatus() == 1 ? 0 : 1);
                        info.episodes.set(position, ewe);
                        Boolean checked = ewe.getWatched_episode().getStatus() > 0;
                        // view is the clicked checkbox itself, so this lookup returns that same
                        // view.
                        CheckBox cb = (CheckBox) view.findViewById(R.id.watched);
                        if (checked) {
                            cb.setButtonDrawable(R.drawable.ic_watched_mark);
                        } else {
                            cb.setButtonDrawable(R.drawable.ic_unwatched_mark);
                        }

                    }
                });
            }

            return rowView;
        }
    }
}
