package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with one MediaPlayer: started with the action intents, bound
 * through ServiceBinder by the screen, which reads the state and the position from it and follows
 * its broadcasts. A notification keeps the service in the foreground while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_START = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.START";
	private static final String ACTION_PLAY = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
	private static final String BROADCAST_STATE_CHANGED = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR";
	private static final String EXTRA_TRACK_INDEX = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the manager's calls from its worker thread.
	 */
	private static volatile AudioService instance;

	/**
	 * Playback errors since a caller last reset it to 0.
	 */
	public int errorCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private int playerType;
	private boolean autoStart;
	/**
	 * Set while a PLAY intent waits for the manager to load the list it names.
	 */
	private String waitingPlaylistId;
	private int waitingTrackIndex;
	private String waitingTitle;

	/**
	 * The manager passes the list it has just expanded. The service keeps nothing from it:
	 * the expanded list reaches the service through the screen, and a waiting PLAY takes its list
	 * from onPlaylistLoaded.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
	}

	/**
	 * A running service that waits for this list takes it on the main thread and plays the
	 * waiting track, unless a caller turned auto start off meanwhile.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id.equals(service.waitingPlaylistId)) {
						service.waitingPlaylistId = null;
						if (service.autoStart) {
							service.setPlaylist(playlist);
							service.play(service.waitingTrackIndex);
						}
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_START.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		else if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(intent, playlistId, index);
			}
			else {
				waitingPlaylistId = null;
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				prepare(playlist.getCurrentItem());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
				prepare(playlist.getCurrentItem());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Remembers the track and asks the manager, through the intent's PLAYLIST_LOAD_INTENT, for
	 * the list; onPlaylistLoaded starts it.
	 */
	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		waitingPlaylistId = playlistId;
		waitingTrackIndex = index;
		waitingTitle = intent.getStringExtra(EXTRA_TITLE);
		autoStart = true;
		sendNowPlayingText();
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			waitingPlaylistId = null;
		}
	}

	/**
	 * Resumes the track when it is the paused one; otherwise plays the track at index (the first
	 * one for an index outside the list) from its start.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (state == State.Paused && AudioItem.same(item, currentItem)) {
			player.start();
			setState(State.Playing);
		}
		else {
			prepare(item);
		}
	}

	/**
	 * Loads the item into a new player: an asset from the playlist's folder, anything else
	 * streamed from its url. The player starts in onPrepared.
	 */
	private void prepare(AudioItem item) {
		releasePlayer();
		currentItem = item;
		broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		sendNowPlayingText();
		setState(State.Preparing);
		player = new MediaPlayer();
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist != null ? playlist.folder : null));
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally {
					fd.close();
				}
			}
			else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.Playing);
	}

	/**
	 * Moves on as the repeat and shuffle modes say, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			prepare(playlist.getCurrentItem());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/**
	 * Stops and reports the track that could not be played. ERROR goes out after STATE_CHANGED,
	 * so the message stays in the screen's title.
	 */
	private void fail() {
		errorCount++;
		String title = currentItem.title != null ? currentItem.title : currentItem.url;
		stop();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == State.Stopped) {
			stopForeground(true);
		}
		else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tapping the notification reopens the playlist's screen, Audio531207 when the list names
	 * none, marked as coming from the notification.
	 */
	private Notification buildNotification() {
		Intent intent = new Intent();
		String activityClassName = playlist != null ? playlist.activityClassName : null;
		intent.setClassName(this, activityClassName != null ? activityClassName : Audio531207.class.getName());
		intent.putExtra("fromNotification", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setSmallIcon(state == State.Paused ?
						android.R.drawable.ic_media_pause :
						android.R.drawable.ic_media_play)
				.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	private void sendNowPlayingText() {
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public State getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Whether a PLAY intent that waits for its list starts playing once the list is loaded.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Seeks a loaded track and reports the position with POSITION_CHANGED.
	 */
	public void seekTo(int position) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public boolean isActive() {
		return state != State.Stopped;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/**
	 * The current track's title, the title of the track that waits for its list, or "".
	 */
	public String getNowPlayingText() {
		String text = waitingPlaylistId != null ? waitingTitle
				: currentItem != null ? currentItem.title : null;
		return text != null ? text : "";
	}

	/**
	 * -1 unless a track is loaded (playing or paused); the same for getCurrentPosition.
	 */
	public int getDuration() {
		return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
