package com.renvilio.tv_episodes;

/**
 * One entry of the navigation drawer: its title, its icon and a count.
 */
public class DrawerItems {
	public String name;
	public int icon;
	public int count;

	public DrawerItems(String name, int icon, int count) {
		this.name = name;
		this.icon = icon;
		this.count = count;
	}
}
