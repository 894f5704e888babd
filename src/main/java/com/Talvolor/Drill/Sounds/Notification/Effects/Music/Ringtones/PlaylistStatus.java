package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What Audio531207_PlaylistManager last did with the playlist, stored by name in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
