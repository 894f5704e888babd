package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;

/**
 * The app's start: hands the application context to NetworkChecker.
 */
public class RingtonesApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkChecker.init(this);
	}
}
