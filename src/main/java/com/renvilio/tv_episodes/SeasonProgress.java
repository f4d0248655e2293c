/*
 * Holds one season's name with its total and watched episode counts in public fields; the
 * no-argument constructor starts them at an empty name and zero counts.
 */
package com.renvilio.tv_episodes;

public class SeasonProgress {
	public SeasonProgress(){
		this.name = "";
		this.number_of_episodes = 0;
		this.num_of_watched_episodes = 0;
	}
	public SeasonProgress( String name, int number_of_episodes, int num_of_watched_episodes ){
		this.name = name;
		this.number_of_episodes = number_of_episodes;
		this.num_of_watched_episodes = num_of_watched_episodes;
	}
	public String name;
	public int number_of_episodes;
	public int num_of_watched_episodes;
}
