/*
 * Drives AudioService the way a user would, through the Audio531207 screen, and checks the
 * service's state and the screen's text after each step. The screen is driven through row taps,
 * buttons, options menu items, context menu items and the seek bar. Every helper calls host.run()
 * after acting, so each assert sees the effects of the action before it. The first test covers the
 * playback controls, the notification and playing by intent without a list. The second covers
 * which track follows under each repeat and shuffle mode, and the third covers how a failing track
 * is shown.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * AudioService as the screen drives it: every track of the list is registered with the
 * MediaPlayer shadow for the given length, and the screen starts the first track when it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.";
	private Host host;
	private ActivityController<Audio531207> screen;
	private AudioService service;

	private void open(int duration) throws Exception {
		// A positive duration registers every data source for that length. With 0 the provider
		// returns null, so nothing is registered for any track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> duration > 0 ? new ShadowMediaPlayer.MediaInfo(duration, 0) : null);
		host = new Host();
		screen = Robolectric.buildActivity(Audio531207.class).setup();
		host.run();
		service = host.service(AudioService.class);
	}

	private void tapRow(int index) throws Exception {
		((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(index).performClick();
		host.run();
	}

	private void click(int id) throws Exception {
		screen.get().findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen.get()).clickMenuItem(id);
		host.run();
	}

	/**
	 * The menu item's id carries the track index and its group id picks the action, as
	 * onContextItemSelected reads them.
	 */
	private void contextItem(int group, int track) throws Exception {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.get().onContextItemSelected(item);
		host.run();
	}

	private String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.get().findViewById(id).getVisibility();
	}

	/**
	 * Moves the main looper's clock forward, so delayed callbacks such as progress updates and
	 * track completion run as if that time had passed.
	 */
	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsAndFollowsTheControls() throws Exception {
		open(10000);
		tapRow(1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Drill 2", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		idle(2100);
		// 2100 ms of playback is 2 whole seconds once the milliseconds are dropped, hence "0:02".
		assertEquals("0:02", text(R.id.time_current));
		// The foreground notification's content intent reopens the screen with the
		// fromNotification extra set.
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio531207.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		idle(600);
		// After 600 ms in the paused state the current time is not shown, though it keeps its
		// space.
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		// Resuming continues from where the pause left off, at least the 2000 ms played before.
		assertTrue(service.getCurrentPosition() >= 2000);
		click(R.id.next);
		assertEquals("Drill 3", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Drill 2", text(R.id.track_title));
		SeekBar seekBar = screen.get().findViewById(R.id.seekbar);
		// A change marked fromUser makes the screen seek the service to 5000 ms, which shows as
		// "0:05".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.run();
		assertEquals(5000, service.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("0:00", text(R.id.time_current));
		// Stopping resets the time to "0:00" and takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		// Context groups 14 and 15 each start the given track (0 gives "Drill 1", 2 gives "Drill
		// 3"), 16 pauses and 17 stops.
		contextItem(14, 0);
		assertEquals("Drill 1", service.getNowPlayingText());
		contextItem(16, 0);
		assertEquals(AudioService.State.Paused, service.getState());
		contextItem(15, 2);
		assertEquals("Drill 3", service.getNowPlayingText());
		contextItem(17, 2);
		assertEquals(AudioService.State.Stopped, service.getState());

		// "Download and play" names the list: a service without it has the manager load it first.
		service.setPlaylist(null);
		// The PLAY intent names track 2, a playlist id and a PendingIntent that loads the list's
		// file. Playing "Drill 3" shows the list was loaded before the track was picked.
		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
		play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
		play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio531207/playlist_0");
		play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
				Audio531207_PlaylistManager.createLoadIntent(host.app, "Audio531207_playlist.json"),
				PendingIntent.FLAG_IMMUTABLE));
		host.app.startService(play);
		host.run();
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Drill 3", text(R.id.track_title));

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		screen.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio531207.class).setup();
		host.run();
		// The shuffle mode outlives the screen: on a new screen the first tap turns it off, so the
		// service still had it on.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void movesOnByTheRepeatAndShuffleModes() throws Exception {
		// Each track lasts 300 ms, so every idle(400) below runs past the end of the current
		// track.
		open(300);
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		// Three taps step the repeat mode from ONE_TRACK to ALL_TRACKS to OFF, which leaves it
		// where it began.
		for (int ii = 0; ii < 3; ++ii) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[ii], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[ii], service.getRepeatMode());
		}

		menu(R.id.repeat_mode_all);
		tapRow(2);
		idle(400);
		// Under ALL_TRACKS the last track (index 2) is followed by the first, "Drill 1".
		assertEquals("Drill 1", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, service.getState());
		menu(R.id.repeat_mode_single);
		idle(400);
		assertEquals("Drill 1", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, service.getState());
		menu(R.id.repeat_mode_off);
		tapRow(2);
		idle(400);
		// With repeat off the last track ends and nothing follows, so the service stops.
		assertEquals(AudioService.State.Stopped, service.getState());

		menu(R.id.shuffle_mode_on);
		// The shuffle order is set by hand to 0, 2, 1, so track 0 is followed by index 2, "Drill
		// 3".
		service.getPlaylist().shuffleOrder = Arrays.asList(0, 2, 1);
		tapRow(0);
		idle(400);
		assertEquals("Drill 3", service.getNowPlayingText());
	}

	@Test
	public void showsWhyATrackCannotBePlayed() throws Exception {
		// Nothing registered: the first track fails in setDataSource.
		open(0);
		assertEquals("Unable to play Drill 1", text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, service.getState());

		// A track that fails while it prepares.
		ShadowMediaPlayer.MediaInfo slow = new ShadowMediaPlayer.MediaInfo(300, 1000);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> slow);
		MediaPlayer[] created = new MediaPlayer[1];
		// The create listener keeps the MediaPlayer that the service makes, so the test can raise
		// an error on it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
		tapRow(1);
		assertEquals(AudioService.State.Preparing, service.getState());
		shadowOf(created[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.run();
		assertEquals("Unable to play Drill 2", text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(1, service.errorCount);
	}
}
