/*
 * Turns a list of watched-episode records into rows showing show name, episode title, a relative
 * air date and the show thumbnail. getView builds each row from values at the given position. It
 * also wires the thumbnail to open SeasonActivity for that episode, passing a flag that depends on
 * which tab created the adapter.
 */
package com.renvilio.tv_episodes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvilio.tv_episodes.model.Episode;
import com.renvilio.tv_episodes.model.WatchedEpisode;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class EpisodesListAdapter extends ArrayAdapter<WatchedEpisode>{
	private final Context context;
	private List<WatchedEpisode> values = null;
	private String tabName;
	public static List<AsyncTask<ImageView, Void, Bitmap>> tasks = new ArrayList<AsyncTask<ImageView, Void, Bitmap>>();
	private MyApplication myapp;
	
	private LayoutInflater inflater;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	private static float mLastX = 0;
	private static float mLastY = 0;
	private static int mDiffX = 0;
	private static int mDiffY = 0;
	private static long mDeBounce = 0;
	
    public EpisodesListAdapter(Context _context, String type, List<WatchedEpisode> data) {
		super(_context, R.layout.episode_rowlayout, data);
		values = data;
		context = _context;
		tabName = type;
		myapp = (MyApplication) context.getApplicationContext();
		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated on every call and convertView is not reused, so each row gets
		// fresh views and a fresh click listener.
		View rowView = inflater.inflate(R.layout.episode_rowlayout, parent, false);

		final WatchedEpisode we = values.get(position);
		final Episode episode = we.getEpisode();
		TextView showName = (TextView) rowView.findViewById(R.id.show);
		TextView episodeTitle = (TextView) rowView.findViewById(R.id.episode_name);
		TextView episodeDate = (TextView) rowView.findViewById(R.id.date);
		ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
		showName.setText(episode.getShow().getName());
		episodeTitle.setText(episode.getTitle());
		// dateToUserDate moves the air date forward one day before dateToString turns it into
		// today, yesterday, tomorrow or a formatted date.
		episodeDate.setText( Helpers.dateToString( context, Helpers.dateToUserDate( episode.getAirdate() ) ) );
		String strUrl = episode.getShow().getFixed_thumb();
		Helpers.loadImage(strUrl, logo, myapp.imageOptions);
		logo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SeasonActivity.class);
	    		intent.putExtra("episode_id", episode.getId());
	    		// True only for an adapter created with type "recent"; any other type, including
	    		// null, sends false.
	    		intent.putExtra("markAsWatched", "recent".equals(tabName));
	    		context.startActivity(intent);    
			}
		});
		
		return rowView;
	}
	
}
