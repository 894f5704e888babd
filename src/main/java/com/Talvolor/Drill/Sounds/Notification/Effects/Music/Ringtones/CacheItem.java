package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import java.io.Serializable;

/**
 * One track of an AudioCacheMap, saved with it by Java serialization. Status is what a download
 * reports; State is what the screen checks. AudioCacheMap.setStatus keeps the two agreeing.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }
	public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }
	private static final CacheItem EMPTY = new CacheItem();
	/**
	 * True while the downloaded file is kept in the cache folder.
	 */
	public boolean stored;
	/**
	 * Name of the file inside the cache folder (AudioCacheMap.getDirectory()); null before a
	 * path is set.
	 */
	public String fileName;
	public State state = State.NONE;
	/**
	 * Progress of the track in bytes; the screen's "reset progress" sets it to 0.
	 */
	public int size;

	/**
	 * The item of a key no cache holds. Not to be changed.
	 */
	public static CacheItem empty() { return EMPTY; }
}
