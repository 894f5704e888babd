package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled by the cache work.
public class CacheItem {
	public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }
	public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }
	private static final CacheItem EMPTY = new CacheItem();
	public boolean stored;
	public String fileName;
	public State state = State.NONE;

	public static CacheItem empty() { return EMPTY; }
}
