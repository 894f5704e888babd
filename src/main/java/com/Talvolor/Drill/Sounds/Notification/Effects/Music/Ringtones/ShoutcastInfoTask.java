package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a Shoutcast station's status page, &lt;stream url&gt;/7.html, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A station that can't be read gives TrackInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	private static final int TIMEOUT_MILLIS = 10000;
	/**
	 * Shoutcast servers answer a browser with the page and a player with the stream.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

	public ShoutcastInfoTask(OnTrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String streamUrl = params[0];
		if (streamUrl.endsWith("/")) {
			streamUrl = streamUrl.substring(0, streamUrl.length() - 1);
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(streamUrl + "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return TrackInfo.empty();
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			}
			String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8)
					.replaceAll("<[^>]*>", "").trim();
			// The song title is everything after the sixth comma and may hold commas itself.
			String[] fields = body.split(",", 7);
			if (fields.length < 6) {
				return TrackInfo.empty();
			}
			TrackInfo info = new TrackInfo(fields.length == 7 ? fields[6].trim() : "");
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (IOException | NumberFormatException e) {
			return TrackInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
