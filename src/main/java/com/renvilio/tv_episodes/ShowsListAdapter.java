/*
 * Fills the list of stored shows, mixing section title rows with show rows. A show with id 0
 * becomes an upper-case title row; any other show gets its name, status text and a thumbnail
 * loaded through Helpers, and a tap on it opens ShowInfoActivity with the show's id in the "show"
 * extra.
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

public class ShowsListAdapter extends ArrayAdapter<Show> {
	List<Show> list = null;
	Context context = null;
	MyApplication myapp;
	LayoutInflater inflater;
	DisplayImageOptions options;

	
	public ShowsListAdapter(Context context, List<Show> list) {
		super(context, R.layout.episode_rowlayout, list);
		this.context = context;
		this.list = list;
		myapp = (MyApplication)context.getApplicationContext();
		
		// Looked up once so each getView call can inflate rows directly.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		final Show item = list.get(position); 		
		
		// an id of 0 marks a section title row
		if (item.getId() == 0) {
			// Each call inflates a new row and ignores convertView, so every row always has the
			// layout matching its kind.
			View rowView = inflater.inflate(R.layout.shows_show_titlelayout, parent, false);		
			((TextView)rowView.findViewById(R.id.title)).setText(item.getName().toUpperCase());				
			
			return rowView;
		}		
		else{
			View rowView = inflater.inflate(R.layout.shows_show_rowlayout, parent, false);		
			TextView showName = (TextView) rowView.findViewById(R.id.show);
			TextView showStatus = (TextView) rowView.findViewById(R.id.status);
	    	ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
			String strUrl = item.getFixed_thumb(); 
			Helpers.loadImage(strUrl, logo, myapp.imageOptions);
			
			showName.setText(item.getName());
			showStatus.setText(Helpers.showStatus(context, item.getStatus())); 
			
			
			rowView.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ShowInfoActivity.class);
					// Uses the same "show" key that ShowInfoActivity reads in onCreate.
					intent.putExtra("show", item.id);
					context.startActivity(intent);    				
				}
			});
		
			
			return rowView; 
		
		}

	} 

}
