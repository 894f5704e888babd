package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME of the app's files folder into an AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, handing on
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
		String result = "LOADED";
		try {AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));}
		catch (FileNotFoundException e) {result = "FILE_NOT_FOUND";}
		// A file that is not a cache, or is cut short, is an error.
		catch (Exception e) {result = "ERROR";}
		Intent in = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
