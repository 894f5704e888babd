package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled by the track info work.
public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
	public AssetTrackInfoTask(OnTrackInfoListener listener) { super(listener); }

	@Override
	protected TrackInfo doInBackground(android.content.res.AssetFileDescriptor... params) { return TrackInfo.empty(); }
}
