package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a track shipped in the assets. A file holds no station data, so the result is
 * TrackInfo.empty(); the descriptor it was given is closed.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(OnTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		try {
			params[0].close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return TrackInfo.empty();
	}
}
