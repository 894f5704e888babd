package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

// SKELETON: to be filled by the track info work.
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public static TrackInfo empty() { return EMPTY; }
	public String getStationTitle() { return ""; }
}
