package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be filled by the cache work.
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
