package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is the asset's path inside the playlist folder for an ASSET track,
 * and a web address otherwise.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		ASSET,
		URL,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

	public String title;
	public String description;
	public String url;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String title, String description, String url, TrackType trackType) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.trackType = trackType;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		url = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		trackType = TrackType.valueOf(in.readString());
	}

	/**
	 * The one item with no title, description or url.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * The url as cache keys and comparisons use it: without surrounding blanks.
	 */
	public static String canonicalize(String url) {
		return url == null ? "" : url.trim();
	}

	/**
	 * True when both are null, or both name the same url with the same title.
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return canonicalize(a.url).equalsIgnoreCase(canonicalize(b.url))
				&& ObjectUtils.equal(a.title, b.title);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	private boolean isWebUrl() {
		String lower = canonicalize(url).toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * An asset track's path in the assets: url inside the playlist folder, when there is one.
	 */
	public String getAssetPath(String folder) {
		return folder == null || folder.length() == 0 ? url : folder + "/" + url;
	}

	/**
	 * Only tracks on the web can be fetched into the cache.
	 */
	public boolean isDownloadable() {
		return !isAsset() && isWebUrl();
	}

	/**
	 * A web address is worth sharing; an asset's path inside the app is not.
	 */
	public boolean hasShareableUrl() {
		return !isAsset() && isWebUrl();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(url, other.url)
				&& ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(year, other.year)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
