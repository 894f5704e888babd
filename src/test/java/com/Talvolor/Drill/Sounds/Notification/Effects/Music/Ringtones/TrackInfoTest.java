/*
 * Tests the Track info action of the Audio531207 screen: the menu item is chosen directly, a
 * ProgressDialog must show at once, and after the background lookup finishes and the looper idles
 * an info dialog takes its place. ShadowPausedAsyncTask.overrideExecutor decides when the task
 * body runs: Runnable::run runs it at once, while adding it to a list lets the test cancel first.
 * Live-stream rows point at a local HttpServer whose page gives the status text, or at a closed
 * port for a failed lookup.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info from the track context menu: the progress dialog, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Without a saved playlist the screen shows its own tracks, where row 0 is "Drill 1".
	 */
	private Audio531207 start(Host host) throws Exception {
		Audio531207 activity = Robolectric.buildActivity(Audio531207.class).setup().get();
		host.run();
		return activity;
	}

	/** Chooses Track info on row index; returns the progress dialog it opened. */
	private Dialog trackInfo(Audio531207 activity, int index) {
		// The item id is the row index and group 6 is taken as the Track info group.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must already show before the lookup has run.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		return progress;
	}

	/** The text of view id in the info dialog, null when hidden. */
	private static String text(int id) {
		Dialog info = ShadowDialog.getLatestDialog();
		// The latest dialog must be the info dialog, not the progress dialog, and must be showing.
		assertTrue(!(info instanceof ProgressDialog) && info.isShowing());
		View view = info.findViewById(id);
		// Hidden views give null, so a test can assert that a field is absent.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void assetTrackShowsTitleAndDescription() throws Exception {
		// The lookup runs on the calling thread as soon as it is started, so one idle of the
		// looper shows the result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Audio531207 activity = start(new Host());
		trackInfo(activity, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Drill 1", text(R.id.title_text));
		assertEquals("A short high drill", text(R.id.description_text));
		assertEquals(null, text(R.id.shoutcast_text));
		assertEquals(null, text(R.id.artist_text));
	}

	@Test
	public void liveStreamShowsStationStatusOrTitleAlone() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			// Read against the checks below, 12 becomes the listeners, 40 the peak, 100 the max, 9
			// the unique listeners and 128 the bitrate, while "Song, Title" stays whole despite
			// its comma.
			byte[] body = "<html><body>12,1,40,100,9,128,Song, Title</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		int deadPort;
		// The port is bound and then closed, so nothing listens on it and the second row's lookup
		// fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			deadPort = socket.getLocalPort();
		}
		Host host = new Host();
		host.savePlaylist(
				new AudioItem("Radio", null, "http://127.0.0.1:" + server.getAddress().getPort(), AudioItem.TrackType.LIVE_STREAM),
				new AudioItem("Gone", null, "http://127.0.0.1:" + deadPort + "/", AudioItem.TrackType.LIVE_STREAM));
		try {
			List<Runnable> held = new ArrayList<>();
			// The task is held in the list rather than run, so the dialog can be cancelled first.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			Audio531207 activity = start(host);
			// Cancelling the progress dialog cancels the lookup: no info dialog follows.
			Dialog progress = trackInfo(activity, 0);
			progress.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			// The held task runs only after the cancel; the latest dialog must still be the
			// progress dialog, so no info dialog opened.
			held.get(0).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog() == progress);

			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			trackInfo(activity, 0);
			shadowOf(Looper.getMainLooper()).idle();
			// The title and status lines are joined with the platform line separator.
			String sep = System.getProperty("line.separator");
			assertEquals("Radio" + sep + sep + "Song, Title", text(R.id.title_text));
			assertEquals("Online" + sep + "Listeners: 12 (9 unique)" + sep + "Peak listeners: 40" + sep
					+ "Max listeners: 100" + sep + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
			ShadowDialog.getLatestDialog().dismiss();
			// Android prepares a managed dialog on every show, Robolectric only when it creates it.
			activity.removeDialog(2);

			// A failed lookup still opens the info dialog with the title alone and the status
			// hidden.
			trackInfo(activity, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Gone", text(R.id.title_text));
			assertEquals(null, text(R.id.shoutcast_text));
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server bound.
			server.stop(0);
		}
	}
}
