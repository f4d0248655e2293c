/*
 * Shows search results returned by the API as list rows. getView fills each row with name,
 * translated status, year and picture, and marks the row as added when the local database already
 * holds a show with that id. Tapping an unmarked row builds a RemoteShowInfo for the show's TVRage
 * id and hands it the marker view; tapping a marked row opens ShowInfoActivity. AddShowAsync adds
 * a show through the API in the background, then shows a toast and resets MainActivity's progress
 * indicators.
 */
package com.renvilio.tv_episodes;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvilio.tv_episodes.model.Show;

import java.util.List;

public class FindShowsListAdapter extends ArrayAdapter<Service_API.show>{
	private final Context context;
	private MyApplication myapp;
	
	private List<Service_API.show> shows = null;
	private LayoutInflater inflater;
	
	public FindShowsListAdapter(Context _context, List<Service_API.show> _shows) {
		super(_context, R.layout.add_new_rowlayout, _shows);
		
		context = _context;
		myapp = (MyApplication) context.getApplicationContext();
		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		shows = _shows;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Service_API.show item =  shows.get(position);
		final View rowView = inflater.inflate(R.layout.add_new_rowlayout, parent, false);

		TextView showName = (TextView) rowView.findViewById(R.id.show);
		TextView showStatus = (TextView) rowView.findViewById(R.id.status);

		ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
		TextView showYear = (TextView) rowView.findViewById(R.id.date);

		// A year value Y becomes the suffix " (Y)"; a null year leaves the field empty.
		String year = "";
		if(item.year != null) { 
			year = String.format(" (%s)", item.year);
		}
		showName.setText( item.name );
		showStatus.setText( Helpers.showStatus(context, item.status ) );
		showYear.setText( year );
		
		Helpers.loadImage(item.getPicture_url(), logo, myapp.imageOptions);
		
		// The id is narrowed to int for the local lookup; a non-null result means the show is
		// already stored.
		Show s = myapp.mySqliteHelper.getShow( (int) item.getId() );
		if(s != null) { // show is added
			rowView.findViewById(R.id.added).setVisibility(View.VISIBLE);
		}
		
		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The marker is checked at click time rather than when the row was built, so a
				// visibility change after binding changes the action.
				if(rowView.findViewById(R.id.added).getVisibility() != View.VISIBLE ) {
					RemoteShowInfo sinfo = new RemoteShowInfo(context, item.getTvrage_id() );
					sinfo.setAddedView( ((ImageView) rowView.findViewById(R.id.added)) );
				} else {
					Intent intent = new Intent(context, ShowInfoActivity.class);
		    		intent.putExtra("show", (int) item.id);
		    		context.startActivity(intent);   
				}
			}
			
		});
		
		return rowView;
	}
	
	private class AddShowAsync extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... ids) {
			return MainActivity.api.AddTVRageShow( ids[0] );
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The refresh item and progress bar are reset whether or not the add succeeded, which
			// requires context to be a MainActivity.
			if(result) {
				Toast t = Toast.makeText(context, "Show successfully added!", Toast.LENGTH_SHORT);
				t.show();
			}
			((MainActivity) context).refreshMenuItem.setVisible(false);
			((MainActivity) context).hideProgressBar();

		}
	}
	
}
