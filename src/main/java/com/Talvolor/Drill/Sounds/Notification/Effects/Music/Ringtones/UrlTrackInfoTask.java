package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled by the track info work.
public class UrlTrackInfoTask extends TrackInfoTask<String> {
	public UrlTrackInfoTask(OnTrackInfoListener listener) { super(listener); }

	@Override
	protected TrackInfo doInBackground(String... params) { return TrackInfo.empty(); }
}
