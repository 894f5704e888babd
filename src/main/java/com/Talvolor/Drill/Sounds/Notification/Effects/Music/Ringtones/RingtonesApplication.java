package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;

import java.io.File;

/**
 * The app's start: hands the application context to NetworkChecker and the cache folder to
 * AudioCacheMap.
 */
public class RingtonesApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkChecker.init(this);
		AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
	}
}
