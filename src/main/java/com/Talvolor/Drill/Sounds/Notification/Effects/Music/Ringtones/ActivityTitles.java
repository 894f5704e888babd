package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * The manifest label of the activity at index in activity_000_classes, or the app's name when
	 * the index is outside the array or the activity is not declared.
	 */
	public static String get(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			String packageName = context.getPackageName();
			try {
				return context.getPackageManager()
						.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0)
						.loadLabel(context.getPackageManager())
						.toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's name
			}
		}
		return context.getString(R.string.app_name);
	}
}
