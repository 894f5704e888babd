/*
 * Runs one screen that lists a fixed set of audio tracks, plays them through a bound AudioService
 * and lets the user set a track as ringtone, notification or alarm sound. The Playlist is built
 * straight from four string-array resources, or, when it is expandable, loaded or expanded by
 * Audio531207_PlaylistManager, which answers with local broadcasts. The activity hands its
 * Playlist to the service, and the service's broadcasts then drive the seek bar, time texts,
 * title, play/pause buttons and the blinking of the paused time. A second bound service,
 * AudioCacheService, has its cache file chosen on connect, after which a CacheSyncTask matches
 * each track's cache state with the files on storage. onStart binds both services and registers
 * the receivers, and onStop undoes all of it. Shuffle and repeat modes are kept in shared
 * preferences and are reapplied to each playlist the activity adopts.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the player controls and as the track-click and track-menu
 * listener for TrackListAdapter. Most playback actions are sent to AudioService as start intents,
 * not as direct calls, and many checks first ask isServicePlayingPlaylist so the UI follows the
 * service only while it plays this activity's list.
 */
public class Audio531207 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
	/**
	 * Shared by every instance. It is read only by isParentReachable, which asks whether the
	 * "material" theme is active.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	private static boolean autoPlayEnabled = true;
	/**
	 * Set in onCreate only for a fresh creation that did not come from a notification. Whichever
	 * of onServiceConnected and refreshAdapter first has both a playlist and a service consumes it
	 * and resets it to false, so track 0 starts at most once.
	 */
	private boolean startPlayback;
	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It wins over
	 * startPlayback and is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with
	 * R.string.no_track to decide whether a new title may replace it.
	 */
	private String statusText;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the spinner once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * On connect this grabs the service, redraws the player, settles which Playlist instance both
	 * sides share, and then starts any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The reference held by the binder may come back null, which is why the checks below
			// test audioService before using it.
			audioService = (AudioService)
					((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startBlinking();
				}
			}

			// If the service holds no playlist, it is given this one with autostart off. If it
			// already holds the same list, the activity takes the service's instance, so current
			// index and player state agree, and the adapter is pointed at it. If it holds a
			// different list, neither side is replaced.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Audio531207.this.playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				}
				else if (Audio531207.this.playlist.isSameList(playlist)) {
					Audio531207.this.playlist = playlist;
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// Pending playback is run only here or in refreshAdapter. Both flags are cleared
				// after use so the other path does not start the track a second time.
				if (autoPlayTrack >= 0) {
					Audio531207.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayback = false;
				}
				else if (startPlayback) {
					Audio531207.this.playTrack(0);
					startPlayback = false;
				}
			}

			// The indicators are redrawn last so they match the modes after the playlist exchange
			// above.
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * XOR with 0x20000000 clears one alpha bit of opaque white: 0xFFFFFFFF ^ 0x20000000 =
	 * 0xDFFFFFFF, a slightly transparent white. applyToolbarTheme replaces both values in
	 * onCreate.
	 */
	private int iconColor = Color.WHITE ^ 0x20000000;
	private int indicatorColor = Color.WHITE ^ 0x20000000;
	/**
	 * Both stay -1 except while a set-as action waits for a permission answer. pendingRequestCode
	 * (1, 2 or 3) picks the sound type.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo;
	/**
	 * These four flags decide whether onCreateTrackMenu adds the matching item and whether
	 * onContextItemSelected acts on it. A disabled item's selection is still reported as handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share item is shown as an always-visible action with its own icon; when false
	 * it is removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick. It flips after each tick.
	 */
	private boolean blinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
	 * when not listed and is used for the fallback share text.
	 */
	int parentIndex = -1;
	private int displayRotation = -1;
	/**
	 * Created on the thread that builds the activity, the main thread, and used to run track-info
	 * results and error toasts there.
	 */
	private final Handler handler = new Handler();
	/**
	 * On connect this makes "audio_cache.dat" the service's current cache, starts a merge of
	 * "Audio531207_cache.dat" when needed, and then starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			AudioCacheService acs = audioCacheService;
			String fileName = "audio_cache.dat";
			if (fileName.length() > 0) {
				// With no current cache, the file is simply selected. With one under another
				// non-empty name, that cache is registered and closed before switching. With one
				// under no name, the file is selected with the second argument true.
				if (acs.currentCache != null) {
					if (!fileName.equals(acs.currentFileName)) {
						if (acs.currentFileName == null || acs.currentFileName.length() <= 0) {
							acs.selectCache(fileName, true);
						}
						else {
							AudioCacheService.registerCache(acs.currentFileName, acs.currentCache);
							acs.closeCache(acs.currentFileName);
							acs.selectCache(fileName, false);
						}
					}
				}
				else {
					acs.selectCache(fileName, false);
				}
			}
			acs = audioCacheService;
			fileName = "Audio531207_cache.dat";
			// The loader is started only when the service has not marked this file as not found
			// and it is not already the current cache. It receives the file name with
			// MERGE_AND_DELETE set to true.
			if (fileName.length() > 0
					&& !AudioCacheService.isMarkedNotFound(acs, fileName)
					&& !fileName.equals(acs.currentFileName)) {
				Intent intent = new Intent(acs,
						AudioCacheLoader.class);
				intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
						fileName);
				intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
						true);
				acs.startService(intent);
			}
			// A new task is made on each connect. owner must be set before execute because
			// doInBackground reads the playlist and both services through it. onStop cancels the
			// task.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio531207.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCacheService = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private Audio531207.CacheSyncTask cacheSyncTask;
	/**
	 * Each tick applies blinkVisible to the current-time view and then flips it. Since
	 * blinkVisible starts false, the first tick hides the time and the second shows it again.
	 */
	private Blinker blinker = new Blinker(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView
								.setVisibility(
										blinkVisible ?
												View.VISIBLE :
												View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's description. It is saved in onSaveInstanceState and
	 * reapplied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2. They are filled by showTrackInfo, saved
	 * and restored across recreation, and each empty or null one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null while dialog 3 is in progress, is saved as
	 * "GettingTrackInfo", and onPrepareDialog reads it to pick the fetch task.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose info fetch gave nothing. isNewErrorHtml compares against
	 * it so that stream is not queried again until another one fails.
	 */
	volatile String lastErrorHtml;
	private AudioCacheApi pendingCacheService;

	/**
	 * Returns "audio_event", since "Audio" is lowercased before the suffix is added.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its menu label. Any value other than the ringtone,
	 * notification and alarm types throws IllegalArgumentException, so callers must pass one of
	 * those three.
	 */
	private String getSetAsLabel(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Builds the share text for one item. The title is followed by a bracketed list of the
	 * non-empty album, artist and year, in that order, and then by the URL when the item has a
	 * shareable one. Example: title "Intro", album "Live", artist "Band", no year and no shareable
	 * URL gives "Intro (Live, Band)". With no title the URL alone is used. The result is always
	 * R.string.listening_to formatted with that text, even when the text is empty.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;

				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				String metadata = "";
				if (hasAlbum || hasArtist || hasYear) {
					metadata += "(";
					if (hasAlbum) {
						metadata += itemAlbum;
						if (hasArtist) {
							metadata += ", " + itemArtist;
						}
						if (hasYear) {
							metadata += ", " + itemYear;
						}
					}
					else if (hasArtist) {
						metadata += itemArtist;
						if (hasYear) {
							metadata += ", " + itemYear;
						}
					}
					else if (hasYear) {
						metadata += itemYear;
					}
					metadata += ")";
				}

				String titleWithMetadata = metadata.length() > 0 ? itemTitle + " " + metadata : itemTitle;
				if (!item.hasShareableUrl()) {
					description = titleWithMetadata;
				}
				else {
					description = (titleWithMetadata.length() > 0 ? titleWithMetadata + " " : titleWithMetadata)
							+ item.url;
				}
			}
			else {
				String itemUrl = item.url;
				if (itemUrl != null && itemUrl.length() > 0) {
					description = item.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Stores the request and track first, because the dialog listeners and
	 * onRequestPermissionsResult read them back. Codes 1, 2 and 3 mean ringtone, notification and
	 * alarm. If storage write permission is already granted the sound is set at once; otherwise
	 * the code is reused as the permission request code, so the answer reaches
	 * onRequestPermissionsResult under the same number.
	 */
	private void checkPermissionAndSetAs(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every path except a positive answer clears the pending pair. After a
						// positive answer, onRequestPermissionsResult clears it.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still equals requestCode at this point, so
								// the permission answer arrives with 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio531207.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Any code other than 1 to 3 does nothing, and the pending pair is cleared in every
			// case on this branch.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load "Audio531207_playlist.json". maxAgeMillis is 0 or
	 * one day, depending on the caller. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to playlistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.action.LOAD",
				null,
				Audio531207.this,
				Audio531207_PlaylistManager.class);
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				"Audio531207_playlist.json");
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		Audio531207.this.startService(intent);
	}

	/**
	 * Receives a fetch result and moves all dialog work onto the handler's thread. Task and item
	 * are cleared first, so neither a cancel nor a saved state refers to a finished fetch. The
	 * progress dialog 3 is removed and dialog 2 is shown with the new fields.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		Audio531207.this.trackInfoTask = null;
		Audio531207.this.trackInfoItem = null;
		if (Audio531207.this.handler != null) {
			Audio531207.this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio531207.this.removeDialog(3);
					String shoutcast;
					// The empty marker is compared by reference, so only the very object returned
					// by TrackInfo.empty() counts as no info.
					if (info != null && info != TrackInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						String extraStation = info.getStationTitle();
						// With a station title the dialog title becomes the track title, a blank
						// line, and the station title; otherwise it is the track title alone.
						if (extraStation.length() > 0) {
							Audio531207.this.trackInfoTitle = item.title + lineSep 
									+ lineSep + info.getStationTitle();
						}
						else {
							Audio531207.this.trackInfoTitle = item.title;
						}
						// A non-zero status reads as online. Listener counts, peak, maximum and
						// bitrate follow, one per line.
						String offlineStr = Audio531207.this
								.getString(info.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline);
						shoutcast = offlineStr;
						String currentListenersStr = Audio531207.this
								.getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners);
						shoutcast += lineSep + currentListenersStr;
						String peakStr = Audio531207.this
								.getString(R.string.metadata_peak_listeners,
										info.peakListeners);
						shoutcast += lineSep + peakStr;
						String maxStr = Audio531207.this
								.getString(R.string.metadata_max_listeners,
										info.maxListeners);
						shoutcast += lineSep + maxStr;
						String bitrateStr = Audio531207.this
								.getString(R.string.metadata_bitrate,
										info.bitrate);
						shoutcast += lineSep + bitrateStr;
					}
					else {
						Audio531207.this.trackInfoTitle = item.title;
						shoutcast = "";
					}

					Audio531207.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared here, so dialog 2 always hides those
					// three sections for results shown through this path.
					Audio531207.this.trackInfoArtist = "";
					Audio531207.this.trackInfoAlbum = "";
					Audio531207.this.trackInfoYear = "";
					Audio531207.this.trackInfoDescription = item.description;
					Audio531207.this.trackInfoScrollY = 0;
					Audio531207.this.showingTrackInfo = true;
					Audio531207.this.showDialog(2);
					// A station that gave no info is not asked again until another one fails.
					if ((info == null || info == TrackInfo.empty()) && item.trackType.isLiveStream()
							&& Audio531207.this.isNewErrorHtml(item.url)) {
						Audio531207.this.lastErrorHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist, to the service's copy, to the indicator
	 * and to preferences, then shows the optional toast. Turning shuffle on reshuffles the
	 * activity's list at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// update current playlist
		if (Audio531207.this.playlist != null) {
			Audio531207.this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				Audio531207.this.playlist.shuffle();
			}
		}

		// update playlist in memory of service
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					// The service copies the activity's shuffle order when its item count matches
					// or it has no items, so both play the same order. Example: 10 shuffled
					// entries against 10 service items are copied, but against 12 items the
					// service shuffles on its own.
					boolean equalLists = false;
					Playlist activityPlaylist = Audio531207.this.playlist;
					if (activityPlaylist != null && activityPlaylist.shuffleOrder != null) {
						if (servicePlaylist.items == null
								|| servicePlaylist.items.size() == 0
								|| activityPlaylist.shuffleOrder.size()
								== servicePlaylist.items.size()) {
							equalLists = true;
							servicePlaylist.shuffleOrder = new ArrayList<>(activityPlaylist.shuffleOrder);
						}
					}
					if (!equalLists) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// Stored by enum name. getSavedShuffleMode reads it back with valueOf, so a
				// renamed constant would make a stored value throw.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL puts back the plain shuffle icon tinted with the dimmer indicatorColor. SHUFFLE
	 * keeps the current drawable and tints it with iconColor. Any other mode tints with
	 * indicatorColor directly.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorFilter = 0;
			boolean changeIcon = true;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = indicatorColor;
					break;
				case SHUFFLE:
					colorFilter = iconColor;
					changeIcon = true;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					changeIcon = false;
					break;
			}

			if (changeIcon) {
				shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in iconColor, and
	 * ALL_TRACKS the repeat icon. In the first two and ALL_TRACKS, the final tint is applied after
	 * the switch with SRC_IN.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int colorFilter = 0;
			boolean changeIcon = true;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = indicatorColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = iconColor;
					changeIcon = true;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColor(this,
							R.attr.colorPrimary));
					colorFilter = iconColor;
					changeIcon = true;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					changeIcon = false;
					break;
			}

			if (changeIcon) {
				repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The service is told first so the running player follows the new mode. The activity's
	 * playlist, the indicator and the stored preference are then brought in line.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which must tell them apart by the which argument. Back or
	 * an outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String question,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(question)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The requested state is ANDed with isServicePlayingPlaylist, so while the service plays
	 * another list the play button shows. In every case exactly one of play and pause is visible,
	 * where both views exist.
	 */
	private void updatePlayPauseButtons(boolean state) {
		state = state && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (state) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (state) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastErrorHtml. A null URL gives false, which
	 * makes onPrepareDialog show empty info without a fetch.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastErrorHtml);
	}

	/**
	 * Used on Android 6 and later when the app may not change system settings. The positive button
	 * opens the system screen for this package with request code 50, and onActivityResult then
	 * continues with checkPermissionAndSetAs. The pending pair survives only that positive path.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones"));
						Audio531207.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Color.WHITE means there is no swatch, so the icon color comes from the toolbar theme when
	 * one is set. Otherwise the swatch itself is the icon color. indicatorColor starts equal to
	 * iconColor and is derived from the toolbar theme when one exists. Every player control is
	 * then tinted.
	 */
	private void applyToolbarTheme(int vibrantSwatchRgb) {
		if (vibrantSwatchRgb == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this,
						toolbarTheme));
			}
		}
		else {
			iconColor = vibrantSwatchRgb;
		}
		indicatorColor = iconColor;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.obtainTheme(this,
					toolbarTheme),
					iconColor);
		}

		ImageView icon;
		icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(iconColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for the ringtone type only, that the
	 * device has phone service. Each failure shows a long toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.trackType.isLiveStream()) {
						boolean hasPhoneService = true;
						if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							hasPhoneService = false;
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						if (hasPhoneService) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
					else {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream,
										this.getSetAsLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage,
							this.getSetAsLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, then takes the item from the adapter, so the adapter must
	 * already exist. Without a connected service only the index changes. Otherwise the playlist is
	 * handed to the service and a play intent with TRACK_INDEX is started.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
						trackIndex);
				this.startService(intent);
				// Clearing the cached title view makes updatePlaybackUi rewrite the title from the
				// service.
				trackTitleView = null;
				// When not yet bound, the same intent is used to bind, and onServiceConnected
				// redraws the player once it connects.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent,
							audioConnection,
							Context.BIND_AUTO_CREATE);
				}
				else {
					this.updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The view cached here is the same one the blinker shows and hides.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView
					= (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Passes the playlist to the audio service, carrying over the service's current track when the track lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Reference equality short-circuits the check. Otherwise the activity's playlist
				// matches the service's copy only if all ten fields are equal, and a null activity
				// playlist never matches.
				Playlist.ensureLoaded();
				Playlist current = playlist;
				boolean equal = true;
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.type, current.type)
								|| !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.name, current.name)
								|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.source, current.source)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.version, current.version)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							equal = false;
						}
					}
					else {
						equal = false;
					}
				}
				if (!equal) {
					// If the service plays a different list, it keeps that list and nothing is
					// handed over.
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the playing item.
					// Otherwise the playing item is looked up in newPlaylist, first by equals and
					// then by case-insensitive URL. Example: playing URL "A.mp3" matches an entry
					// "a.mp3" at index 2, which becomes the new current index. With no match the
					// index stays -1 and is not applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							// look for the same item first, then for the same url
							if (newPlaylist.items != null) {
								for (int ii = 0, size = newPlaylist.items.size(); ii < size; ++ii) {
									if (currentItem.equals(newPlaylist.items.get(ii))) {
										index = ii;
										break;
									}
								}
							}
							if (index == -1) {
								String currentUrl = currentItem.url;
								if (newPlaylist.items != null && currentUrl != null) {
									for (int ii = 0, size = newPlaylist.items.size(); ii < size; ++ii) {
										if (currentUrl.equalsIgnoreCase(newPlaylist.items.get(ii).url)) {
											index = ii;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// newPlaylist takes the service's player state, so list rows show the live state
				// after the swap.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Negative indexes are ignored. A valid row starts playback of that track.
	 */
	@Override
	public void onTrackSelected(int index) {
		if (index >= 0) {
			playTrack(index);
			Audio531207.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the track index, which onContextItemSelected decodes. The ringtone
	 * entry also needs phone service, and the info entry exists only for a non-null item.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,
						index,
						0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1,
						index,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2,
						index,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3,
						index,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4,
						index,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio531207_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only under the "material" theme.
		return themeChecker.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from the write-settings screen: if the permission was granted and a
			// request is pending, the flow continues at the storage permission step. If it was
			// refused, the request is dropped.
			case 50:
				if (this.canWriteSettings()) {
					if (pendingRequestCode != -1
							&& pendingTrackIndex != -1) {
						this.checkPermissionAndSetAs(
								pendingRequestCode,
								pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					// Play hands the activity's playlist to the service and plays its current
					// index, or index 0 when there is no playlist, with player type 0.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
						Intent intent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						int index = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
								index);
						intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
								0);
						this.startService(intent);

						Audio531207.getEventName();
						this.getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						this.startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						this.startService(intent);
					}
					break;
				case R.id.prev:
					// While the service plays this list, previous and next are sent to it.
					// Otherwise only the playlist's current index moves and the list is redrawn,
					// and no audio starts.
					if (this.isServicePlayingPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
						this.startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (this.isServicePlayingPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						this.startService(intent);
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
					// ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
					if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								this.getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									this.getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index set when the menu was built. -1 falls straight through
		// to the base class.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			boolean handled = false;
			switch (item.getGroupId()) {
				case 1: // setting the ringtone
					if (ringtoneMenuEnabled) {
						// When settings may already be written, only the storage permission
						// remains to check. Otherwise the write-settings dialog comes first, and
						// its result carries on through onActivityResult.
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetAs(1, trackIndex);
						}
						else {
							this.requestWriteSettingsPermission(1, trackIndex);
						}
					}
					handled = true;
					break;
				case 2: // setting the notification sound
					if (notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetAs(2, trackIndex);
						}
						else {
							this.requestWriteSettingsPermission(2, trackIndex);
						}
					}
					handled = true;
					break;
				case 3: // setting the alarm sound
					if (alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetAs(3, trackIndex);
						}
						else {
							this.requestWriteSettingsPermission(3, trackIndex);
						}
					}
					handled = true;
					break;
				case 4: // sharing
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String shareItem = describeTrack(audioItem);
								// describeTrack returns formatted resource text, so this fallback,
								// using the activity title at parentIndex, applies only when that
								// text is empty.
								if (shareItem.length() == 0) {
									shareItem = getString(R.string.listening_to,
											ActivityTitles.get(this,
													parentIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
										shareItem);
							}
							else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
					handled = true;
					break;
				case 6: // metadata
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							this.showDialog(3);
						}
					}
					handled = true;
					break;
				case 11: // download and play track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.trackType.isLiveStream()) {
							// The play and load PendingIntents each take a code from
							// RequestCodes.next(). With FLAG_IMMUTABLE alone (from Android 12 a
							// PendingIntent needs a mutability flag), a matching PendingIntent that
							// already exists under the same code would be reused with its old
							// extras.
							int requestCode = RequestCodes.next();
							Playlist playlistToPlay = playlist;
							String titleToPlay = audioItem.title;
							// The play intent carries everything needed to start this track later:
							// index, player type 0, playlist id, the manager's action prefix, the
							// title when present, and a PendingIntent that loads the playlist
							// file. It is wrapped as sender and given to the download.
							Intent playIntent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
									trackIndex);
							playIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE",
									0);
							if (playlistToPlay != null) {
								playIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
										playlistToPlay.id);
							}
							playIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
									Audio531207_PlaylistManager.getActionPrefix());

							if (titleToPlay != null && !titleToPlay.isEmpty()) {
								playIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
										titleToPlay);
							}
							Intent loadIntent = Audio531207_PlaylistManager
									.createLoadIntent(this, "Audio531207_playlist.json");
							playIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodes.next(),
											loadIntent,
											PendingIntent.FLAG_IMMUTABLE));
							final PendingIntent sender = 
									PendingIntent.getService(this,
											requestCode,
											playIntent,
											PendingIntent.FLAG_IMMUTABLE);

							if (sender != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent with AUTOPLAY true and the sender is started against the
								// cache service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.url,
											false,
											true,
											sender);
								}
								else {
									Intent cacheDownloadIntent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									cacheDownloadIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
											audioItem.url);
									cacheDownloadIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
											true);
									cacheDownloadIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
											sender);
									this.startService(cacheDownloadIntent);
								}
								Audio531207.getEventName();
								this.getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				case 12: // cache track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.trackType.isLiveStream()) {
							// Same as above without autoplay: a missing file is downloaded, either
							// through the bound service or through a DOWNLOAD intent with AUTOPLAY
							// false.
							if (audioCacheService != null) {
								audioCacheService.downloadIfMissing(audioItem.url);
							}
							else {
								Intent cacheDownloadIntent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
										audioItem.url);
								cacheDownloadIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
										false);
								this.startService(cacheDownloadIntent);
							}
						}
					}
					handled = true;
					break;
				case 13: // cancel caching track
					if (playlist != null) {
						// Cancelling needs the bound cache service. Only a track that is QUEUED or
						// DOWNLOADING in the current cache gets a CANCEL intent, which carries the
						// URL, the current time and the cache file name.
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								AudioCacheService acs = audioCacheService;
								String trackUrl = audioItem.url;
								if (acs.currentCache != null && trackUrl != null
										&& trackUrl.length() > 0) {
									CacheItem.State itemState = acs.currentCache.getState(trackUrl);
									if (itemState == CacheItem.State.QUEUED
											|| itemState == CacheItem.State.DOWNLOADING) {
										Intent cancelIntent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
												null,
												acs.getApplicationContext(),
												FileDownloader.class);
										cancelIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
												trackUrl);
										cancelIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
												System.currentTimeMillis());
										cancelIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
												acs.currentFileName);
										acs.startService(cancelIntent);
									}
								}
							}
						}
					}
					handled = true;
					break;
				case 18: // reset download progress
					if (audioService != null && playlist != null) {
						// The track counts as current only when the service plays this same list
						// and the index is the list's current one. A current track is also rewound
						// to 0. The cache size is reset to 0 when the cache service is bound, and
						// the list is redrawn unless nothing was changed.
						boolean currentTrack = playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);
						boolean updated = true;
						if (currentTrack) {
							// if it's the current track, rewind it
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
							}
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
							}
							else {
								updated = false;
							}
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 16: // pause current track
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the track the service is currently playing
						// from this list; other rows do nothing.
						boolean currentTrack = playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);
						if (currentTrack) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							this.startService(intent);
						}
					}
					handled = true;
					break;
				case 17: // stop current track
					if (audioService != null && playlist != null) {
						boolean currentTrack = playlist.isSameList(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex);
						if (currentTrack) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							this.startService(intent);
						}
					}
					handled = true;
					break;
				case 19: // delete downloaded track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// A bound cache service deletes the item directly; otherwise a DELETE
							// intent with the URL is started.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							}
							else {
								Intent cacheDeleteIntent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								cacheDeleteIntent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
										audioItem.url);
								this.startService(cacheDeleteIntent);
							}
						}
					}
					handled = true;
					break;
				case 14: // play track
				case 15: // play track
					this.playTrack(trackIndex);
					Audio531207.getEventName();
					this.getActivityTitleForAnalytics();
					handled = true;
					break;
			}

			if (handled) {
				return true;
			}
			else {
				return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class runs first, so the layout exists before the controls stub is inflated and
		// the buttons are looked up.
		super.onCreate(savedInstanceState);

		localBroadcastManager
				= LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio531207_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own XML rather than taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView
				= (RecyclerView)findViewById(R.id.recycler);
		// Each row of the track list goes through this RecyclerView, and the LinearLayoutManager
		// kept here is what the scroll save and restore methods use.
		recyclerView.setHasFixedSize(true);
		layoutManager =
				new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (parentIndex == -1) {
			// Each entry is prefixed with the package name and a dot and then compared with this
			// class's full name. Example: package "p" and entry "Audio531207" give
			// "p.Audio531207". With no match the index stays -1.
			String[] parentNames = this.getResources().getStringArray(R.array.activity_000_classes);
			String currentClassName = this.getClass().getName();
			String packagePrefix = this.getPackageName() + ".";

			int parentIndex = -1;
			for (int ii = 0, length = parentNames.length; ii < length; ++ii) {
				String parentName = parentNames[ii];
				String fullParentName = packagePrefix + parentName;
				if (currentClassName.equals(fullParentName)) {
					parentIndex = ii;
					break;
				}
			}
			this.parentIndex = parentIndex;
		}

		boolean gotInfo = false;
		boolean gotInfoItem = false;
		// Restores the track-info dialog state, the status text and the refresh flags written by
		// onSaveInstanceState. A saved status text is shown at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			gotInfoItem = false;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gotInfoItem = true;
			}
			gotInfo = gotInfoItem;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Despite its name this is true on a fresh creation, when there is no saved state.
		// Playback then starts by itself only if the launch did not come from a notification.
		boolean restoring = savedInstanceState == null;
		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		startPlayback = restoring && !fromNotification;

		// When the playlist manager is idle, an expandable playlist is loaded through the manager:
		// with max age 0 when track info was being shown or fetched, or one day otherwise. A
		// non-expandable playlist is built directly from the four string arrays with the saved
		// modes.
		if (!Audio531207_PlaylistManager.isLoadingOrExpanding(this)) {
			// refresh expandable status from preferences
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0;
				if (showingTrackInfo || gotInfo) {
					maxAgeMillis = 0;
				}
				else {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.Expander expander =
						new Playlist.Expander(this);
				expander.id = "Audio531207/playlist_0";
				expander.state = Playlist.Expander.ExpanderState.FROM_RESOURCES;

				Resources resources = getResources();
				expander.setTracks(resources.getStringArray(R.array.Audio531207_track_files),
						resources.getStringArray(R.array.Audio531207_track_titles),
						resources.getStringArray(R.array.Audio531207_track_descriptions),
						resources.getStringArray(R.array.Audio531207_track_types));
				expander.type = Playlist.Type.AUTOMATIC;
				expander.shuffleMode = this.resolveShuffleMode();
				expander.repeatMode = this.resolveRepeatMode();
				expander.activityClassName = this.getClass().getName();
				this.playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy, its own broadcast will deliver the playlist. Only the
			// refresh flags are updated here, and the spinner starts if it is expanding.
			if (savedInstanceState == null) {
				// refresh expandable status from preferences
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio531207_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)
				findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// White stands for no swatch, so the first colors come from the toolbar theme.
		this.applyToolbarTheme(Color.WHITE);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog for the fetch.
	 * Cancelling dialog 3 cancels the task and removes the dialog, so the next showDialog(3)
	 * builds a new one and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: // show track info
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Audio531207.this.showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio531207.this.showingTrackInfo = false;
							}
						}).
						create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio531207.this.trackInfoTask != null) {
							Audio531207.this.trackInfoTask.cancel(true);
							Audio531207.this.trackInfoTask = null;
							Audio531207.this.trackInfoItem = null;
							Audio531207.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);

		// The share item is either pinned as an always-visible action with its icon or removed.
		// The refresh item stays only when needRefreshAction is set, and a spinner request made
		// earlier is started once the item exists.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)
				findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Any running info fetch is cancelled and the service reference dropped. Unbinding has
		// already happened in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					this.startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				saveListScroll();
				this.expandPlaylist();
				Audio531207.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String shareItem = "";
				// While the service is active, the share text is its now-playing text, unless that
				// is the no-track placeholder, followed by the current item's shareable URL.
				// Otherwise the playlist's last current track is described. Empty text falls back
				// to the activity title.
				if (audioService != null && audioService.isActive()) {
					// if the service has a track, share it
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareItem = getString(R.string.listening_to,
								trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null
							&& audioItem.hasShareableUrl()) {
						if (shareItem.length() > 0) {
							shareItem += " ";
						}
						shareItem += audioItem.url;
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					// use the last track played, if any
					shareItem = describeTrack(playlist.getCurrentItem());
				}
				if (shareItem.length() == 0) {
					shareItem = getString(R.string.listening_to,
							ActivityTitles.get(this,
									parentIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareItem);
				Audio531207.this.startActivity(intent);
				handled = true;
				break;
		}

		if (handled) {
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is written on every pause, so restoreListScroll finds it after the
		// activity comes back or is recreated.
		saveListScroll();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: // show track info
				// Runs each time dialog 2 is shown. Each section shows its heading, divider and
				// text when the value is non-empty and hides all three otherwise. The description
				// scroll is applied in a posted runnable so it happens after layout.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								this.getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)
							trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)
							trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)
							trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
							trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												Audio531207.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: // track dialog
				final AudioItem itemToShow = trackInfoItem;
				if (itemToShow != null) {
					// Live streams use ShoutcastInfoTask, unless the URL is the one that last
					// returned nothing; in that case empty info is shown at once. Assets use
					// AssetTrackInfoTask on a file descriptor, and other URLs use
					// UrlTrackInfoTask. Every task reports back through showTrackInfo.
					if (itemToShow.trackType.isLiveStream()) {
						if (isNewErrorHtml(itemToShow.url)) {
							trackInfoItem = itemToShow;
							OnTrackInfoListener listener = new OnTrackInfoListener() {
								@Override
								public void OnTrackInfo(TrackInfo info) {
									showTrackInfo(itemToShow, info);
								}
							};
							ShoutcastInfoTask myTask = new ShoutcastInfoTask(listener);
							trackInfoTask = myTask;
							myTask.execute(itemToShow.url);
						}
						else {
							this.showTrackInfo(itemToShow, TrackInfo.empty());
						}
					}
					else {
						trackInfoItem = itemToShow;
						OnTrackInfoListener listener = new OnTrackInfoListener() {
							@Override
							public void OnTrackInfo(TrackInfo info) {
								showTrackInfo(itemToShow, info);
							}
						};

						if (itemToShow.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							try {
								String fileToLoad = itemToShow.url;
								// Asset paths are relative to the playlist folder. Example: folder
								// "sounds" and URL "a.mp3" open "sounds/a.mp3".
								if (playlist.folder != null
										&& !"".equals(playlist.folder)) {
									fileToLoad = playlist.folder
											+ "/" + fileToLoad;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileToLoad);
								task.execute(afd);
							} catch (IOException e) {
								// When the asset cannot be opened, task and item are cleared and
								// the failure is shown as a toast on the handler's thread.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											String message = getString(R.string.error_unable_to_open_file,
													itemToShow.url);
											Toast.makeText(Audio531207.this,
													message,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							UrlTrackInfoTask myTask = new UrlTrackInfoTask(listener);
							trackInfoTask = myTask;
							myTask.execute(itemToShow.url);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Audio531207.this,
										R.string.track_info_item_is_null,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		{
			// Checks the submenu entry that matches the resolved mode: shuffle on unless the mode
			// is SEQUENTIAL, and repeat off, single or all.
			MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
			if (modeItem != null) {
				SubMenu subMenu = modeItem.getSubMenu();
				if (subMenu != null) {
					int checkedId = R.id.shuffle_mode_on;
					Playlist.ShuffleMode shuffleMode = this.resolveShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						checkedId = R.id.shuffle_mode_off;
					}

					MenuItem item = subMenu.findItem(checkedId);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}

		{
			MenuItem modeItem = menu.findItem(R.id.repeat_mode);
			if (modeItem != null) {
				SubMenu subMenu = modeItem.getSubMenu();
				if (subMenu != null) {
					int checkedId = R.id.repeat_mode_off;
					Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
					switch(repeatMode) {
						case ONE_TRACK:
							checkedId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							checkedId = R.id.repeat_mode_all;
							break;
						default:
							break;
					}

					MenuItem item = subMenu.findItem(checkedId);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Request codes 1 to 3 are the ones sent by checkPermissionAndSetAs. A denial does nothing,
		// and the pending pair is cleared either way.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
		// expansion, and a SAVED status reloads the file if it is less than a day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status =
					Audio531207_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The fetch item is stored only when one is pending, so after recreation it is null unless
		// a fetch was running.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last known offset is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// refresh player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while the first is still pending. The START intent
		// carries player type 0.
		if (!serviceBound && !bindRequested) {
			// bind to the service if not already bound
			bindRequested = true;
			Intent intent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
			bindService(intent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
							null,
							this,
							AudioCacheService.class),
					cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts from inside this
		// app reach them. The null checks register each one once per start, and onStop unregisters
		// them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver,
					intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver,
					intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver,
					intentFilter);
		}

		// Redraws at once from whatever service reference is already held; the connection callback
		// redraws again when it arrives.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable
				&& !Audio531207_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before unbinding, so its loop stops at the next item instead
		// of working on a service the activity has let go.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// detach from the audio service if connected
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached title view makes the next updatePlaybackUi rewrite the title from
		// the service.
		trackTitleView = null;
		seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchRgb, int mutedSwatchRgb) {
		// A vibrant swatch other than white colors the controls bar. The muted swatch then sets
		// the icon and indicator colors.
		if (vibrantSwatchRgb != Color.WHITE) {
			toolbarColor = vibrantSwatchRgb;
			LinearLayout controlsContainer = (LinearLayout)
					findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(
						toolbarColor);
			}
		}
		this.applyToolbarTheme(mutedSwatchRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * The first call creates the adapter with this activity as context and as click and menu
	 * listener; later calls only swap its playlist. The saved scroll position is restored each
	 * time.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new TrackListAdapter(this,
					this,
					this,
					playlist);
			recyclerView.setAdapter(adapter);
		}
		else {
			((TrackListAdapter)adapter).setPlaylist(playlist);
		}
		this.restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist service = audioService.getPlaylist();
				boolean servicePlayingPlaylist =
						playlist.isSameList(service);
				// A pending autoplay starts only when the service is stopped, or paused on another
				// list, so playback already running or paused on this list is left alone.
				// autoPlayTrack is cleared whether or not it played.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !servicePlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startPlayback) {
				Playlist service = audioService.getPlaylist();
				boolean servicePlayingPlaylist =
						playlist.isSameList(service);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !servicePlayingPlaylist)) {
					playTrack(0);
				}
			}
			// startPlayback is cleared only when both playlist and service exist, so a run without
			// the service leaves it for onServiceConnected.
			startPlayback = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this fixed-name preferences file, not in the activity's own
	 * preferences.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(
				"com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode resolveRepeatMode() {
		// The saved value defaults to OFF, so it is non-null whenever the preferences exist. The
		// playlist and service fallbacks apply only when getSharedPreferences returned null.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for a stored name that matches no constant.
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private void restoreListScroll() {
		// Reads "listIndex" from this activity's own preferences, 0 by default, and scrolls to
		// that row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstReadIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstReadIndex);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// Stores the first fully visible row, using 0 when none is fully visible. The player
			// state name and the current track index are written alongside it.
			int firstReadIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstReadIndex == RecyclerView.NO_POSITION) {
				firstReadIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstReadIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isServicePlayingPlaylist() {
		// True only when the service holds the same list as this activity. Many UI paths check
		// this so they follow the service only for this list.
		return audioService != null
				&& playlist != null
				&& playlist.isSameList(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6 (API 23) there is no separate permission to write system settings.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	private boolean hasPhoneService() {
		// A device without a TelephonyManager is treated as having phone service. A phone type of
		// PHONE_TYPE_NONE, meaning no phone radio, gives false.
		boolean hasPhoneService = false;
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = true;
			}
		}
		else {
			hasPhoneService = true;
		}

		return hasPhoneService;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise the request is stored
	 * in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		boolean needProgressWhenReady = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			needProgressWhenReady = true;
		}
		startProgressWhenReady = needProgressWhenReady;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call, and nothing is drawn without it. While
		// the service plays this list the bar is enabled, and when active it shows the duration,
		// the position (0 when the service reports -1) and both times.
		seekBar =
				(SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime = "0:00";
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						// While playing, progressUpdater is posted to run in one second, and it
						// keeps posting itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service plays this list.
						// The time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// When the service does not play this list, the player is reset: disabled bar,
				// zero times, no-track title, no blinking, and the list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				this.updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.action.SAVE",
				null,
				Audio531207.this,
				Audio531207_PlaylistManager.class);
		// The playlist is handed over through a static setter before the SAVE intent starts, so
		// the manager has it when the intent arrives.
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				"Audio531207_playlist.json");
		Audio531207_PlaylistManager.setCurrentPlaylist(playlist);
		Audio531207.this.startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio531207_PlaylistManager.class);
		// The Expander carries only id, type, saved modes and class name. The tracks come from the
		// four array resource ids sent with the intent, and SAVE_AFTER_EXPANDING makes the manager
		// also save the result. The answer is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING,
		// both of which stop the spinner started here.
		Playlist.Expander expander =
				new Playlist.Expander(this);
		expander.id = "Audio531207/playlist_0";
		expander.type = Playlist.Type.AUTOMATIC;
		expander.shuffleMode = this.resolveShuffleMode();
		expander.repeatMode = this.resolveRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Playlist newPlaylist = expander.build();

		Audio531207_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio531207_track_files);
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio531207_track_titles);
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio531207_track_descriptions);
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio531207_track_types);
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
				"Audio531207_playlist.json");
		intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		Audio531207.this.startService(intent);
		this.startRefreshSpinner();
	}

	// stops the current-time blinking and leaves the time visible
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// starts the current-time blinking unless it is already running
	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.running) {
				// The first toggle happens one interval after the start, not at once.
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position straight from the service every second and stops posting itself
			// once the service is no longer playing.
			if (audioService != null) {
				if (seekBar != null) {
					String currentTime = "0:00";
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(currentPosition);
					}
					setCurrentTimeText(currentTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// All service broadcasts are dropped while the service plays another list, so this
			// screen never shows another list's state.
			if (!isServicePlayingPlaylist()) {
				// ignore if this playlist is not active
				return;
			}

			if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
				intent.getIntExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the state extra is missing or names
				// no constant.
				AudioService.State state = AudioService.State.valueOf(stateValue);
				switch (state) {
					// Stopped resets the bar and time and hides blinking. The title is blanked
					// unless it already shows the no-track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar =
									(SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the new title and the pause button at once, before any
					// position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
				}

				// The list is redrawn after every state change so each row reflects the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String time = TimeFormatter.format(pos);
					setCurrentTimeText(time);
				}
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. A real text that arrives while
				// the service is stopped, with a real title already shown, blanks the title
				// instead.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null
							&& audioService.getState()
							== AudioService.State.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
				// Errors take the title's place and become statusText, which updatePlaybackUi then
				// leaves alone.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced: true when the service
				// has no list or plays this same list.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist
						= Audio531207_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded playlist takes the modes from preferences, so the stored file
					// cannot override the user's choice. It is then synced with the service,
					// shown, and saved back.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that could not be loaded is rebuilt from resources by expansion.
				expandPlaylist();
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist
						= Audio531207_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Same adoption as for a loaded playlist but without saving, since the
					// expansion was asked to save its result. The spinner stops whether or not a
					// playlist came back.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status
						= intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
					// effect, which is to stop the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * doInBackground runs on a worker thread and reads the owner's playlist and services. It
	 * returns a Boolean telling whether any cache state changed, and onPostExecute, on the main
	 * thread, redraws the list when it did and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio531207 owner;

		@Override
		protected Object doInBackground(Object[] unused) {
			boolean changed = false;
			// Without a list or a cache service there is nothing to reconcile.
			if (owner.playlist == null
					|| owner.audioCacheService == null) {
			}
			else {
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, since only file existence is checked.
				boolean hasExternalStorage =
						Environment.MEDIA_MOUNTED.equals(state)
							|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				// Queued tracks are downloaded only when NetworkChecker allows automatic
				// downloads.
				boolean autoDownload = NetworkChecker.canAutoDownload();
				if (owner.audioService != null) {
					boolean itemsValid =
							owner.playlist.isSameList(owner.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (itemsValid) {
						currentItem = owner.audioService.getCurrentItem();
					}
					else {
						// When the service plays another list, an empty item stands in as current,
						// so no row is treated as the playing track.
						currentItem = AudioItem.empty();
					}

					int itemCount = owner.playlist.size();
					changed = false;
					for (int ii = 0; ii < itemCount; ++ii) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(ii);
						if (item == null) {
							continue;
						}

						String itemUrl = item.url;
						boolean isCurrentItem = false;
						if (currentItem != null
								&& item.url != null
								&& currentItem.url != null) {
							// Both URLs are canonicalized and compared ignoring case, so two
							// spellings of one URL count as the same track.
							String itemCanonical = AudioItem.canonicalize(item.url);
							String currentItemCanonical =
									AudioItem.canonicalize(currentItem.url);
							isCurrentItem =
									itemCanonical.equalsIgnoreCase(
											currentItemCanonical);
						}
						boolean changedState = false;
						if (owner.audioCacheService.hasItem(itemUrl)) {
							CacheItem cacheItem =
									owner.audioCacheService.getItem(itemUrl);
							// A stored item whose file is gone is marked not stored. A DOWNLOADED
							// item not yet stored becomes stored if its file exists, and NONE if
							// it does not.
							if (cacheItem.stored) {
								boolean exists =
										hasExternalStorage
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getCachePath(
												cacheItem.fileName)).exists();

								if (!exists) {
									owner.audioCacheService.setStored(itemUrl,
											false);
									changed = true;
									changedState = true;
								}
							}
							else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								boolean exists =
										hasExternalStorage
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getCachePath(
												cacheItem.fileName)).exists();

								if (exists) {
									owner.audioCacheService.setStored(itemUrl,
											true);
								}
								else {
									owner.audioCacheService.setState(itemUrl,
											CacheItem.State.NONE);
								}
								changed = true;
								changedState = true;
							}

							// State is read from the CacheItem fetched above. Queued items may
							// start a download, and items shown as PLAYING or STREAMING that are
							// not the service's current track go to STOPPED.
							CacheItem.State itemState = cacheItem.state;
							if (autoDownload
									&& itemState == CacheItem.State.QUEUED) {
								if (item.isDownloadable()
										&& !item.trackType.isLiveStream()) {
									owner.audioCacheService.downloadIfMissing(item.url);
								}
							}
							else if ((itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING)
									&& (!itemsValid || !isCurrentItem)) {
								owner.audioCacheService.setState(itemUrl,
										CacheItem.State.STOPPED);
								changed = true;
								changedState = true;
							}
						}

						// The current track's state is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves it as it
						// is.
						if (itemsValid) {
							if (isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setState(itemUrl,
												CacheItem.State.STREAMING);
									}
									else {
										owner.audioCacheService.setState(itemUrl,
												CacheItem.State.PLAYING);
									}
									changedState = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setState(itemUrl,
											CacheItem.State.PAUSED);
									changedState = true;
								}
							}
						}
						if (changedState) {
							changed = true;
						}
					}
				}
				else {
					// Without the audio service only file existence is reconciled. Playing states
					// and queued downloads are left untouched.
					int itemCount = owner.playlist.size();
					changed = false;
					for (int ii = 0; ii < itemCount; ++ii) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(ii);
						if (item == null) {
							continue;
						}

						String itemUrl = item.url;
						boolean changedState = false;
						if (owner.audioCacheService.hasItem(itemUrl)) {
							CacheItem cacheItem =
									owner.audioCacheService.getItem(itemUrl);
							if (cacheItem.stored) {
								boolean exists =
										hasExternalStorage
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getCachePath(
												cacheItem.fileName)).exists();

								if (!exists) {
									owner.audioCacheService.setStored(itemUrl,
											false);
									changedState = true;
								}
							}
							else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								boolean exists =
										hasExternalStorage
										&& owner.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getCachePath(
												cacheItem.fileName)).exists();

								if (exists) {
									owner.audioCacheService.setStored(itemUrl,
											true);
								}
								else {
									owner.audioCacheService.setState(itemUrl,
											CacheItem.State.NONE);
								}
								changedState = true;
							}
							else {
								continue;
							}
						}
						if (changedState) {
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast and unboxing hold.
			Boolean boolResult = (Boolean)result;
			if (isCancelled() || !boolResult.booleanValue()) {
			}
			else {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state and later
		// comparisons see the newest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
}
