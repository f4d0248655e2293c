/*
 * Pairs an Episode with its WatchedEpisode record so both travel together; either may be null
 * until set.
 */
package com.renvilio.tv_episodes.model;

public class EpisodeWithWatchedEpisode {
	Episode episode;
	WatchedEpisode watched_episode;
	
	public Episode getEpisode() {
		return episode;
	}
	public void setEpisode(Episode episode) {
		this.episode = episode;
	}
	public WatchedEpisode getWatched_episode() {
		return watched_episode;
	}
	public void setWatched_episode(WatchedEpisode watched_episode) {
		this.watched_episode = watched_episode;
	}
}
