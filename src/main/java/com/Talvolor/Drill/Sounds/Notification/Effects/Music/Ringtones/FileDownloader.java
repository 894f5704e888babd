package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR carrying the request's extras. An answer
 * whose type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action is taken in
 * onStartCommand, while a download may run on the worker thread.
 */
public class FileDownloader extends IntentService {
	/**
	 * The latest CANCEL time of each URI: a request of that URI with a TIMESTAMP at or before it
	 * is cancelled.
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String from_uri = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
			if (from_uri != null) {
				cancelTimes.put(from_uri, intent.getLongExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(String from_uri, long timestamp) {
		Long cancelTime = cancelTimes.get(from_uri);
		return cancelTime != null && timestamp <= cancelTime;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was taken in onStartCommand.
		if (intent == null || "com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {return;}
		String from_uri = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
		String to_path = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
		long timestamp = intent.getLongExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0L);
		if (isCancelled(from_uri, timestamp)) {
			broadcast("CANCELLED", intent);
			return;
		}
		File file = new File(to_path);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from_uri).openConnection();
			String accept = intent.getStringExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
			if (accept != null) {connection.setRequestProperty("Accept", accept);}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {throw new IOException("HTTP " + code + " " + connection.getResponseMessage());}
			// "text/html; charset=UTF-8" is compared as "text/html".
			String type = connection.getContentType() == null ? ""
					: connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {throw new IOException(type);}
			long total = connection.getContentLength();
			broadcast("DOWNLOADING", intent);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean cancelled = false;
			try {
				byte[] buffer = new byte[16384];
				long bytes = 0;
				long progressTime = 0;
				int count;
				while (!(cancelled = isCancelled(from_uri, timestamp)) && (count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					bytes += count;
					// At most two PROGRESS broadcasts a second: each one updates the notification.
					if (System.currentTimeMillis() - progressTime >= 500) {
						progressTime = System.currentTimeMillis();
						Intent progress = new Intent();
						progress.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", bytes);
						progress.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", total);
						broadcast("PROGRESS", intent.putExtras(progress));
					}
				}
			}
			finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				file.delete();
				broadcast("CANCELLED", intent);
			}
			else {broadcast("DOWNLOADED", intent);}
		}
		catch (IOException e) {
			file.delete();
			intent.putExtra("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",
					getString(R.string.error_download_failed, from_uri, e.getMessage()));
			broadcast("ERROR", intent);
		}
		finally {
			if (connection != null) {connection.disconnect();}
		}
	}

	/**
	 * Sends FileDownloader.broadcast.name with every extra of the request.
	 */
	private void broadcast(String name, Intent request) {
		Intent in = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast." + name);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
