/*
 * Shows each episode of a list as a row with its title, its air date passed through the Helpers
 * date methods, its screencap image and a watched checkbox. Tapping a row opens SeasonActivity
 * with the episode id; tapping the checkbox flips the watched status in the SQLite helper and in
 * the list item, then swaps the checkbox icon.
 */
package com.renvilio.tv_episodes;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvilio.tv_episodes.model.EpisodeWithWatchedEpisode;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ShowEpisodesListAdapter extends ArrayAdapter<EpisodeWithWatchedEpisode> {
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private final Context context;
	private LayoutInflater inflater;
	/**
	 * The same list handed to ArrayAdapter, so items changed here are what the adapter shows.
	 */
	private List<EpisodeWithWatchedEpisode> objects;
	public ShowEpisodesListAdapter(Context context, List<EpisodeWithWatchedEpisode> objects) {
		super(context, R.layout.show_content_row, objects);
		this.objects = objects;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	 @Override
	 public View getView(int position,  View convertView, ViewGroup parent) {
		 final EpisodeWithWatchedEpisode ep = objects.get(position);
		 final int pos = position;
		 // A new row is inflated on every call and convertView is ignored, so no watched icon
		 // carries over from another row.
		 View rowView = inflater.inflate(R.layout.show_content_row, parent, false);
		 TextView title = (TextView) rowView.findViewById(R.id.title);
		 title.setText(ep.getEpisode().getTitle());
		 
		 TextView episodeDate = (TextView) rowView.findViewById(R.id.airdate);
		 episodeDate.setText(Helpers.dateToString(context, Helpers.dateToUserDate( (ep.getEpisode().getAirdate()) ) ) );
		 
		 ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
		 Helpers.loadImage( ep.getEpisode().getScreencap(), logo, ((MyApplication) context.getApplicationContext()).imageOptions);
		
		 CheckBox cb = (CheckBox) rowView.findViewById(R.id.watched);
		 boolean checked = false;
		 // An episode with no watched record counts as unwatched; any positive status counts as
		 // watched.
		 if (ep.getWatched_episode() != null) checked = ep.getWatched_episode().getStatus() > 0 ? true : false;
		 
		 rowView.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            		Intent intent = new Intent(context, SeasonActivity.class);
					intent.putExtra("episode_id", ep.getEpisode().getId());
					context.startActivity(intent);
             }
		 });
		 // Only the watched case sets an icon; otherwise the fresh row keeps the layout's checkbox
		 // look.
		 if (checked ){
			 cb.setButtonDrawable(R.drawable.ic_watched_mark);
		 }
		 
		 cb.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 	// Toggle the watched status in the database and in the list
            	 	((MyApplication) context.getApplicationContext()).mySqliteHelper.watchedEpisodeChangeMarkAsWatchedStatus(ep.getEpisode().getId(),ep.getWatched_episode().getStatus() == 1 ? false : true);
            	 	// Status 1 becomes 0 and any other value becomes 1, matching the flag sent to
            	 	// the database just above, so 0 turns to 1 and 1 turns to 0.
            	 	ep.getWatched_episode().setStatus( ep.getWatched_episode().getStatus() == 1 ? 0 : 1 );
            	 	objects.set(pos, ep);
            	 	boolean checked = false;
            	 	 if (ep.getWatched_episode() != null) checked = ep.getWatched_episode().getStatus() > 0 ? true : false;
            		 // v is the clicked checkbox, and findViewById returns the view itself when
            		 // its own id matches.
            		 CheckBox cb = (CheckBox) v.findViewById(R.id.watched);
            			 // Both states set an icon here because the checkbox may already show the
            			 // watched one.
            			 if (checked) cb.setButtonDrawable(R.drawable.ic_watched_mark);
            			else cb.setButtonDrawable(R.drawable.ic_unwatched_mark);
            	 
             }
		 });
		 
		 return rowView;
	  }
}
