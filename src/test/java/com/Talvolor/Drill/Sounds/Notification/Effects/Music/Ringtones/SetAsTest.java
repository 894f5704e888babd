/*
 * Drives the set-as and share actions of the Audio531207 screen through Robolectric. Each test
 * builds a Host, may save a playlist, starts the screen and listens for the SetRingtoneService
 * broadcasts, then long-presses rows, answers dialogs and feeds back results from the settings and
 * permission screens. host.run() follows any step that starts services, so queued intents are
 * delivered before anything is checked. The checks read the default sound URIs, the copied files,
 * the latest toast and the broadcasts heard.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.MODE_ALLOWED;
import static android.app.AppOpsManager.MODE_ERRORED;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Set as ringtone, notification or alarm sound, and share: long-press a row and pick from its
 * context menu, answer the dialogs, and get Android's answers back as the screen's results.
 */
@RunWith(RobolectricTestRunner.class)
public class SetAsTest {
	/**
	 * TYPES, PICKS, LABELS and FOLDERS are parallel arrays: index 1 in each belongs to the
	 * notification sound, index 0 to the ringtone and index 2 to the alarm.
	 */
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
			RingtoneManager.TYPE_ALARM};
	private static final String[] PICKS = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
	private static final String[] LABELS = {"Ringtone", "Notification sound", "Alarm sound"};
	private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
			Environment.DIRECTORY_ALARMS};
	/**
	 * Prefix of the service's broadcast actions; hear strips it, so outcomes holds bare names such
	 * as "RINGTONE_SET" or "ERROR".
	 */
	private static final String SERVICE = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
	private Host host;
	private Audio531207 activity;
	private List<String> outcomes;

	/** Starts the screen, from a saved playlist when items are given. */
	private void start(AudioItem... items) throws Exception {
		// Storage must be mounted before the screen starts; the refusal test later switches it to
		// removed to get the no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every MediaPlayer data source reports a duration of 300 and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// The Host comes first because its constructor clears the cached singletons and the
		// current playlist; saving the playlist before it would leave nothing stale, but starting
		// the screen before it would.
		host = new Host();
		if (items.length > 0) {
			host.savePlaylist(items);
		}
		// setup() takes the activity through create, start and resume; host.run() then delivers
		// the services that startup queued.
		activity = Robolectric.buildActivity(Audio531207.class).setup().get();
		host.run();
		// The listener is registered after startup, so only broadcasts caused by the tests' own
		// picks end up in outcomes.
		outcomes = host.hear(SERVICE, null, "RINGTONE_SET", "ERROR");
	}

	/** Long-presses the row, returns its context menu's labels and picks the one given. */
	private List<String> longPress(int row, String pick) {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The context menu shows as the latest dialog, a framework AlertDialog.
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> labels = new ArrayList<>();
		for (int ii = 0; ii < menu.getAdapter().getCount(); ++ii) {
			labels.add(menu.getAdapter().getItem(ii).toString());
		}
		// A pick that is not in the menu, null included, clicks nothing; the phone-type check uses
		// this to read the labels alone.
		int index = labels.indexOf(pick);
		if (index >= 0) {
			menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, index);
		}
		// Idle so the work posted by the click runs before the caller looks for the next dialog or
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		return labels;
	}

	/**
	 * Clicks a button on the latest dialog, here the support-library AlertDialog of the
	 * confirmation, then idles so its handler has run.
	 */
	private void answer(int button) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this uid and package; the mode is what the screen sees
	 * when it checks whether it may write system settings.
	 */
	private void writeSettings(int mode) {
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), mode);
	}

	/** The system settings screen comes back for request 50, with access given or not. */
	private void returnFromSettings(boolean granted) {
		// The op is changed only after checking the request, so the screen's recheck on the result
		// sees the new mode; result code 0 carries no answer itself.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
		assertEquals(50, settings.requestCode);
		writeSettings(granted ? MODE_ALLOWED : MODE_ERRORED);
		shadowOf(activity).receiveResult(settings.intent, 0, null);
	}

	/** Android's permission screen answers the storage request. */
	private void answerStorage(boolean granted) {
		// The storage request must name WRITE_EXTERNAL_STORAGE alone, since the grant results
		// below hold one entry.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		String[] names = request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, names);
		if (granted) {
			shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		}
		// Result -1 is RESULT_OK; the grant results 0 and -1 are PERMISSION_GRANTED and
		// PERMISSION_DENIED.
		shadowOf(activity).receiveResult(request.intent, -1, new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
	}

	private void assertNoSoundSet() throws Exception {
		// Running the services first means a set started by the last step has finished before all
		// three defaults are checked for null.
		host.run();
		for (int type : TYPES) {
			assertNull(getActualDefaultRingtoneUri(activity, type));
		}
	}

	@Test
	public void setsEachSoundToTheCopiedTrack() throws Exception {
		start();
		for (int ii = 0; ii < 3; ++ii) {
			writeSettings(MODE_ERRORED);
			shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
			longPress(ii, PICKS[ii]);
			answer(DialogInterface.BUTTON_POSITIVE);
			returnFromSettings(true);
			answerStorage(true);
			host.run();

			// Columns 1 to 3 are flags and only the chosen type's is 1: for ii = 1 the row reads
			// is_ringtone 0, is_notification 1, is_alarm 0.
			String[] columns = {"_data", "is_ringtone", "is_notification", "is_alarm"};
			try (Cursor row = activity.getContentResolver().query(getActualDefaultRingtoneUri(activity, TYPES[ii]),
					columns, null, null, null);
					InputStream asset = activity.getAssets().open("drill_" + (ii + 1) + ".ogg")) {
				row.moveToFirst();
				File file = new File(row.getString(0));
				assertEquals(new File(Environment.getExternalStorageDirectory(), FOLDERS[ii]), file.getParentFile());
				// available() on the asset stream is taken as its whole length before comparing it
				// with the copied file.
				byte[] bytes = new byte[asset.available()];
				asset.read(bytes);
				assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
				for (int kk = 0; kk < 3; ++kk) {
					assertEquals(kk == ii ? 1 : 0, row.getInt(kk + 1));
				}
			}
			assertEquals("Drill " + (ii + 1) + " set as " + LABELS[ii], getTextOfLatestToast());
		}
		// Three successes and no ERROR.
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), outcomes);
	}

	@Test
	public void refusalsLeaveTheSoundsUnchanged() throws Exception {
		// Row 0 is an asset that can be set, row 1 a live stream and row 2 an asset the service is
		// expected to fail on.
		start(new AudioItem("Drill 3", null, "drill_3.ogg", AudioItem.TrackType.ASSET),
				new AudioItem("Station", null, "http://station.invalid/live", AudioItem.TrackType.LIVE_STREAM),
				new AudioItem("Gone", null, "gone.ogg", AudioItem.TrackType.ASSET));
		// No to write-settings, no access given on the settings screen, no to storage: each
		// drops the pending request, so a later return from the settings screen resumes nothing.
		writeSettings(MODE_ERRORED);
		// A no on the confirmation dialog drops the ringtone request at once.
		longPress(0, PICKS[0]);
		answer(DialogInterface.BUTTON_NEGATIVE);
		longPress(0, PICKS[1]);
		answer(DialogInterface.BUTTON_POSITIVE);
		returnFromSettings(false);
		// Access is given only after the settings screen returned denied; a bare result 50 must
		// then start no storage request.
		writeSettings(MODE_ALLOWED);
		activity.onActivityResult(50, 0, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// With settings now allowed, the alarm pick goes straight to the storage request, which is
		// denied.
		longPress(0, PICKS[2]);
		answerStorage(false);
		activity.onActivityResult(50, 0, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNoSoundSet();

		// With both permissions in place, the remaining refusals come from the track or the
		// device.
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		longPress(1, PICKS[2]);
		// A live stream is refused on the screen without starting the service, so no host.run() is
		// needed.
		assertEquals("A live stream can't be set as Alarm sound", getTextOfLatestToast());
		longPress(2, PICKS[1]);
		// The service reports the failure for Gone; this is the one ERROR in outcomes.
		host.run();
		assertEquals("Unable to set Gone as Notification sound", getTextOfLatestToast());

		// With no phone the ringtone pick is left out of the menu, while the menu still opens.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(longPress(0, null).contains(PICKS[0]));
		// Selecting id 0 in group 1 by hand, as the test takes the ringtone pick on row 0, still
		// ends in the no-ringtone toast.
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		activity.onContextItemSelected(ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), getTextOfLatestToast());

		// Removed storage is refused on the screen before any service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		longPress(0, PICKS[1]);
		assertEquals("No external storage, so the track can't be set as Notification sound", getTextOfLatestToast());
		assertNoSoundSet();
		// Only Gone reached the service; every other refusal happened on the screen.
		assertEquals(Arrays.asList("ERROR"), outcomes);
	}

	@Test
	public void setsAUrlTrackFromItsServer() throws Exception {
		// The served bytes begin with "OggS".
		byte[] audio = "OggS served audio".getBytes();
		// Port 0 lets the system choose a free loopback port, read back into base.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/drill.ogg");
			// Any other path gets 404 with length -1, which in HttpServer means no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? audio.length : -1);
			exchange.getResponseBody().write(found ? audio : new byte[0]);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			start(new AudioItem("Served", null, base + "/drill.ogg", AudioItem.TrackType.URL),
					new AudioItem("Missing", null, base + "/missing.ogg", AudioItem.TrackType.URL));
			shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
			writeSettings(MODE_ALLOWED);
			// The missing URL comes first: its 404 must set nothing and add ERROR before the
			// served one succeeds.
			longPress(1, PICKS[2]);
			assertNoSoundSet();
			assertEquals("Unable to set Missing as Alarm sound", getTextOfLatestToast());
			longPress(0, PICKS[2]);
			host.run();
			try (Cursor row = activity.getContentResolver().query(getActualDefaultRingtoneUri(activity, TYPES[2]),
					new String[]{"_data"}, null, null, null)) {
				row.moveToFirst();
				assertArrayEquals(audio, Files.readAllBytes(new File(row.getString(0)).toPath()));
			}
			assertEquals("Served set as Alarm sound", getTextOfLatestToast());
			// Broadcasts arrive in pick order.
			assertEquals(Arrays.asList("ERROR", "RINGTONE_SET"), outcomes);
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server bound.
			server.stop(0);
		}
	}

	@Test
	public void sharesTheListeningToText() throws Exception {
		// One item has album, artist and year and the other year alone, so both forms of the share
		// text are checked.
		AudioItem full = new AudioItem("Drill 1", null, "drill_1.ogg", AudioItem.TrackType.ASSET);
		full.album = "Yard";
		full.artist = "Crew";
		full.year = "2019";
		AudioItem dated = new AudioItem("Drill 2", null, "drill_2.ogg", AudioItem.TrackType.ASSET);
		dated.year = "2021";
		start(full, dated);
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.run();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertShared("Listening to Drill 2");
		longPress(0, "Share");
		// The row's share adds details in parentheses in the order album, artist, year, leaving
		// out the missing ones, as "(2021)" shows.
		assertShared("Listening to Drill 1 (Yard, Crew, 2019)");
		longPress(1, "Share");
		assertShared("Listening to Drill 2 (2021)");
	}

	private void assertShared(String text) {
		// getNextStartedActivity consumes the intent, so successive calls check the shares in the
		// order they were made.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
