package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

// SKELETON: to be filled by the cache work.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleteFinished(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) { this.callback = callback; }

	@Override
	protected Boolean doInBackground(String... paths) { return false; }

	@Override
	protected void onPostExecute(Boolean deleted) { callback.onDeleteFinished(deleted); }
}
