package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache AudioCacheService registered under FILENAME to that file of the app's files
 * folder and broadcasts SAVED, CANCELLED when no cache is registered under the name, or ERROR,
 * with FILENAME. Started with startForegroundService, so each start goes foreground.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * The foreground notification of the saver and of AudioCacheUpdater, apart from the
	 * download notification of AudioCacheService.
	 */
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * On the "audio_cache" channel that AudioCacheService creates.
	 */
	static Notification getNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "SAVED";
		if (cache == null) {result = "CANCELLED";}
		else {
			try {cache.write(this, filename);}
			catch (IOException e) {result = "ERROR";}
		}
		Intent in = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
