/*
 * Main screen: a navigation drawer with five sections, where choosing one swaps a new fragment
 * into the content frame. That fragment picks a layout from the section number and starts a
 * background task to fill a list. Shows, recent and upcoming episodes come from the local SQLite
 * database, while trending shows and search results come from the remote API. onResume calls
 * start() on the first resume and again after ten minutes, and start() sends the user to the login
 * screen when no credentials are stored. Static fields such as ctx, currentAdapter,
 * currentListView and mDrawerList let the static fragment and tasks reach this activity. On the
 * first section, swiping an episode away marks it watched and offers an undo.
 */
package com.renvilio.tv_episodes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.renvilio.tv_episodes.model.Show;
import com.renvilio.tv_episodes.model.WatchedEpisode;
import com.renvilio.tv_episodes.model.WatchedEpisodeCache;
import com.renvilio.tv_episodes.sqlite.Mapping;
import com.renvilio.tv_episodes.sqlite.MySQLiteHelper;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	
	/**
	 * The list view that most recently received an adapter from one of the tasks below; it is
	 * static so the static tasks can set it.
	 */
	public static ListView currentListView;
	/**
	 * Adapter of the recent or soon episode list. onResume and the swipe callback both read it,
	 * and swipe positions index directly into it.
	 */
	public static EpisodesListAdapter currentAdapter;
	
	private ActionBarDrawerToggle mDrawerToggle;
	private AsyncTasks asyncTasks;
	
	/**
	 * Created fresh on each start() call; FindShowsTask returns no results while it is still null.
	 */
	public static Service_API api;
    /**
     * Set first thing in onCreate; the static fragment and tasks cast it to MainActivity to reach
     * instance members.
     */
    public static Context ctx;

    MyApplication app = null;

    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the action bar menu has been built.
     */
    public MenuItem refreshMenuItem = null;
	/**
	 * Kept so that a menu rebuilt while a refresh is running shows the spinner again (see
	 * onCreateOptionsMenu).
	 */
	public Boolean refreshing = false;

	public static ArrayList<DrawerItems> listItem;
	public static DrawerLayout mDrawerLayout;
	public static ListView mDrawerList;

	ProgressBar mainProgressBar = null;

	/**
	 * Constructed with this during field initialisation, before onCreate runs.
	 */
	Settings settings = new Settings(this);

	/**
	 * If the menu does not exist yet, only the flag is set, and onCreateOptionsMenu applies the
	 * spinner later.
	 */
	public void showProgressBar(){
		refreshing = true;
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.progressbar);
		}
	}

	/**
	 * Also hides the two first-download texts from showInfoMessage and the main progress bar; each
	 * is null-checked because it may never have been looked up.
	 */
	public void hideProgressBar()
	{
		if(infoView != null) infoView.setVisibility(View.GONE);
		if(infoView2 != null) infoView2.setVisibility(View.GONE);
		if(mainProgressBar != null) mainProgressBar.setVisibility(View.GONE);

		refreshing = false;
		if(refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
	}
	
	/**
	 * finish() removes this activity, so pressing back on the login screen does not return here.
	 */
	private void ShowLoginActivity()
	{
        Intent intent = new Intent(this, LoginActivity.class);

        startActivity(intent);

        finish();
    }

    /**
     * Builds a new Service_API from the stored credentials and hands the sync to AsyncTasks. It
     * relies on onResume having already created lastRefresh.
     */
    public void start() {
        // The stamp is taken before the login check, so the ten-minute window counts from this
        // attempt even when the login screen opens.
        lastRefresh.setToNow();

        if(settings.getLoginInfo() == null)
        {
            ShowLoginActivity();
        }
        else
        {
            // Also stored on the application object, which is where GetTrendingShowsAsync reads it
            // from.
            api = new Service_API((MyApplication) getApplicationContext());
            ((MyApplication) getApplicationContext()).api = api;

            api.setPassword(settings.getLoginInfo().password);
            api.setUsername(settings.getLoginInfo().username);

            asyncTasks.UpdateEpisodes(this);
        }
    };

    /**
     * Stays null until the first resume; that null is how onResume recognises the first run.
     */
    Time lastRefresh;
    @Override
    protected void onResume() {
        super.onResume();

        if (lastRefresh == null)
        {
            lastRefresh = new Time();
            start();
        }
        else
        {
            Time temp = new Time();
            temp.setToNow();

            // 10 * 60 * 1000 = 600000 ms. With lastRefresh at 1000000 ms, a resume at 1500000
            // skips the sync because 1600000 is not less than 1500000; a resume at 1700000 syncs.
            if (lastRefresh.toMillis(true) + (10 * 60 * 1000) < temp.toMillis(true))
                start();
        }

        // Set when a fragment commit threw, so the section switch is retried here once the
        // activity is active again.
        if (selectItemReload) {
            selectItemReload = false;
            selectItem(currentPosition);
        }

        // Positions 0 and 1 are the recent and soon lists. Episodes that WatchedEpisodeCache
        // reports as watched are dropped from them.
        if (currentAdapter != null && (currentPosition == 0 || currentPosition == 1)) {
            for(int i = 0; i < currentAdapter.getCount(); i++) {
                WatchedEpisode episode = currentAdapter.getItem(i);
                boolean watched = WatchedEpisodeCache.forEpisode(episode.getEpisode().getId());

                if (watched) {
                    currentAdapter.remove(episode);
                    // remove() shifts later items down by one. For items A, B, removing A at i=0
                    // moves B to index 0, and i-- keeps B from being skipped.
                    i--;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any fragment or task runs, because they read it statically.
		ctx = this;
        app =  (MyApplication) ctx.getApplicationContext();
		
		// Insertion order fixes drawer positions 0–4 and section numbers 1–5. Titles are read with
		// listItem.get(tab - 1) and icons by checked position; position 4 (add new show) is also
		// hardcoded in the button_add case and in onCreateOptionsMenu.
		listItem = new ArrayList<DrawerItems>();		
		listItem.add(new DrawerItems(getString(R.string.title_recent), R.drawable.ic_hour, 0));
		listItem.add(new DrawerItems(getString(R.string.title_soon), R.drawable.ic_calendar, 0));
		listItem.add(new DrawerItems(getString(R.string.title_shows), R.drawable.ic_tv, 0));
		listItem.add(new DrawerItems(getString(R.string.title_trending), R.drawable.ic_trending, 0));
		listItem.add(new DrawerItems(getString(R.string.title_add_new_show), R.drawable.ic_new, 0));
		
		setContentView(R.layout.drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		
		// Set the adapter for the list view
		mDrawerList.setAdapter(new DrawerItemsAdapter(this, listItem));
		
		 // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
                ) {
            // Invalidating makes onCreateOptionsMenu run again, so the icon and buttons match the
            // checked section.
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        };
        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		// Hidden again by hideProgressBar.
		mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        // Created last; start(), called from onResume after onCreate, depends on it.
        asyncTasks = new AsyncTasks(this);
	}

	/**
	 * After switching sections, any pending undo of the old list's SwipeDismissList is discarded
	 * and the reference dropped.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@SuppressWarnings("rawtypes")
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {			
			selectItem(position);
			if(swipeList != null) {
                swipeList.discardUndo();
                swipeList = null;
            }
			Log.d("Drawer", String.valueOf(position));
		}
	}
	/**
	 * Drawer index (0–4) of the section last requested; onResume and onBackPressed read it.
	 */
	private int currentPosition = 0;
	private boolean selectItemReload = false;

	/**
	 * Shows the current section again, so it lists what the last sync stored.
	 */
	public void reloadCurrentFragment() {
		selectItem(currentPosition);
	}

	/**
	 * The position is recorded before the commit, so a failed commit can be retried by onResume
	 * with the same position.
	 */
	private void selectItem(int position) {
		currentPosition = position;

        // Begin a transaction
	    Fragment fragment = new DummySectionFragment();
	    Bundle args = new Bundle();
	    // Sections are numbered from 1, so drawer position 2 becomes section 3, the shows list.
	    args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
	    fragment.setArguments(args);
	    FragmentManager fragmentManager = getSupportFragmentManager();

        // commit() throws IllegalStateException when called after the activity has saved its
        // state; that case is flagged for onResume instead.
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .commit();
        } catch(Exception e) {
            selectItemReload = true;
        }


	    // update selected item, then close the drawer
	    mDrawerList.setItemChecked(position, true);
	    
	    mDrawerLayout.closeDrawer(mDrawerList);
	}
	
	@Override
	  protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    mDrawerToggle.syncState();
	  }

	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Forwarded so the drawer toggle's icon adapts to the new configuration.
	    mDrawerToggle.onConfigurationChanged(newConfig);
	  }

	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  }
	
	/**
	 * Chooses its layout and loading task from the section number. It needs ctx to be the running
	 * MainActivity.
	 */
	public static class DummySectionFragment extends Fragment {

      /**
       * Fragments need a public no-argument constructor so the framework can recreate them.
       */
      public DummySectionFragment() {
      }
	
        public static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    	    Bundle savedInstanceState) {
	    	            
	        // Section 3 is shows, 4 is trending and 5 is search; any other number (1 or 2 from the
	        // drawer) shows an episode list.
	        int tab = getArguments().getInt(ARG_SECTION_NUMBER);
            View rootView;
            if(tab == 3) {
                rootView  = inflater.inflate(R.layout.shows_fragment, container, false);
            	ListView lv = (ListView) rootView.findViewById(R.id.shows);
            	
            	GetShowsAsync a = new GetShowsAsync();
            	// Parameters travel as Objects and are cast back in doInBackground in this same
            	// order.
            	a.execute(lv, ctx);
            } else if(tab == 4) {
                rootView  = inflater.inflate(R.layout.trending_shows_layout, container, false);
                GetTrendingShowsAsync a = new GetTrendingShowsAsync((MainActivity) ctx);
                a.execute(rootView, ctx);
            } else if(tab == 5) {
                rootView = inflater.inflate(R.layout.addnewshow_fragment, container, false);

                ListView lv = (ListView) rootView.findViewById(R.id.search_results);
                View header = LayoutInflater.from(ctx).inflate(R.layout.add_new_headerlayout, null);
                final Button searchButtonView = (Button) header.findViewById(R.id.search_button);
                final EditText showNameView = (EditText) header.findViewById(R.id.showName);

                // isSelectable false keeps the search header from acting as a clickable result
                // row; it is added before setAdapter.
                lv.addHeaderView(header, null, false);

                FindShowsListAdapter la = new FindShowsListAdapter(ctx, new ArrayList<Service_API.show>());
                // The same list view as lv, kept in a static field so FindShowsTask can replace
                // its adapter without holding a view.
                searchResultsView = (ListView) rootView.findViewById(R.id.search_results);
                searchResultsView.setAdapter(la);

                searchButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is copied into the static showName before the task starts; the
                        // task reads it on its background thread.
                        showName = showNameView.getText().toString();
                        ((MainActivity) ctx).refreshMenuItem.setVisible(true);
                        ((MainActivity) ctx).showProgressBar();

                        FindShowsTask task = ((MainActivity) ctx).new FindShowsTask();
                        task.execute();
                    }
                });

            } else {
                rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
                ListView lv = (ListView) rootView.findViewById(R.id.episodes);

                // GetRecentAsync is an inner class, so it needs an outer instance, obtained
                // through ctx.
                GetRecentAsync a = ((MainActivity)ctx).new GetRecentAsync();
                a.execute(lv, tab, ctx);
            }

            ((ActionBarActivity)ctx).getSupportActionBar().setTitle(listItem.get(tab - 1).name);
	        return rootView;
	    }
	}
	
	/**
	 * Reads all rows of the shows table ordered by name and binds them to the list with an entry
	 * animation.
	 */
	public static class GetShowsAsync extends AsyncTask<Object, Void, List<Show>> {
		private Context context;
		private ListView lv;
		
		@Override
	    protected void onPreExecute() {
	
	    }

        @Override
		protected List<Show> doInBackground(Object... params) {
			lv = (ListView) params[0];
			context = (Context) params[1];

            MyApplication app = (MyApplication)context.getApplicationContext();
            SQLiteDatabase db = app.mySqliteHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM shows ORDER BY name", null);

            List<Show> shows = new ArrayList<Show>();
            // For an empty table moveToFirst is false; an empty list is returned and the cursor is
            // still closed.
            if (cursor.moveToFirst())
            {
                // Column positions are resolved once from the cursor and reused for every row.
                Mapping mapping = new Show().getMapping(cursor);

                do
                {
                    Show s = Show.fromCursor(cursor, mapping);
                    shows.add(s);
                }

                while (cursor.moveToNext());
            }

            cursor.close();
			
			return shows;
		}
		
		@Override
	    protected void onPostExecute(List<Show> items) {
			ShowsListAdapter sa = new ShowsListAdapter(ctx, items);

            SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(sa);
            // The first rows start animating 300 ms after the adapter is set; setAbsListView
            // attaches the animation to this list.
            swingBottomInAnimationAdapter.setInitialDelayMillis(300);
            swingBottomInAnimationAdapter.setAbsListView(lv);


            currentListView = lv;
			lv.setAdapter(swingBottomInAnimationAdapter);
	    }
	}
	
	/**
	 * Fetches trending shows through the API on a background thread and shows either the list or a
	 * need-internet message.
	 */
	public static class GetTrendingShowsAsync extends AsyncTask<Object, Void, List<Show>> {
		private Context context;
		private View view;

        private MainActivity activity;

        public GetTrendingShowsAsync(MainActivity activity) {
            this.activity = activity;
        }
		
		@Override
	    protected void onPreExecute() {
		}

        @Override
		protected List<Show> doInBackground(Object... params) {
			view = (View) params[0];
			context = (Context) params[1];

            MyApplication app = (MyApplication) context.getApplicationContext();

            // Uses the api stored on the application by start(); a null return is handled as
            // failure in onPostExecute.
            return app.api.GetTrendingShows();
		}

        @Override
	    protected void onPostExecute(List<Show> items) {
			// The spinner is hidden in both the success and the failure case.
			ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar);
	    	bar.setVisibility(View.GONE);
	    	
	    	if (items != null)
	    	{
		    	ListView lv = (ListView) view.findViewById(R.id.shows);
		    	
		    	TrendingShowsListAdapter sa = new TrendingShowsListAdapter(ctx, items);

                currentListView = lv;
		    	lv.setAdapter(sa);
	    	}
	    	else
	    	{
	    		TextView tv = (TextView) view.findViewById(R.id.info);
	    		tv.setText(activity.getString(R.string.error_need_internet_connection));
	    	}
	    }
	}

    /**
     * Loads the recent or soon episode list from SQLite; its parameters are the list view, the
     * section number and the context, in that order.
     */
    public class GetRecentAsync extends AsyncTask<Object, Void, List<WatchedEpisode>> {
        private Context context;
        private ListView lv;
        private int tab = 0;



        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<WatchedEpisode> doInBackground(Object... params) {
            lv = (ListView) params[0];
            // The Integer passed from the fragment is unboxed by this cast.
            tab = (int) params[1];
            context = (Context) params[2];

            // Maps tab 1 to the recent query and tab 2 to the soon query. Index 0 is -1 and yields an
            // empty list.
            int[] mapping = {-1, MySQLiteHelper.GETEPISODES_RECENT, MySQLiteHelper.GETEPISODES_SOON};

            List<WatchedEpisode> episodes;
            // tab must be 0, 1 or 2 to index mapping; the fragment passes only 1 or 2.
            if (mapping[tab] > -1) {
                MyApplication app = (MyApplication) context.getApplicationContext();
                episodes = app.mySqliteHelper.getEpisodes(mapping[tab]);
            } else {
                episodes = new ArrayList<WatchedEpisode>();
            }

            return episodes;
        }

        @Override
        protected void onPostExecute(List<WatchedEpisode> result) {
            // A null result is replaced with an empty list, so the adapter never receives null.
            List<WatchedEpisode> list = (result == null) ? new ArrayList<WatchedEpisode>() : result;

            currentAdapter = new EpisodesListAdapter(
                    context,
                    tabName, list);

            SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(currentAdapter);
            swingBottomInAnimationAdapter.setInitialDelayMillis(300);
            swingBottomInAnimationAdapter.setAbsListView(lv);

            currentListView = lv;
            lv.setAdapter(swingBottomInAnimationAdapter);

            // Swipe-to-dismiss is set up only when drawer position 0 (recent) is checked at
            // completion time, so the soon list gets none.
            int pos = mDrawerList.getCheckedItemPosition();
            if(pos ==  0) {
                swipeList = new SwipeDismissList(currentListView, callback, SwipeDismissList.UndoMode.SINGLE_UNDO);
                swipeList.setRequireTouchBeforeDismiss(false);
                // The undo bar hides itself after 3000 ms.
                swipeList.setAutoHideDelay(3000);
            }
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		
	    // The checked position is -1 before any item is checked; it is clamped to 0 so
	    // listItem.get does not fail.
	    int pos = mDrawerList.getCheckedItemPosition();
	    if(pos < 0) pos = 0;
	    
	    this.getSupportActionBar().setIcon(listItem.get(pos).icon);
	    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    this.getSupportActionBar().setHomeButtonEnabled(true);

	    refreshMenuItem = menu.findItem(R.id.button_refresh);
	    // Re-applies the spinner when the menu is rebuilt while a refresh is still running.
	    if(refreshing) MenuItemCompat.setActionView(refreshMenuItem, R.layout.progressbar);

	    menu.findItem(R.id.action_refresh).setVisible(true);
	    menu.findItem(R.id.action_logout).setVisible(true);

	    // Position 4 is the search section, where refresh and add are hidden; the search button
	    // makes the refresh item visible again.
	    if(pos == 4) { 
	    	menu.findItem(R.id.action_refresh).setVisible(false);
	    	menu.findItem(R.id.button_refresh).setVisible(false);
	    	menu.findItem(R.id.button_add).setVisible(false);
	    }
	    
		super.onCreateOptionsMenu(menu);
	    return true;
	}
	
	TextView infoView = null;
	TextView infoView2 = null;

	/**
	 * Looks up the info views in the current layout; hideProgressBar hides them again.
	 */
	public void showInfoMessage() {
		infoView = (TextView) findViewById(R.id.info);
		infoView.setText(getString(R.string.first_download));
        infoView2 = (TextView) findViewById(R.id.info2);
        infoView2.setText(getString(R.string.first_download2));
	}
	
	/**
	 * Exists only while the recent list is shown; every navigation path discards its undo and sets
	 * it back to null.
	 */
	SwipeDismissList swipeList = null;	

	/**
	 * The database is updated at swipe time, not when the undo bar closes; undo writes back the
	 * previous status.
	 */
	SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback() {
	    // Gets called whenever the user swipes an item away; marks the episode as watched.
	    public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position) {

            // position indexes the adapter that GetRecentAsync created for the list this callback
            // was attached to.
            final WatchedEpisode episode = currentAdapter.getItem(position);
            app.mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(episode.getEpisode().getId(), true);
            currentAdapter.remove(episode);

	        return new SwipeDismissList.Undoable() {

	            @Override
	            public void undo() {
	                // Reinsert the item to the adapter, if the users clicks undo.
	                currentAdapter.insert(episode, position);
                    // Restores the flag from the in-memory status read before the swipe: status 1
                    // maps to true, any other value to false.
                    app.mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(episode.getEpisode().getId(), episode.getStatus() == 1);
	            }

	            @Override
	            public String getTitle() {
	                // Undo bar text: show name, " - ", episode title, a space and the localized
	                // suffix.
	                return episode.getEpisode().getShow().getName() + " - " + episode.getEpisode().getTitle() + " " + getString(R.string.marked_as_watched);
	            }
	        };
	    }
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar home/up action should open or close the drawer.
	    // ActionBarDrawerToggle will take care of this.
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	      return true;
	    }
	    
	    // Handle action buttons
	    switch(item.getItemId()) {
	    // action_refresh and button_refresh both call start(); only button_refresh also drops the
	    // pending undo.
	    case R.id.action_refresh:
            start();
	    	
	        return true;
	        
	        case R.id.action_logout:
	        	LogOut();  	
	        	return true;
	        	
	        case R.id.button_add:
	        	// Position 4 is the search section; invalidating the menu then hides the buttons
	        	// that section does not use.
	        	selectItem(4);
	        	if(swipeList != null) {
	        		swipeList.discardUndo();
	        		swipeList = null;
	        	}
	        	this.supportInvalidateOptionsMenu();
	        	return true;
	        	
	        case R.id.button_refresh:
                if(swipeList != null) {
                    swipeList.discardUndo();
                    swipeList = null;
                }

	        	start();
	        
	        return true;

            case R.id.action_about:
                ShowAboutDialog();
                return true;

	    default:
	      return super.onOptionsItemSelected(item);
	    }
	}

    @Override
    public void onBackPressed() {
        // Back from any section other than recent returns to recent instead of leaving the
        // activity.
        if (currentPosition == 0) {
            super.onBackPressed();
        } else {
        selectItem(0);
        this.supportInvalidateOptionsMenu();
        }

        if(swipeList != null) {
            swipeList.discardUndo();
            swipeList = null;
        }
    }

	/**
	 * Clears stored credentials and the session key, deletes the database and creates a new
	 * helper. start() then finds no login info and opens the login screen.
	 */
	public void LogOut() {
        settings.removeLoginInfo();

        MyApplication app = (MyApplication) getApplicationContext();
        app.session_key = null;

        // The old database is deleted before a new helper is created, so the new one starts empty.
        app.mySqliteHelper.Delete(this);
        app.mySqliteHelper = new MySQLiteHelper(app);

        start();
    }

    /**
     * Shows the bundled HTML asset in a WebView inside a dialog.
     */
    public void ShowAboutDialog() {
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/about/about.html");

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(webView);
        dialog.show();
    }

    /**
     * Written by the search button, read by FindShowsTask.doInBackground.
     */
    public static String showName;
    static ListView searchResultsView;

    /**
     * Runs a show search through the API. Null means no API yet or a failed call, which shows a
     * dialog and clears the results.
     */
    public class FindShowsTask extends AsyncTask<Void, Void, List<Service_API.show>> {
        @Override
        protected List<Service_API.show> doInBackground(Void... params) {
            List<Service_API.show> result = null;

            if (api != null) {
                result = api.FindShows(showName);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Service_API.show> response) {
            ((MainActivity)ctx).refreshMenuItem.setVisible(false);
            // Also hides the info texts and the main progress bar.
            hideProgressBar();

            if (response == null) {
                // Replaced with an empty list so the previous results are cleared instead of left
                // on screen.
                response = new ArrayList<Service_API.show>();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                builder.setMessage(R.string.no_internet_connection)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }

            FindShowsListAdapter la = new FindShowsListAdapter(ctx, response);
            searchResultsView.setAdapter(la);
        }

        @Override
        protected void onCancelled() {
            ((MainActivity) ctx).refreshMenuItem.setVisible(false);
            hideProgressBar();
        }
    }
	
	/**
	 * Passed to every EpisodesListAdapter that GetRecentAsync creates.
	 */
	public String tabName = "";
	
	boolean old_version_dialog_shown = false;
}
