package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's preferences.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences",
				Context.MODE_PRIVATE);
		return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
