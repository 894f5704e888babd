package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

// SKELETON: to be filled by the track info work.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
	final OnTrackInfoListener listener;

	TrackInfoTask(OnTrackInfoListener listener) { this.listener = listener; }

	@Override
	protected void onPostExecute(TrackInfo info) { listener.OnTrackInfo(info); }
}
