package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * The item methods of the audio cache, as AudioCacheService offers them to a bound client. Items
 * are keyed by their track URL.
 */
public interface AudioCacheApi {
	/**
	 * Told each status set on an item.
	 */
	interface StatusListener {
		void onStatusChanged(String id, CacheItem.Status status);
	}

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadIfMissing(String key);

	boolean deleteItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	CacheItem getItem(String key);

	String getItemPath(String key);

	String getItemName(String key);

	String getCacheDirectory();

	void setItemSize(String key, int size);

	void setItemSizeAndStatus(String key, int size, CacheItem.Status status);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemFlag(String key, boolean flag);

	void setStored(String key, boolean stored);

	void setState(String key, CacheItem.State state);
}
