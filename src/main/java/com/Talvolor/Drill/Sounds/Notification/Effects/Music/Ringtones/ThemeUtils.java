package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource id that the context's theme gives the attribute, or 0 when it gives none.
	 */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The color that the context's theme gives the attribute, Color.WHITE when it gives none.
	 */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.data;
		}
		return Color.WHITE;
	}

	/**
	 * The context's theme with the style applied over it.
	 */
	public static Resources.Theme obtainTheme(Context context, int style) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(style, true);
		return theme;
	}

	/**
	 * The theme's primary text color, which its icons take.
	 */
	public static int getIconColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		try {
			return a.getColor(0, Color.WHITE);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The icon color at the theme's disabled alpha, so an indicator that is off reads dimmer than
	 * the icons.
	 */
	public static int getIndicatorColor(Resources.Theme theme, int iconColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		try {
			float alpha = a.getFloat(0, 0.5f);
			return (iconColor & 0x00FFFFFF) | (Math.round(Color.alpha(iconColor) * alpha) << 24);
		} finally {
			a.recycle();
		}
	}
}
