/*
 * Shows one stored show as a swipeable pager: a first about page with status, summary and
 * per-season watched counts, then one page per season listing its episodes. onCreate hides the
 * content and starts GetShowAsync, which reads the episodes and the show through the SQLite helper
 * off the UI thread and groups the episodes by season. onPostExecute stores the result and calls
 * start(), which counts watched episodes, fills the header and installs a new pager adapter. The
 * season lists, progress rows, show and activity live in static fields so the static fragment
 * classes can read them when the pager creates pages. On resume the watched flags are refreshed
 * from WatchedEpisodeCache and start() rebuilds the pages.
 */
package com.renvilio.tv_episodes;

import android.app.Activity;
import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvilio.tv_episodes.model.EpisodeWithWatchedEpisode;
import com.renvilio.tv_episodes.model.Show;
import com.renvilio.tv_episodes.model.WatchedEpisodeCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowInfoActivity extends FragmentActivity {
	/**
	 * Static so onResume can tell whether a load has finished; it stays null until start() runs.
	 */
	public static SectionsPagerAdapter mSectionsPagerAdapter;
    public static ViewPager mViewPager;
    /**
     * The most recently created instance, used by SeasonSectionFragment as the context for its
     * list adapter.
     */
    public static ShowInfoActivity activity;
    private long show;
    public MenuItem refreshMenuItem = null;    
    public Boolean refreshing = false;
    /**
     * One episode list per season, in the same order as season_names; pager page i (i ≥ 1) shows
     * seasons.get(i - 1).
     */
    static List<List<EpisodeWithWatchedEpisode>> seasons = new ArrayList<List<EpisodeWithWatchedEpisode>>();
    /**
     * Per-season watched totals rebuilt by start() and listed on the about page.
     */
    static List<SeasonProgress> seasonProgress = new ArrayList<SeasonProgress>();
    
    /**
     * Season numbers as strings, used for page titles and for the page count.
     */
    List<String> season_names = new ArrayList<String>();
    /**
     * Read by the about fragment; null until the background load finishes.
     */
    private static Show showInfo = null;
    
    private RelativeLayout layout = null;
    private ProgressBar progressBar = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        activity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        setContentView(R.layout.show_layout);
        
        layout = (RelativeLayout)findViewById(R.id.relativelayout);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);	

        // Content stays hidden behind the progress bar until start() has data to show.
        layout.setVisibility(View.GONE);		
        
        Intent intent = getIntent();
        // A missing extra yields 0, which is then passed to both queries as the show id.
        show = intent.getIntExtra("show", 0);

		GetShowAsync d = new GetShowAsync();
		d.execute(this);
		
    }
    
	/**
	 * Loads the show and its episodes off the UI thread and groups the episodes into one list per
	 * season. Returns null when the episode query returns null, and the activity then finishes.
	 */
	public class GetShowAsync extends AsyncTask<Object, Void, ShowInfoWithEpisodes> {
    		private Context context;
			@Override
		    protected ShowInfoWithEpisodes doInBackground(Object ... args) {
								
				context = (Context) args[0];
				ShowInfoWithEpisodes out;
				
				MyApplication app = (MyApplication)(context.getApplicationContext());						

				List<EpisodeWithWatchedEpisode> we = app.mySqliteHelper.getEpisodesForShow((int) show);
				if(we == null){
					return null;
				}
									
				out = new ShowInfoWithEpisodes();
				out.seasons = new ArrayList<List<EpisodeWithWatchedEpisode>>();
				out.season_names = new ArrayList<String>();

				List<EpisodeWithWatchedEpisode> list = new ArrayList<EpisodeWithWatchedEpisode>();
				
				// Starting one below the first episode's season makes that episode open the first
				// group. Example: seasons 1,1,2 start at 0; the first episode opens a group, at
				// season 2 the two-episode group is stored as "1", and after the loop the last
				// group is stored as "2".
				int season = 0;
				
				if(we.size() > 0)
					season = we.get(0).getEpisode().getSeason() - 1;
				
				// episodes arrive ordered by season; start a new group whenever the season number grows
				for (EpisodeWithWatchedEpisode e : we) {					

					// Only a larger season number closes the current group; an episode with the
					// same or a smaller number joins it.
					if(e.getEpisode().getSeason() > season){
						// Skips the empty list that exists before the first episode.
						if(list.size() > 0){
							out.seasons.add(list);
							out.season_names.add(Integer.toString(season));
						}
						
						list = new ArrayList<EpisodeWithWatchedEpisode>();
						season = e.getEpisode().getSeason();
					}

					list.add(e);
				}
				
				// Stores the last group, which the loop never closes; an empty episode list yields
				// no seasons and so only the about page.
				if(list.size() > 0){
					out.seasons.add(list);
					out.season_names.add(Integer.toString(season));
				}
				
				out.show = app.mySqliteHelper.getShow((int) show);
	
				return out;
		    }
        
			@Override
		    protected void onPreExecute() {
		        
		    }

			@Override
		    protected void onPostExecute(ShowInfoWithEpisodes out) {	
		    	// A null episode query leaves nothing to show, so the activity closes.
		    	if(out == null) {
		    		finish();
		    		return;
		    	}
		    	seasons.clear();	
		    	season_names.clear();	    	
		    	// start() and the fragments read these fields, so they must be replaced before
		    	// start() runs.
		    	seasons = out.seasons;
		    	season_names = out.season_names;
		    	showInfo = out.show;
		    	start();
		    }
    }
    
    public class ShowInfoWithEpisodes {
    	public List<List<EpisodeWithWatchedEpisode>> seasons;
    	public List<String> season_names;
    	public Show show;    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch(requestCode) { 
        case (R.layout.episodes_episode_info): { 
          if (resultCode == Activity.RESULT_OK) { 
        	  Log.d("X", "hi");
          } 
          break; 
        } 
      }      
    } 
    
    
    @Override
    public void onBackPressed() {
    	// Clearing the static adapter keeps the next instance's first onResume, which runs before
    	// its own load ends, from calling start() on the previous show's static data.
    	mSectionsPagerAdapter = null;
    	finish();
    }    
    
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
    		Fragment fragment;
        	// Page 0 is the about page and page n shows season index n - 1. Example: with three
        	// seasons there are four pages, and page 3 shows seasons.get(2).
        	if(position == 0){
        		fragment = new SeasonSectionAboutFragment();
                Bundle args = new Bundle();
                fragment.setArguments(args);            		
        	}
        	else{
        		fragment = new SeasonSectionFragment();
                Bundle args = new Bundle();
                args.putInt(SeasonSectionFragment.SEASON, position - 1);
                fragment.setArguments(args);
        	}
        	            
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per season plus the about page.
            return season_names.size() + 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
			String title;
			// The about page has an empty tab title.
			if(position == 0){
				title = "";
			}
			else{
	            Locale l = Locale.getDefault();
	            title = "Season " + season_names.get(position - 1);
	            title = title.toUpperCase(l);
			}
            
            return title;
        }
    }    
    
    @Override
    protected void onResume(){
    	super.onResume();     	
    	
    	// Null until the first load has finished, so the resume that follows onCreate skips this.
    	if(mSectionsPagerAdapter != null){
			// Walks each season page; relies on seasons having one list per entry in season_names.
			for(int i = 1; i < mSectionsPagerAdapter.getCount(); i++){
				for(EpisodeWithWatchedEpisode e : seasons.get(i - 1)){					
					boolean watched = WatchedEpisodeCache.forEpisode(e.getEpisode().getId());
					// Copies the cached watched flag into the episode only when it differs from
					// the stored status, where 1 means watched.
					if(((e.getWatched_episode().getStatus() == 1) != (watched))){
						e.getWatched_episode().setStatus(watched ? 1 : 0);
					}					
				}
			}
			
	    	// Rebuilds the pages so progress counts and episode lists show the updated flags.
	    	start();    		
    	}
    }    
    
    public void start(){
   
		// Nothing was loaded, so there is nothing to display.
		if(showInfo == null || seasons == null){
			finish();
			return;
		}
		
		seasonProgress.clear();
		// Progress rows are labelled by position from 1, not by the stored season number.
		int index = 1;
		for(List<EpisodeWithWatchedEpisode> season : seasons){
			int count = 0;
			for(EpisodeWithWatchedEpisode ew : season){
				if(ew.getWatched_episode().getStatus() == 1)
					count = count + 1;
			}
			seasonProgress.add(new SeasonProgress("Season " + index, season.size(), count));
			index = index + 1;
		}
    	
		mViewPager = (ViewPager) findViewById(R.id.pager);
				        
        TextView name =  (TextView) findViewById(R.id.name);
        name.setText(showInfo.getName());
        
        ImageView image = (ImageView) findViewById(R.id.image);
		String showBannerImage = Helpers.getShowBannerImage(showInfo);
		if (showBannerImage != null)
			Helpers.loadImage(showBannerImage, image, ((MyApplication)getApplicationContext()).imageOptions);                
                
        // The current page is read before the new adapter replaces the old one and restored after,
        // so a rebuild from onResume keeps the same page in view.
        int page = mViewPager.getCurrentItem();
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(page);
        
        progressBar.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);

    }
    
    public static class SeasonSectionFragment extends Fragment {
        /**
         * The fragment argument holding the index of the season to show.
         */
        public static final String SEASON = "season";
        /**
         * Holds the view of the most recently created season page.
         */
        public static View currentView = null;

        public SeasonSectionFragment() {
        }

        @Override        
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	
            // Index into the static seasons list, set by getItem as position - 1.
            int season = getArguments().getInt(SEASON);
            
            View rootView = inflater.inflate(R.layout.show_seasons_fragment, container, false);
            
            currentView = rootView;   
            
            ListView lv = (ListView) rootView.findViewById(R.id.episodes);
            // Lists that season's episodes, using the static activity as the adapter's context.
            ShowEpisodesListAdapter sa = new ShowEpisodesListAdapter(ShowInfoActivity.activity, seasons.get(season)); 
            
        	lv.setAdapter(sa);            
            
            return rootView; 
        }
    }
     
    public static class SeasonSectionAboutFragment extends Fragment {
    	public SeasonSectionAboutFragment() {
    	}
    	
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rowView = inflater.inflate(R.layout.show_about_description, container, false);
            
            TextView status = (TextView) rowView.findViewById(R.id.status);
            status.setText("Status: " + showInfo.getStatus());
            
            TextView btn_read_more = (TextView)rowView.findViewById(R.id.btn_read_more);
            
            String desc = showInfo.getSummary(); 
            
            LinearLayout receiver = (LinearLayout)rowView.findViewById(R.id.layout);                
            // The read-more button is always removed, so the full summary shows directly.
            receiver.removeView(btn_read_more);
                       
            TextView description = (TextView) rowView.findViewById(R.id.description);
            description.setText(desc);

            ListView seasonsView = (ListView) rowView.findViewById(R.id.seasons);
            seasonsView.setAdapter(new SeasonAboutListAdapter(getActivity(), seasonProgress));
            // Gives the season list a fixed height that fits every row, so all seasons show at
            // once on the about page.
            setListViewHeightBasedOnChildren(seasonsView);

            return rowView; 
        }
    }
    
    
	/**
	 * Sets a ListView's height to the sum of its rows' measured heights plus the dividers between
	 * them. Example: three rows of 40 px with a 1 px divider give 120 + 2 = 122 px. Returns early
	 * when the list has no adapter.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    int totalHeight = 0;
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        // Passes the previous row back as the convert view, so the adapter may reuse one view
	        // for measuring.
	        view = listAdapter.getView(i, view, listView);
	        if (i == 0)
	            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

	        // An unspecified height spec lets each row report its natural height.
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    // Requests a new layout pass so the new height takes effect.
	    listView.requestLayout();
	}    
}
