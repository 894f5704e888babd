package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Track info of a track at a url. A file holds no station data, so the result is
 * TrackInfo.empty().
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
	public UrlTrackInfoTask(OnTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		return TrackInfo.empty();
	}
}
