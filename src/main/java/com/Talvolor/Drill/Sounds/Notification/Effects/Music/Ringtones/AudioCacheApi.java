package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The audio cache as AudioCacheService offers it. Items are keyed by their track URL.
 */
public interface AudioCacheApi {
	/**
	 * Told each status set on an item.
	 */
	interface StatusListener {
		void onStatusChanged(String id, CacheItem.Status status);
	}
}
