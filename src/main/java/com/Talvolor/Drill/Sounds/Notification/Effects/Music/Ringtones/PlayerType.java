package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the player reaches a track. The screen hands every track to AudioService to stream.
 */
public enum PlayerType {
	STREAM
}
