/*
 * Fills the list of trending shows, each row with name, status text and thumbnail. For every row
 * it asks the local SQLite helper whether the show is stored and, if so, shows the "added" marker.
 * A tap on an unmarked row creates a RemoteShowInfo for the show's tvrage id and hands it the
 * marker view; a tap on a marked row opens ShowInfoActivity for that show.
 */
package com.renvilio.tv_episodes;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvilio.tv_episodes.model.Show;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class TrendingShowsListAdapter extends ArrayAdapter<Show> {
	List<Show> list = null;
	Context context = null;
	MyApplication myapp;
	LayoutInflater inflater;
	DisplayImageOptions options;

	
	public TrendingShowsListAdapter(Context context, List<Show> list) {
		super(context, R.layout.episode_rowlayout, list);
		this.context = context;
		this.list = list;
		myapp = (MyApplication)context.getApplicationContext();
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		final Show item = list.get(position);
		// Final so the click listener can look up this row's marker.
		final View rowView = inflater.inflate(R.layout.add_new_rowlayout, parent, false);		
		TextView showName = (TextView) rowView.findViewById(R.id.show);
		TextView showStatus = (TextView) rowView.findViewById(R.id.status);
    	ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
		String strUrl = item.getFixed_thumb(); 
		Helpers.loadImage(strUrl, logo, myapp.imageOptions);
		
		showName.setText(item.getName());
		showStatus.setText(Helpers.showStatus(context, item.getStatus())); 
		
		// One database lookup per row each time it is drawn; a non-null result means the show is
		// stored locally.
		Show s = myapp.mySqliteHelper.getShow(item.getId());
				
		// mark shows that are already stored locally
		if(s != null){
			rowView.findViewById(R.id.added).setVisibility(View.VISIBLE);
		}
		
    	rowView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The action follows the marker's current visibility rather than a fresh database
				// query.
				if(rowView.findViewById(R.id.added).getVisibility() != View.VISIBLE){
					RemoteShowInfo sinfo = new RemoteShowInfo(context, item.getTvrage_id());
					sinfo.setAddedView((ImageView) rowView.findViewById(R.id.added));
				}
				else{
					Intent intent = new Intent(context, ShowInfoActivity.class);
					// Uses the same "show" key that ShowInfoActivity reads in onCreate.
					intent.putExtra("show", item.id);
					context.startActivity(intent);
				}
			}
		});
		
		return rowView; 

	} 

}
