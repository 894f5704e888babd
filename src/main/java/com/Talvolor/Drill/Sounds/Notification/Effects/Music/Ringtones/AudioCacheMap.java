package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled by the cache work.
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onFileDeleted(String id, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	CacheDeleteListener deleteListener;
	AudioCacheApi.StatusListener statusListener;

	public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener) { this.deleteListener = deleteListener; }

	public void mergeFrom(AudioCacheMap other) { }
	public void setSize(String key, int size) { }
	public void setSizeAndStatus(String key, int size, CacheItem.Status status) { }
	public void setStatus(String key, CacheItem.Status status) { }
	public void setDownloaded(String key, boolean downloaded) { }
	public void setStored(String key, boolean stored) { }
	public void setState(String key, CacheItem.State state) { }
	public void setPath(String key, String path) { }
	public String getPath(String key) { return ""; }
	public String getName(String key) { return ""; }
	public boolean contains(String key) { return false; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public CacheItem.State getState(String key) { return CacheItem.State.NONE; }
	public boolean isCached(String key) { return false; }
	public String getDirectory() { return ""; }
	public String generatePath(String key) { return ""; }
}
