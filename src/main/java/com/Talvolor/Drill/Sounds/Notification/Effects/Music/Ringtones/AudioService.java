package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be filled by the playback work.
public class AudioService extends Service {
	public enum State {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	public int errorCount;

	static void setCurrentPlaylist(Playlist playlist) {
	}

	static void onPlaylistLoaded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	public State getState() { return State.Stopped; }
	public Playlist getPlaylist() { return null; }
	public void setPlaylist(Playlist playlist) { }
	public void setAutoStart(boolean autoStart) { }
	public String getPlayAction() { return "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY"; }
	public String getPauseAction() { return "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE"; }
	public String getStopAction() { return "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP"; }
	public String getPreviousAction() { return "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREVIOUS"; }
	public String getNextAction() { return "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT"; }
	public AudioItem getCurrentItem() { return null; }
	public void seekTo(int position) { }
	public boolean isActive() { return false; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public String getNowPlayingText() { return ""; }
	public int getDuration() { return -1; }
	public int getCurrentPosition() { return -1; }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
