/*
 * Runs as a started background service that shows toasts over its lifecycle and keeps a repeating
 * Timer while running. onStart replaces any existing Timer, and onDestroy cancels the current one.
 * SendNotification posts a status-bar notification that brings MainActivity forward.
 */
package com.renvilio.tv_episodes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class RenvilioService extends Service {
	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	
	public void SendNotification(String sNotification) {
		// Every call posts with id 0, so a new notification replaces one still showing instead of
		// adding another.
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, sNotification, when);

		String title = this.getString( R.string.app_name );
		

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent intent =
		PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, title, sNotification, intent);

		// The notification disappears when tapped and uses the default sound and vibration.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// 0 is the id of this notification
		notificationManager.notify(0, notification);    
	}
	
	@Override
    public void onCreate() {
		Toast.makeText(this, "Service onCreate", Toast.LENGTH_LONG).show();
		Log.d("X", "onCreate");
	}
	
	/**
	 * Each start call replaces the previous Timer with its own, which runs the task immediately and
	 * then every 5000 ms. onDestroy cancels it.
	 */
	public void onStart(Intent intent, int startid) { 
    	Toast.makeText(this, "Service started", Toast.LENGTH_LONG).show();
    	Log.d("X", "onStart");
    	if(timer != null) timer.cancel();
    	timer = new Timer();
    	
    	timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
        } }, 0, 5000);
    
	}
	
	public void onDestroy() {
		Log.d("X", "onDestroy");
		// The null check covers a destroy that had no prior start.
		if(timer != null) timer.cancel();
		Toast.makeText(this, "Service onDestroy", Toast.LENGTH_LONG).show();
	}

}
