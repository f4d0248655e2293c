/*
 * Draws one row per SeasonProgress, showing the season name, a "watched/total" count, a progress
 * bar and a watched mark when every episode is watched. For 3 of 10 episodes watched, the row
 * reads "3/10" and the bar is filled to 30 percent.
 */
package com.renvilio.tv_episodes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SeasonAboutListAdapter extends ArrayAdapter<SeasonProgress> {
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;
    private LayoutInflater inflater = null;
    private List<SeasonProgress> objects;

    public SeasonAboutListAdapter(Context context, List<SeasonProgress> objects) {
        super(context, R.layout.show_about_season_row, objects);

        this.objects = objects;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call rather than reusing convertView, so no state
        // carries over between rows.
        final SeasonProgress season = objects.get(position);
        View rowView = inflater.inflate(R.layout.show_about_season_row, parent, false);

        TextView name = (TextView) rowView.findViewById(R.id.season_name);
        name.setText(season.name);

        TextView num_of_episodes = (TextView) rowView.findViewById(R.id.progress_status);
        num_of_episodes.setText(season.num_of_watched_episodes + "/" + season.number_of_episodes);

        ProgressBar progress = (ProgressBar) rowView.findViewById(R.id.progressBar);
        progress.setMax(season.number_of_episodes);
        progress.setProgress(season.num_of_watched_episodes);

        CheckBox cb = (CheckBox) rowView.findViewById(R.id.watched);
        // The check is exact equality, so a season with 0 of 0 episodes also gets the watched
        // mark.
        if(season.num_of_watched_episodes == season.number_of_episodes)
        {
            cb.setButtonDrawable(R.drawable.ic_watched_mark);
        }

        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return rowView;
    }
}
