package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric as the app's host does what Android does between the app's parts: it creates the
 * bound services and hands their binders to bindService, and it delivers every startService
 * intent, to the one instance of a service or to a new IntentService, until none is left. Each
 * Host is a new process: the singletons that Robolectric keeps between tests start empty.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	Host() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		Audio531207_PlaylistManager.setCurrentPlaylist(null);
		AudioService audio = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
		Intent cacheIntent = new Intent("com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
				null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls.getName());
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls.getName(), service);
		}
		return (T) service;
	}

	/**
	 * Leaves these tracks as the saved playlist that the screen loads at its next start.
	 */
	void savePlaylist(AudioItem... items) throws IOException {
		new Playlist.Loader(new Playlist.Expander("Audio531207/playlist_0", Arrays.asList(items)).build())
				.save(app, "Audio531207_playlist.json");
	}

	/**
	 * Records each local broadcast prefix + name as "name", followed by " " and its extra
	 * statusExtra where it carries one.
	 */
	List<String> hear(final String prefix, final String statusExtra, String... names) {
		final List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = statusExtra != null ? intent.getStringExtra(statusExtra) : null;
				heard.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		return heard;
	}

	/**
	 * Delivers the started intents and runs the main looper until both are idle.
	 */
	@SuppressWarnings("unchecked")
	void run() throws ClassNotFoundException {
		for (int guard = 0; guard < 200; ++guard) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().startCommand(0, ++startId);
			}
			else {
				service((Class<Service>) cls).onStartCommand(intent, 0, ++startId);
			}
		}
		throw new AssertionError("the app keeps starting services");
	}
}
