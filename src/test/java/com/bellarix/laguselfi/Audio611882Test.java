package com.bellarix.laguselfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio611882Test {

	@Test
	public void showsItsTracksOpenedFromTheHomeScreen() throws Exception {
		Activity screen = Screens.open(0);
		assertEquals("Audio 611882", screen.getTitle().toString());
		assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Remote tone"), Screens.rows(screen));
		assertEquals("No track", Screens.text(screen, R.id.track_title));
	}

	@Test
	public void playsPausesMovesSeeksAndStopsShowingTitleAndTime() throws Exception {
		Activity screen = Screens.open(0);
		Screens.tapRow(screen, 0);
		assertEquals("Low tone [Playing]", Screens.rows(screen).get(0));
		assertEquals("Low tone", Screens.text(screen, R.id.track_title));
		assertEquals("0:03", Screens.text(screen, R.id.time_total));
		Screens.tap(screen, R.id.pause);
		assertEquals("Low tone [Paused]", Screens.rows(screen).get(0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		Screens.tap(screen, R.id.play);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		Screens.tap(screen, R.id.next);
		assertEquals(Arrays.asList("Low tone", "High tone [Playing]"), Screens.rows(screen).subList(0, 2));
		assertEquals("High tone", Screens.text(screen, R.id.track_title));
		Screens.tap(screen, R.id.prev);
		assertEquals("Low tone", Screens.text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Device.idle();
		assertTrue(Screens.audioService.getCurrentPosition() >= 2000);
		assertEquals("0:02", Screens.text(screen, R.id.time_current));
		Screens.chooseMenu(screen, R.id.stop);
		assertEquals("Low tone [Current]", Screens.rows(screen).get(0));
		assertEquals(Arrays.asList("", "0:00"), Arrays.asList(Screens.text(screen, R.id.track_title), Screens.text(screen, R.id.time_current)));
	}
}
