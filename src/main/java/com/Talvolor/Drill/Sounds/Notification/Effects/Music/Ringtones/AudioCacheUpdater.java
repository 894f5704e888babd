package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;


/**
 * Action SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME, a cache that is not AudioCacheService's current one: in the cache
 * registered under that name if there is one, else in the file read anew, then writes the file.
 * Broadcasts SAVED, CANCELLED when neither exists, or ERROR, handing on every extra (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so each start goes foreground.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {return;}
		String filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null && getFileStreamPath(filename).exists()) {cache = AudioCacheMap.read(this, filename);}
			if (cache == null) {result = "CANCELLED";}
			else {
				cache.setPath(key, intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PATH"));
				cache.setDownloaded(key, true);
				cache.setState(key, CacheItem.State.DOWNLOADED);
				cache.write(this, filename);
			}
		}
		catch (Exception e) {result = "ERROR";}
		Intent in = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
