package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Results go out as local broadcasts, and each status change is also written to shared preferences
 * so other components can read it with readStatus.
 */
public class Audio531207_PlaylistManager extends IntentService {

    /*
     * ACTIONS, BROADCASTS AND EXTRAS
     */
    private static final String ACTION_PREFIX = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.";
    /**
     * Every action and broadcast name starts with ACTION_PREFIX, followed by "action." or
     * "broadcast.".
     */
    private static final String ACTION_LOAD = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions and broadcasts. Senders and receivers
     * must use these constants exactly as written.
     */
    private static final String EXTRA_FILENAME = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a loaded playlist (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /*
     * VOLATILE ITEMS
     */
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/*
	 * SINGLETON ITEMS
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;


	/**
	 * The name given to super is used for the IntentService worker thread.
	 */
	public Audio531207_PlaylistManager() {
		super(Audio531207_PlaylistManager.class.getSimpleName());
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// Check playlist data is safe
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.state == Playlist.Loader.LoaderState.LIVE || loader.state == Playlist.Loader.LoaderState.OPENED)) {
			// Defunct the loader
			loader.state = Playlist.Loader.LoaderState.DEAD;
		}
		// Defunct the expander
		if (expander != null && (expander.state == Playlist.Expander.ExpanderState.IDLE || expander.state == Playlist.Expander.ExpanderState.WORKING)) {
			expander.cancel();
		}
		// Do standard on-destroy stuff
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Handle actions specified in intent action field
		if (ACTION_LOAD.equals(action)) {
			// Record in status
			setStatus(PlaylistStatus.LOADING);
			// Get parameters
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent
					.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);
			// Check almost-full plausibility of parameter #1: filename
			final boolean isValidFileName = (filename != null && !"".equals(filename));
			if (!isValidFileName) {
				// Status must be set before broadcastError, since the error intent carries
				// status.name() as EXTRA_STATUS.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Otherwise, attempt loading playlist from file
			Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
			// Handle things differently depending on cancel status:
			// a. NOT CANCELLED
			if (!cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				// Handle things differently depending on success or failure:
				// a. PLAYLIST LOADED SUCCESSFULLY
				if (loaded != null) {
					// Broadcast load success message
					final Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent
							.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Replace current playlist with newly loaded one
					currentPlaylist = loaded;
					// The filename was already checked as non-empty above, so it is always put
					// here.
					playlistLoadedIntent.putExtra(
							EXTRA_FILENAME,
							!"".equals(filename) ? filename
									: null);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							loaded.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
				// b. PLAYLIST FAILED TO LOAD
				else {
					// Broadcast load failure message
					final Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left it at, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
							status.name());
					playlistNotLoadedIntent.putExtra(
							EXTRA_FILENAME,
							!"".equals(filename) ? filename
									: null);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
				}
			}
			// b. CANCELLED
			else {
				// Treat the cancellation as a form of error
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Record in status
			setStatus(PlaylistStatus.EXPANDING);
			// Get the ids of the resources to be used for Expander
			// parameters
			String currentPlaylistId;
			Playlist originalPlaylist = getCurrentPlaylist();
			// A resource id of 0 means the extra was absent.
			int filesResId = 0, titlesResId = 0, descsResId = 0, typesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			// Check almost-full plausibility of parameter #1: the original
			// playlist
			final boolean isValid = (originalPlaylist != null);
			if (isValid) {
				currentPlaylistId = originalPlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test here. savePlaylist then rejects it
				// and reports ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename))
						&& (intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Otherwise, attempt expanding playlist
			Playlist expandedPlaylist = null;
			// Handle things differently depending on cancel status:
			// a. NOT CANCELLED
			if (!cancelled) {
				if (isValid) {
					// Get resources package
					final Resources resources = getResources();
					if (resources != null) {
						// Instantiate singleton reference to an Expander
						this.expander = new Playlist.Expander(originalPlaylist.id, originalPlaylist.items);
						// Retrieve resource arrays based on resource ids
						final String[] files = resources
								.getStringArray(filesResId),
								titles = resources
								.getStringArray(titlesResId),
								descs = resources
								.getStringArray(descsResId),
								types = resources
								.getStringArray(typesResId);
						// Transfer various settings relevant to a playlist
						this.expander.name = originalPlaylist.name;
						this.expander.sortOrder = originalPlaylist.sortOrder;
						this.expander.description = originalPlaylist.description;
						this.expander.repeatMode = originalPlaylist.repeatMode;
						// Expand playlist using resources
						expandedPlaylist = this.expander
								.expand(files, titles, descs, types)
								.build();
					}
				}
			}
			// b. CANCELLED
			else {
				// Treat the cancellation as a form of error
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			// Check for a cancellation during expansion
			if (expander != null && expander.isCancelled()) {
				// Treat the delayed cancellation as a form of error
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			} else {
				// Check almost-full plausibility of expander outputted playlist
				final boolean isExpandedPlaylistValid = (expandedPlaylist != null);
				// a. PLAYLIST EXPANDED SUCCESSFULLY
				if (isExpandedPlaylistValid) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.setCurrentPlaylist(expandedPlaylist);
					final Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Replace current playlist with the expanded one
					currentPlaylist = expandedPlaylist;
					playlistExpandedIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				// b. PLAYLIST FAILED TO EXPAND
				else {
					// Broadcast failure
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Record in status
			setStatus(PlaylistStatus.SAVING);
			// Get parameters, leaving it to savePlaylist to flag up errors
			// in case of failure, after setting a corresponding status
			final Playlist originalPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// IGNORE cancellation when saving
			savePlaylist(originalPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	// Flags a cancel request before the intent reaches onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle action so as to request cancel if in progress
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Loader.LoaderState.DEAD;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super, so it is queued like any other.
		// onHandleIntent then treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * PUBLIC SINGLETON ACCESSOR(S)
	 */
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * PUBLIC STATIC ACCESSORS
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/*
	 * PUBLIC STATIC HELPER METHOD(s)
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context,
				Audio531207_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 disables the age check in loadPlaylist, so playlists loaded through this
		// intent are never reported as stale.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*
	 * PRIVATE SINGLETON ACCESSORS
	 */

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/*
	 * PRIVATE HELPER METHOD(s)
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Reset and load from file
		this.loader = new Playlist.Loader();
		Playlist loaded = null;
		// Attempt a load operation
		try {
			final long nowMillis = System.currentTimeMillis();
			loader.load(this, filename);
			// This local shadows the cancelled field. An ABORTED loader is treated the same as
			// a cancelled one.
			final boolean cancelled = loader.isCancelled() || loader.state == Playlist.Loader.LoaderState.ABORTED;
			// (Don't even bother to deliver a playlist if not
			// finished loading all the tracks first or cancelled)
			if (!cancelled) {
				// Check if playlist load is still "fresh"
				final long ageMillisecs = nowMillis
						- loader.timestampMillis;
				// Instantiate playlist only if not stale
				if (!(maxAgeMillisecs > 0
						&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))) {
					// AudioService is told about the playlist only when it was loaded fresh,
					// not when it is stale or cancelled.
					loaded = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loaded;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Check plausibility of parameter #1: the currently selected playlist
		final boolean hasIData = (playlist != null);
		// Check validity of parameter #2: the filename
		final boolean hasOData = hasIData && (filename != null) && !"".equals(filename);

		// hasOData already includes hasIData, so a null playlist and a null or empty filename both
		// end up here with ERROR_SAVING.
		if (!hasOData) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one built from the playlist, so onDestroy and a
			// cancel act on the save's loader.
			loader = new Playlist.Loader(playlist);
			// Attempt a save operation
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent errIntent = new Intent();
		errIntent.setAction(BROADCAST_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errIntent);
	}

	private void broadcastSaved(String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus called right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string must be a PlaylistStatus constant name, because valueOf throws
				// IllegalArgumentException for any other value.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
}
