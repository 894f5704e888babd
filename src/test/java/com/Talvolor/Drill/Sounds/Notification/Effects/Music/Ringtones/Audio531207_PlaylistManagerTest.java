/*
 * Tests Audio531207_PlaylistManager by the broadcasts it sends, which setUp collects through
 * host.hear as "NAME" or "NAME STATUS". The first test follows one playlist file through the
 * screen. With no file it is expanded and saved, stopping saves it again, a reopen loads it, the
 * refresh menu item expands it anew, and a timestamp two days old makes it stale. The second test
 * calls the service's handlers directly to check the error and cancel results and the status it
 * stores.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio531207_PlaylistManagerTest {
	/**
	 * Actions and broadcasts use this prefix, which has "Audio531207." before "PlaylistManager.",
	 * while the extras use EXTRA, which has not.
	 */
	private static final String PREFIX = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.Audio531207.PlaylistManager.";
	private static final String EXTRA = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
	private Host host;
	/** Each broadcast of the manager as "NAME" or "NAME STATUS". */
	private List<String> broadcasts;

	@Before
	public void setUp() {
		host = new Host();
		broadcasts = host.hear(PREFIX + "broadcast.", EXTRA + "STATUS",
				"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	private ActivityController<Audio531207> open() throws Exception {
		// Cleared first, so the list holds only what this launch broadcasts. The item count check
		// makes sure every caller starts with the three-track list loaded.
		broadcasts.clear();
		ActivityController<Audio531207> controller = Robolectric.buildActivity(Audio531207.class).setup();
		host.run();
		assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		return controller;
	}

	@Test
	public void expandsThenLoadsSavesAndRefreshes() throws Exception {
		ActivityController<Audio531207> first = open();
		// A first launch finds no file (NOT_FOUND), then expands and saves the list, and that
		// creates the file checked below.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		File file = host.app.getFileStreamPath("Audio531207_playlist.json");
		assertTrue(file.exists());

		broadcasts.clear();
		first.pause().stop();
		host.run();
		// Pausing and stopping the screen saves the playlist once more.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);
		first.destroy();

		ActivityController<Audio531207> second = open();
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));

		MenuItem refresh = ((Toolbar) second.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		second.get().onOptionsItemSelected(refresh);
		// While the refresh works, the item's action view stays expanded; it collapses once the
		// expand and save broadcasts have come.
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		broadcasts.clear();
		host.run();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
		second.pause().stop().destroy();
		host.run();

		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// 2 * 86400000 ms is two days, so the saved playlist is older than the manager accepts and
		// the next open reports STALE and expands again.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		open();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
	}

	private Intent intent(String action, String filename) {
		Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio531207_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/**
	 * onHandleIntent runs on the test thread. Idling the main looper then delivers what the
	 * manager posted there, before the asserts read broadcasts.
	 */
	private void handle(Audio531207_PlaylistManager manager, Intent intent) {
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reportsErrorsAndCancel() {
		// An empty file name gives ERROR_LOADING, which readStatus also returns afterwards.
		handle(Robolectric.buildIntentService(Audio531207_PlaylistManager.class).create().get(), intent("LOAD", ""));
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), broadcasts);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio531207_PlaylistManager.readStatus(host.app));

		broadcasts.clear();
		// With no current playlist, an EXPAND has nothing to work on and reports ERROR_EXPANDING.
		Audio531207_PlaylistManager.setCurrentPlaylist(null);
		handle(Robolectric.buildIntentService(Audio531207_PlaylistManager.class).create().get(), intent("EXPAND", "Audio531207_playlist.json"));
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);

		broadcasts.clear();
		Audio531207_PlaylistManager manager = Robolectric.buildIntentService(Audio531207_PlaylistManager.class).create().get();
		// The CANCEL goes through onStartCommand before the LOAD is handled, so the load that
		// follows ends as CANCELLED_LOADING.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		handle(manager, intent("LOAD", "Audio531207_playlist.json"));
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio531207_PlaylistManager.readStatus(host.app));
	}
}
