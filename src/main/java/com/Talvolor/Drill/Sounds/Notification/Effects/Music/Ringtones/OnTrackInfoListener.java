package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface OnTrackInfoListener {
	void OnTrackInfo(TrackInfo info);
}
