package com.Talvolor.Drill.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio531207Test {
	@Test
	public void opensWithTrackListAndIdleControls() throws Exception {
		Host host = new Host();
		Audio531207 activity = Robolectric.buildActivity(Audio531207.class).setup().get();
		host.run();

		assertEquals("Drill Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(3, list.getChildCount());
		for (int ii = 0; ii < 3; ++ii) {
			assertEquals("Drill " + (ii + 1), ((TextView) list.getChildAt(ii)).getText());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText());
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
	}
}
