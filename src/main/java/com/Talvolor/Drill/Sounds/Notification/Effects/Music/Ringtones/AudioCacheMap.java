package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks of one cache file, keyed by URL, at most maxSize of them: one more evicts the
 * least recently used item, whose file is deleted and reported through deleteListener. Each status
 * set is reported through statusListener. Setters put in a new item for an absent key. The methods
 * are synchronized: the screen's CacheSyncTask and the cache services use a cache off the main
 * thread.
 */
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onFileDeleted(String id, String path, boolean deleted);
	}

	/**
	 * Holds nothing: with a size of 0 an item put in is evicted at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * The cache folder on external storage, audio_cache in the app's external files folder;
	 * RingtonesApplication sets it at the app's start.
	 */
	static String directory = "";
	CacheDeleteListener deleteListener;
	AudioCacheApi.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= maxSize) {return false;}
				String path = pathOf(eldest.getValue());
				if (path.length() > 0 && new File(path).exists()) {
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private String pathOf(CacheItem item) {
		return item == null || item.fileName == null || item.fileName.length() == 0 ? ""
				: new File(getDirectory(), item.fileName).getPath();
	}

	/**
	 * Takes in the items of other. For a key in both, other's item wins unless only this one
	 * holds a cached file.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || !mine.stored || entry.getValue().stored) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized void setSize(String key, int size) {item(key).size = size;}

	public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
		item(key).size = size;
		setStatus(key, status);
	}

	/**
	 * Sets the item's state to agree: QUEUED, DOWNLOADING and DOWNLOADED set the same-named
	 * state; READY, CANCELLED and ERROR leave DOWNLOADED when the file is cached, NONE when not.
	 * Then tells statusListener.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING
				|| status == CacheItem.Status.DOWNLOADED) {
			item.state = CacheItem.State.valueOf(status.name());
		}
		else {item.state = item.stored ? CacheItem.State.DOWNLOADED : CacheItem.State.NONE;}
		if (statusListener != null) {statusListener.onStatusChanged(key, status);}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {item(key).stored = downloaded;}

	public synchronized void setState(String key, CacheItem.State state) {item(key).state = state;}

	/**
	 * path is one of getDirectory(); only its name is kept.
	 */
	public synchronized void setPath(String key, String path) {item(key).fileName = new File(path).getName();}

	/**
	 * The file's path in the cache folder, or "" without one.
	 */
	public synchronized String getPath(String key) {return pathOf(items.get(key));}

	public synchronized String getName(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	public synchronized boolean contains(String key) {return items.containsKey(key);}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.State getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.State.NONE;
	}

	/**
	 * True when the item is marked as holding its downloaded file; whether the file still
	 * exists is the caller's check.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.stored;
	}

	public String getDirectory() {return directory;}

	/**
	 * A new path in the cache folder for key's file: the time now, then the URL's last segment.
	 */
	public String generatePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		return new File(getDirectory(), System.currentTimeMillis() + "_" + (name != null ? name : "audio")).getPath();
	}

	/**
	 * The file form, in the app's files folder: one Java-serialized LinkedHashMap of URL to
	 * CacheItem.
	 */
	synchronized void write(Context context, String filename) throws IOException {
		try (ObjectOutputStream objects = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			objects.writeObject(new LinkedHashMap<>(items));
		}
	}

	/**
	 * Reads what write wrote into a new cache of AudioCacheService's default size.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (ObjectInputStream objects = new ObjectInputStream(context.openFileInput(filename))) {
			cache.items.putAll((Map<String, CacheItem>) objects.readObject());
		}
		return cache;
	}
}
