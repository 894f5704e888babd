package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups: each finds one TrackInfo in the background and hands it
 * to its listener on the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
	final OnTrackInfoListener listener;

	TrackInfoTask(OnTrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.OnTrackInfo(info);
	}
}
