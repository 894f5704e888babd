package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled by the track info work.
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	public ShoutcastInfoTask(OnTrackInfoListener listener) { super(listener); }

	@Override
	protected TrackInfo doInBackground(String... params) { return TrackInfo.empty(); }
}
