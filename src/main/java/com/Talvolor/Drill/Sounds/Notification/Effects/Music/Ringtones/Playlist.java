package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index), its shuffle order and its play modes.
 * Loader reads and writes it as JSON in the app's files folder; Expander builds it from the
 * resource arrays.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum Type {
		AUTOMATIC
	}

	/**
	 * MANUAL is a user's prev or next; AUTOMATIC is the move at a track's end, which follows the
	 * repeat mode.
	 */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	public String id;
	public String name;
	public String description;
	public String folder;
	public String source;
	public String activityClassName;
	public int sortOrder;
	public int version;
	public Type type = Type.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * The playlist that the loader read.
	 */
	public Playlist(Loader loader, Context context) {
		Playlist read = loader.data;
		id = read.id;
		name = read.name;
		description = read.description;
		folder = read.folder;
		items = new ArrayList<>(read.items);
		currentIndex = read.currentIndex;
	}

	/**
	 * Class loading is all that a playlist needs before two are compared; kept for the callers.
	 */
	public static void ensureLoaded() {
	}

	/**
	 * True unless the preference "expandable" is set false: the list is then built from the
	 * resource arrays on every start instead of going through Audio531207_PlaylistManager.
	 */
	public static boolean isExpandable(Context context) {
		return context.getSharedPreferences(
				"com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Playlist",
				Context.MODE_PRIVATE).getBoolean("expandable", true);
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Same id and the same urls in the same order.
	 */
	public boolean isSameList(Playlist other) {
		if (other == null || !ObjectUtils.equal(id, other.id) || size() != other.size()) {
			return false;
		}
		for (int ii = 0, size = size(); ii < size; ++ii) {
			if (!ObjectUtils.equal(items.get(ii).url, other.items.get(ii).url)) {
				return false;
			}
		}
		return true;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The cache key of the track: its url.
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * A new random order of all the indexes.
	 */
	public void shuffle() {
		List<Integer> order = sequentialOrder();
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	private List<Integer> sequentialOrder() {
		List<Integer> order = new ArrayList<>();
		for (int ii = 0, size = size(); ii < size; ++ii) {
			order.add(ii);
		}
		return order;
	}

	/**
	 * The indexes in play order: the shuffle order while shuffling, else 0 to size - 1.
	 */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		return sequentialOrder();
	}

	/**
	 * Moves the cursor to the next track in play order and tells whether there is one. A manual
	 * move wraps from the last track to the first. At a track's end ONE_TRACK stays on the track,
	 * ALL_TRACKS wraps and OFF stops after the last track, leaving the cursor there.
	 */
	public boolean next(AdvanceMode mode) {
		if (size() == 0) {
			return false;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves the cursor to the previous track in play order, from the first to the last.
	 */
	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Reads a playlist from, and writes one to, a JSON file in the app's files folder. A CANCEL
	 * sets state DEAD, and a load in progress stops at the next track.
	 */
	public static class Loader {
		public enum LoaderState {
			LIVE,
			OPENED,
			ABORTED,
			DEAD
		}

		public volatile LoaderState state = LoaderState.LIVE;
		/**
		 * When the file that was loaded was saved.
		 */
		public long timestampMillis;
		private Playlist data;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			data = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.DEAD;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it is not
		 * a playlist.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.OPENED;
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist playlist = new Playlist();
				playlist.id = json.getString("id");
				playlist.name = json.optString("name", null);
				playlist.description = json.optString("description", null);
				playlist.folder = json.optString("folder", null);
				playlist.currentIndex = json.optInt("currentIndex", -1);
				JSONArray tracks = json.getJSONArray("items");
				for (int ii = 0, length = tracks.length(); ii < length; ++ii) {
					if (isCancelled()) {
						return;
					}
					JSONObject track = tracks.getJSONObject(ii);
					AudioItem item = new AudioItem(track.optString("title", null),
							track.optString("description", null),
							track.getString("url"),
							AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					playlist.items.add(item);
				}
				timestampMillis = json.getLong("timestamp");
				data = playlist;
				state = LoaderState.LIVE;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist: " + filename, e);
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the time of the save.
		 */
		public void save(Context context, String filename) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("id", data.id);
				json.put("name", data.name);
				json.put("description", data.description);
				json.put("folder", data.folder);
				json.put("currentIndex", data.currentIndex);
				json.put("timestamp", System.currentTimeMillis());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : data.items) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("url", item.url);
					track.put("type", item.trackType.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("items", tracks);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist: the settings given to its fields, the items it starts with, and the
	 * tracks of the four resource arrays (file, title, description, track type at one index).
	 */
	public static class Expander {
		public enum ExpanderState {
			IDLE,
			WORKING,
			FROM_RESOURCES,
			DONE,
			CANCELLED
		}

		public volatile ExpanderState state = ExpanderState.IDLE;
		public String id;
		public String name;
		public String description;
		public String activityClassName;
		public int sortOrder;
		public Type type = Type.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();

		public Expander(Context context) {
		}

		public Expander(String id, List<AudioItem> items) {
			this.id = id;
			if (items != null) {
				this.items.addAll(items);
			}
		}

		/**
		 * Adds the tracks of the arrays that the list does not hold yet, stopping at a cancel.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpanderState.WORKING;
			setTracks(files, titles, descriptions, types);
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int ii = 0; ii < files.length && !isCancelled(); ++ii) {
				boolean present = false;
				for (AudioItem item : items) {
					present |= files[ii].equals(item.url);
				}
				if (!present) {
					items.add(new AudioItem(titles[ii], descriptions[ii], files[ii],
							AudioItem.TrackType.valueOf(types[ii])));
				}
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.activityClassName = activityClassName;
			playlist.sortOrder = sortOrder;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<>(items);
			return playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
