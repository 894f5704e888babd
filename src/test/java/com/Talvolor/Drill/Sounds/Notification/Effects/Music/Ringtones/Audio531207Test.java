/*
 * Launches the Audio531207 screen once under Robolectric and checks what a first start shows. The
 * toolbar title, three rows "Drill 1" to "Drill 3", and controls that show the first track playing
 * from 0:00. The MediaPlayer shadow reports 300000 ms for every data source, so the total time is
 * known.
 */
package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio531207Test {
	@Test
	public void opensWithTrackListAndPlaysTheFirst() throws Exception {
		// A fresh launch plays the first track: the host knows the tracks' length.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300000, 0));
		Host host = new Host();
		// The Host is created before the activity is built, and host.run() comes after setup, so
		// the asserts see the state that follows the launch.
		Audio531207 activity = Robolectric.buildActivity(Audio531207.class).setup().get();
		host.run();

		assertEquals("Drill Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(3, list.getChildCount());
		for (int ii = 0; ii < 3; ++ii) {
			assertEquals("Drill " + (ii + 1), ((TextView) list.getChildAt(ii)).getText());
		}
		// Play is hidden and pause is shown because a track is already playing.
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("Drill 1", ((TextView) activity.findViewById(R.id.track_title)).getText());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText());
		// 300000 ms is 300 s, which is 5 minutes and 0 seconds, formatted as "5:00".
		assertEquals("5:00", ((TextView) activity.findViewById(R.id.time_total)).getText());
		assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
	}
}
