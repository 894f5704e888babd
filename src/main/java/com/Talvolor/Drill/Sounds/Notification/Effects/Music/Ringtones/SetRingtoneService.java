/*
 * onHandleIntent runs on the IntentService worker thread. It reads the track, folder and sound
 * type from the intent, copies the sound with copyToMediaStore and sets the returned uri as the
 * default of that type. It then reports the outcome. The label, the target folder and the
 * MediaStore flags all come from the same type value.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track out of the assets, or from its url, into the public Ringtones, Notifications or
 * Alarms folder, adds it to the MediaStore as that kind of sound and makes it the default sound of
 * the type.
 * The outcome goes out as a RINGTONE_SET or ERROR broadcast and as a toast.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type counts as a ringtone, and any type other than notification or alarm takes
		// the ringtone label.
		int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String label = getString(ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: ringtoneType == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);

		// These start as the success outcome. The catch replaces both, so a failure anywhere in
		// the copy or in setting the default gives ERROR with the "unable" text.
		String action = BROADCAST_RINGTONE_SET;
		String message = getString(R.string.set_as_done, item.title, label);
		try {
			String path = item.isAsset() ? item.getAssetPath(folder) : item.url;
			Uri uri = copyToMediaStore(path, item.isAsset(), item.title, ringtoneType);
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
		} catch (IOException | RuntimeException e) {
			action = BROADCAST_ERROR;
			message = getString(R.string.unable_to_set, item.title, label);
		}

		// The broadcast has only its action and no extras, so receivers learn success or failure
		// but not which track.
		Intent outcome = new Intent(action);
		outcome.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outcome);
		final String text = message;
		// The toast is posted to the main looper because this method runs on the service's worker
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Writes the asset at path, or what the url path serves, into the public folder of the type and returns its MediaStore uri.
	 * From Android 10 the MediaStore creates the file under RELATIVE_PATH and the bytes go through
	 * its stream; before, the file is written directly and inserted by its path.
	 */
	private Uri copyToMediaStore(String path, boolean asset, String title, int ringtoneType) throws IOException {
		// Unknown types fall to Ringtones, matching the label choice above.
		String directory = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the last path segment, so "sounds/bell.mp3" gives "bell.mp3". A path
		// with no slash gives lastIndexOf -1, so the whole path is used.
		String name = path.substring(path.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The MIME type is guessed from the extension. When there is no match the column is left
		// unset.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// Exactly one of the three flags is true for ringtone, notification or alarm. For any
		// other type all three are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

		ContentResolver resolver = getContentResolver();
		// The try-with-resources closes the input stream on every path. The output stream is
		// closed by the inner finally.
		try (InputStream in = asset ? getAssets().open(path) : new URL(path).openStream()) {
			Uri uri = null;
			OutputStream out;
			// On Android 10 and later the row is inserted before the bytes are written, so uri is
			// already set and the insert below is skipped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = resolver.openOutputStream(uri);
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				// The DATA path is stored so that the insert after writing can pick the content
				// uri for this file.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			if (uri == null) {
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(
						values.getAsString(MediaStore.MediaColumns.DATA)), values);
			}
			// A refused insert becomes an IOException, which onHandleIntent turns into the ERROR
			// outcome.
			if (uri == null) {
				throw new IOException("MediaStore refused " + name);
			}
			return uri;
		}
	}
}
