package com.renvilio.tv_episodes;

import android.app.Application;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renvilio.tv_episodes.model.WatchedEpisodeCache;
import com.renvilio.tv_episodes.sqlite.MySQLiteHelper;

/**
 * Holds what the activities and tasks share: the API client, the local database, the API session
 * and the flags that keep dialogs from showing more than once.
 */
public class MyApplication extends Application {
	public Service_API api = null;
	public MySQLiteHelper mySqliteHelper = null;
	public String session_key = null;
	public boolean old_version_dialog_shown = false;
	public boolean noInternetDialogShown = false;
	public DisplayImageOptions imageOptions = null;

	@Override
	public void onCreate() {
		super.onCreate();

		mySqliteHelper = new MySQLiteHelper(this);
		WatchedEpisodeCache.setSqliteHelper(mySqliteHelper);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/**
	 * The versionCode from the manifest, sent to the API as X-Android-Version.
	 */
	public int getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
