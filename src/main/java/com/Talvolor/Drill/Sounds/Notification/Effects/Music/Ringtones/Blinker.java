package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every interval while running. The owner starts it by posting
 * task after interval and setting running; stop removes the pending tick.
 */
public class Blinker {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	boolean running;
	final Runnable task;

	public Blinker(final Runnable tick) {
		task = new Runnable() {
			@Override
			public void run() {
				tick.run();
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	public void stop() {
		handler.removeCallbacks(task);
		running = false;
	}
}
