package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the screen's layout through setContentView(), the toolbar as its
 * action bar with Up navigation where the parent is reachable, and the hooks a screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the app's theme is of a family, by the theme's resource name.
	 */
	public static class ThemeChecker {
		public boolean isTheme(Context context, String name) {
			int theme = context.getApplicationInfo().theme;
			return theme != 0 && context.getResources().getResourceEntryName(theme)
					.toLowerCase().contains(name.toLowerCase());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
		else {
			setTitle(resId);
		}
	}

	/**
	 * Called by a screen once it has filled the menu. The flag asks for the base's own items, and
	 * the base has none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when an ad that was put off can be loaded.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the colors taken from the toolbar's image.
	 */
	protected void onToolbarSwatchReady(int vibrantSwatchRgb, int mutedSwatchRgb) {
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
