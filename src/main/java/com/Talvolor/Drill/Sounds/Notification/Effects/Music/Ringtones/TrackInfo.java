package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track info lookup found out about a Shoutcast station: its status, listener counts,
 * bitrate and the title it is playing.
 */
public class TrackInfo {
	/**
	 * The one instance for "no station data"; the screen compares against it by identity.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("");
	/**
	 * 0 when the station is offline, anything else when it is online.
	 */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String stationTitle;

	TrackInfo(String stationTitle) {
		this.stationTitle = stationTitle;
	}

	public static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * The song title the station reports, "" when it reports none.
	 */
	public String getStationTitle() {
		return stationTitle;
	}
}
