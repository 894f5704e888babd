package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache as the screen and callers use it, against an HTTP server on 127.0.0.1 that
 * answers audio/ogg, or text/html for a .html path.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String X = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.";
	private static final String OLD = "Audio531207_cache.dat";
	private static final String NEW = "audio_cache.dat";
	private static final byte[] AUDIO = "OggS fake audio".getBytes();
	private List<String> heard;
	private HttpServer server;
	private String track;
	private Host host;

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = page ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		track = "http://127.0.0.1:" + server.getAddress().getPort() + "/drill.ogg";
		newHost();
	}

	/** A new process, whose broadcasts the test hears. */
	private void newHost() {
		host = new Host();
		heard = host.hear(X + "AudioCache.broadcast.", X + "extra.STATUS",
				"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The screen with a saved playlist of one web track at url. */
	private Audio531207 screen(String url) throws Exception {
		host.savePlaylist(new AudioItem("Drill", "", url, AudioItem.TrackType.URL));
		Audio531207 screen = Robolectric.buildActivity(Audio531207.class).setup().get();
		host.run();
		heard.clear();
		return screen;
	}

	/** The context menu's item of the group on the first track. */
	private static MenuItem menu(int group) {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		return item;
	}

	private void deliverDownload(Intent request) {
		Robolectric.buildIntentService(FileDownloader.class, request).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start(String action, String extra, String value) {
		host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(X + "extra." + extra, value));
	}

	/** A new process: the services of the old one end and its registered caches are gone. */
	private AudioCacheService restart() {
		host.service(AudioCacheService.class).onDestroy();
		shadowOf(host.app).clearStartedServices();
		newHost();
		return host.service(AudioCacheService.class);
	}

	@Test
	public void downloadAndPlayThroughTheScreen() throws Exception {
		Audio531207 screen = screen(track);
		AudioCacheService cache = host.service(AudioCacheService.class);
		screen.onContextItemSelected(menu(11));
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		deliverDownload(shadowOf(host.app).getNextStartedService());
		File file = new File(cache.getItemPath(track));
		assertEquals(new File(host.app.getExternalFilesDir(null), "audio_cache").getPath(), file.getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(track));
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heard);
		// The autoplay intent asks AudioService to play the first track.
		Intent play = shadowOf(host.app).peekNextStartedService();
		assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
		assertEquals(X + "audio.action.PLAY", play.getAction());
		assertEquals(0, play.getIntExtra(X + "extra.TRACK_INDEX", -1));
		host.run();

		heard.clear();
		start("DOWNLOAD", "FROM_URI", track);
		host.run();
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), heard);
		assertNull(shadowOf(cache).getLastForegroundNotification());

		cache.setItemSize(track, 5000);
		screen.onContextItemSelected(menu(18));
		assertEquals(0, cache.getItem(track).size);
	}

	@Test
	public void deleteThroughTheScreen() throws Exception {
		Audio531207 screen = screen(track);
		AudioCacheService cache = host.service(AudioCacheService.class);
		screen.onContextItemSelected(menu(12));
		host.run();
		File file = new File(cache.getItemPath(track));
		assertTrue(file.exists());
		heard.clear();
		screen.onContextItemSelected(menu(19));
		host.run();
		assertFalse(file.exists());
		assertFalse(cache.isCached(track));
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), heard);

		// The service ends before the delete's result arrives: the cache the item was in learns of it.
		screen.onContextItemSelected(menu(12));
		host.run();
		file = new File(cache.getItemPath(track));
		heard.clear();
		screen.onContextItemSelected(menu(19));
		cache.onDestroy();
		host.run();
		assertFalse(file.exists());
		assertFalse(AudioCacheService.getCache(NEW).isCached(track));
		assertEquals(Arrays.asList("DELETED"), heard);

		// A full cache evicts its least recently used item, and the item's file with it.
		List<String> deleted = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(1, (id, path, ok) -> deleted.add(id + " " + ok));
		map.setPath("a", file.getPath());
		assertTrue(file.createNewFile());
		map.setPath("b", file.getPath() + ".b");
		assertFalse(file.exists());
		assertEquals(Arrays.asList("a true"), deleted);
	}

	@Test
	public void saveLoadAndMergeOfCacheFiles() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		cache.selectCache(OLD, false);
		host.run();
		cache.downloadIfMissing(track);
		Intent download = shadowOf(host.app).getNextStartedService();
		// Another cache file is current when the download ends: AudioCacheUpdater records it in OLD.
		cache.selectCache(NEW, false);
		deliverDownload(download);
		host.run();
		assertTrue(host.app.getFileStreamPath(OLD).exists());

		// On connecting, the screen merges OLD into NEW and deletes OLD.
		cache = restart();
		Robolectric.buildActivity(Audio531207.class).setup();
		host.run();
		assertEquals(NEW, cache.currentFileName);
		assertTrue(cache.isCached(track));
		assertFalse(host.app.getFileStreamPath(OLD).exists());
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, OLD));

		heard.clear();
		start("SAVE_CACHE", "FILENAME", "");
		host.run();
		assertEquals(Arrays.asList("SAVED"), heard);

		// A status change while a save runs is not counted as saved: a save of changes writes it.
		cache.saveCache(NEW);
		Thread.sleep(2);
		cache.setItemStatus(track, CacheItem.Status.READY);
		host.run();
		heard.clear();
		host.app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(X + "extra.ONLY_IF_CHANGED", true));
		host.run();
		assertEquals(Arrays.asList("SAVED"), heard);

		cache = restart();
		start("LOAD_CACHE", "FILENAME", NEW);
		host.run();
		// Selecting the loaded cache, as the screen does on connecting, needs no second load.
		cache.selectCache(NEW, false);
		assertTrue(cache.isCached(track));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getItemPath(track)).toPath()));
	}

	@Test
	public void cancelledAndRefusedDownloads() throws Exception {
		Audio531207 screen = screen(track);
		AudioCacheService cache = host.service(AudioCacheService.class);
		screen.onContextItemSelected(menu(12));
		Intent download = shadowOf(host.app).getNextStartedService();
		screen.onContextItemSelected(menu(13));
		// Android hands a CANCEL to onStartCommand while the worker thread may be downloading.
		Intent cancel = shadowOf(host.app).getNextStartedService();
		Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
		deliverDownload(download);
		host.run();
		assertEquals(CacheItem.State.NONE, cache.currentCache.getState(track));
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE CANCELLED", "SAVED"), heard);

		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		for (String url : new String[] {track.replace("drill.ogg", "page.html"),
				"http://127.0.0.1:" + closed.getLocalPort() + "/drill.ogg"}) {
			heard.clear();
			start("DOWNLOAD", "FROM_URI", url);
			host.run();
			assertEquals(url, Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR", "SAVED"), heard);
			assertFalse(new File(cache.getItemPath(url)).exists());
			assertFalse(cache.isCached(url));
		}

		// A download that fails after another cache file was selected still ends the notification.
		cache.selectCache(OLD, false);
		host.run();
		cache.downloadIfMissing(track.replace("drill.ogg", "other.html"));
		Intent refused = shadowOf(host.app).getNextStartedService();
		cache.selectCache(NEW, false);
		deliverDownload(refused);
		host.run();
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}
}
