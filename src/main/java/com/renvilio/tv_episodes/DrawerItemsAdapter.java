/*
 * Turns the drawer's list of entries into list rows: for each position it inflates a new row and
 * fills in that entry's icon and name.
 */
package com.renvilio.tv_episodes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer, each with its item's icon and name.
 */
public class DrawerItemsAdapter extends ArrayAdapter<DrawerItems> {
	private ArrayList<DrawerItems> items;
	private LayoutInflater inflater;

	public DrawerItemsAdapter(Context context, ArrayList<DrawerItems> items) {
		super(context, R.layout.drawer_list_item, items);
		this.items = items;
		// Fetched once here and reused by every getView call.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The adapter keeps the same list it passed to ArrayAdapter, so entries added through the
		// adapter are also read here; position must lie within it.
		DrawerItems item = items.get(position);
		// A new row is inflated on each call and convertView is not reused; the entry's count is
		// not displayed.
		View rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);

		((ImageView) rowView.findViewById(R.id.icon)).setImageResource(item.icon);
		((TextView) rowView.findViewById(R.id.name)).setText(item.name);

		return rowView;
	}
}
