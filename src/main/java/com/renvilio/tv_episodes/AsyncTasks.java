/*
 * Syncs the local database with the server in the background for MainActivity. UpdateEpisodes
 * shows the progress bar and starts an UpdateEpisodes task. Its doInBackground fetches show and
 * episode changes, then exchanges watched-episode changes, storing each sync date only after that
 * data is written, and finally records the server clock offset. onPostExecute runs on the UI
 * thread, refreshes the activity, and turns failures into a logout or an error dialog. Both phases
 * share the app object's database helper, API client and dialog flags.
 */
package com.renvilio.tv_episodes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.renvilio.tv_episodes.model.WatchedEpisode;
import com.renvilio.tv_episodes.model.WatchedEpisodeCache;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AsyncTasks {
	private Context context; 
	private MyApplication app;
	
	/**
	 * On a 401 response the context is cast to MainActivity, and it is also used to build dialogs,
	 * so it is expected to be that activity.
	 */
	public AsyncTasks(Context _context) {
		context = _context;
		app = ((MyApplication) context.getApplicationContext());
	}
	
	public class Ping extends AsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			return null;
			
		}
		
	}

	public void UpdateEpisodes(MainActivity _activity) {
		_activity.showProgressBar();
		
		String date = app.mySqliteHelper.getSetting("last_update_watched_episodes");
		// A missing watched-episodes sync date means no sync has completed yet, so the info
		// message is shown before the first download.
		if(date == null) {
			_activity.showInfoMessage();
		}
		
		UpdateEpisodes e = new UpdateEpisodes();
		Log.d("INFO", "x");
		// The activity is the task's only parameter; doInBackground reads it from params[0] and
		// keeps it for onPostExecute.
		e.execute(_activity);
	}
	
	public class UpdateEpisodes extends AsyncTask<Object, Void, Boolean> {	
		private MainActivity activity;
		
		protected void onPreExecute() {
		}
		
		@SuppressLint("UseSparseArrays")
		@Override
		protected Boolean doInBackground(Object... params) {
			activity = (MainActivity) params[0];		
			
			SimpleDateFormat parserSDF = null;
			
			Date since = null;
			
			
			String date = app.mySqliteHelper.getSetting("last_update_episodes");
			
			// The stored value was written with Date.toString, which uses English names, so it is
			// parsed back with the matching pattern in Locale.US; a parse failure leaves since
			// null.
			if(date != null) {
				parserSDF = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
				try {
					since = parserSDF.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			// With no usable stored date, a fixed early moment is used so the request covers
			// everything after it.
			if(since == null) {
				 Calendar c = Calendar.getInstance();
				 c.set(2010, 1, 1, 1, 1, 1);
				 since = c.getTime();
			}
			
			Service_API.episodes_changes_for_user r;
			// An exception or a null reply ends the task with false before any setting changes, so
			// the next run asks again from the same date.
			try {
				r = app.api.EpisodesChangesForUser(since);
			} catch (Exception e) {		
				Log.d("AsyncTasks", String.valueOf(e.getMessage()));
				return false;
			}
			Log.d("asynctasks", "got episodes changes");
			if(r == null) {
				Log.d("User", app.api.getUsername());
				Log.d("AsyncTasks", "R null");
				return false;
			}
			
			
			app.mySqliteHelper.updateEpisodes(r.episodes);
			Log.d("asynctasks", "updateEpisodes");
			app.mySqliteHelper.updateShows(r.shows);
			Log.d("asynctasks", "updateShows");
			
			// Saved only after both updates; if the watched-episode step fails afterwards, the
			// next run starts episodes from this new date but repeats the watched exchange.
			app.mySqliteHelper.setSetting("last_update_episodes", r.sync_date.toString());
			
			date = app.mySqliteHelper.getSetting("last_update_watched_episodes");			
			since = null;
			if(date != null) {
				parserSDF = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
				try {
					since = parserSDF.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			if(since == null) {
				 Calendar c = Calendar.getInstance();
				 c.set(2010, 1, 1, 1, 1, 1);
				 since = c.getTime();
			}
			
			// Local watched changes made since the last watched sync are sent with the request, so
			// both directions go in one exchange.
			List<WatchedEpisode> we = app.mySqliteHelper.localWatchedEpisodesChangesSince( since );
			Service_API.watched_episodes_changes_for_user w;
			try {
				w = app.api.WatchedEpisodesChangesForUser(since, we);
			} catch (Exception e) {		
				Log.d("AsyncTasks", String.valueOf(e.getMessage()));
				return false;
			}
			if(w == null) {
				Log.d("AsyncTasks", "W null");
				return false;
			}
			
			Log.d("asynctasks", "got watched episodes changes");
			Log.d("WE", "WE " + String.valueOf(w.user_shows.size()));
			app.mySqliteHelper.updateWatchedEpisodes(w.watched_episodes);
			Log.d("asynctasks", "update watched episodes");
			app.mySqliteHelper.updateUserShows(w.user_shows);
			Log.d("asynctasks", "update user shows");
			
			app.mySqliteHelper.setSetting("last_update_watched_episodes", w.sync_date.toString());
			
			// Both times go through a UTC string that StringDateToDate reads in the local zone, so
			// each shifts by the same offset and the difference holds: server 12:00:05 UTC against
			// device 12:00:00 UTC gives 5000 ms.
			Date serverAsUTC = Helpers.StringDateToDate( Helpers.GetDatetimeAsUTCdatetime( w.date ) );
			Log.d("DIFF", "server " + serverAsUTC.toString());
			Date local = Helpers.GetUTCdatetimeAsDate();
			Log.d("DIFF", "local " + local.toString());
			long diff = serverAsUTC.getTime() - local.getTime();
			Log.d("DIFF", "DIFF " + String.valueOf(diff));
			
			app.mySqliteHelper.setSetting("server_time_difference", String.valueOf(diff) );
			
			Log.d("SH", "DIFF " + app.mySqliteHelper.getServerDate().toString() );

			// The cache is cleared only after all updates are stored.
			WatchedEpisodeCache.clear();
			
			return true;
		}
		@Override
		protected void onPostExecute(final Boolean success) {
			
			// The flag is set before showing and is not reset here, so this dialog appears once
			// per app process.
			if(app.api.old_version && !app.old_version_dialog_shown ) {
				app.old_version_dialog_shown = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.old_version_error)
            	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            	       public void onClick(DialogInterface dialog, int id) {
            	           dialog.cancel();
            	       }
            	   });	
                	builder.show();
			}
			
			// The progress bar is hidden and the fragment reloaded on success and failure alike.
			activity.hideProgressBar();
			activity.reloadCurrentFragment();
			if(!success ) {
				if(Service_API.last_response_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
					((MainActivity) context).LogOut();
				}
				
				// noInternetDialogShown keeps at most one error dialog open, and tapping OK clears
				// it. A 500 response shows the server error text; any other failure code shows the
				// connection message.
				if(!app.noInternetDialogShown && Service_API.last_response_code != HttpURLConnection.HTTP_INTERNAL_ERROR) {
					app.noInternetDialogShown = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
		                builder.setMessage(R.string.no_internet_connection)
		            	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		            	       public void onClick(DialogInterface dialog, int id) {
		            	    	   app.noInternetDialogShown = false;
		            	       }
		            	   });
		                	builder.show();
				} else if(!app.noInternetDialogShown && Service_API.last_response_code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					app.noInternetDialogShown = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setMessage(R.string.server_error)
	            	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            	       public void onClick(DialogInterface dialog, int id) {
	            	    	   app.noInternetDialogShown = false;
	            	       }
	            	   });
	                	builder.show();
				}
				
			}
		}
	}
	
}
