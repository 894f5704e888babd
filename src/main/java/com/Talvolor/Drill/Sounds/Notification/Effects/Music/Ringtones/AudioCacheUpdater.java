package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled by the cache work.
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
