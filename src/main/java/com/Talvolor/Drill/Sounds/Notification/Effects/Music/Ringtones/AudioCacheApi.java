package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

// SKELETON: to be filled by the cache work.
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String id, CacheItem.Status status);
	}

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
