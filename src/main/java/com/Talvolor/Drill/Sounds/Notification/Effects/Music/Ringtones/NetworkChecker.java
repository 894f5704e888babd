package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for downloads, read from the ConnectivityManager of the application context that
 * RingtonesApplication gives it at the app's start.
 */
public final class NetworkChecker {
	private static Context appContext;

	private NetworkChecker() {
	}

	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	private static ConnectivityManager connectivity() {
		return appContext == null ? null
				: (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True while a network is connected.
	 */
	public static boolean isAvailable() {
		ConnectivityManager cm = connectivity();
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * True on a connected network that is not metered, where queued tracks may download on their
	 * own.
	 */
	public static boolean canAutoDownload() {
		return isAvailable() && !connectivity().isActiveNetworkMetered();
	}
}
