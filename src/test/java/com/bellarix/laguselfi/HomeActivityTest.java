/*
 * Checks that the home screen lists five audio screens in a fixed order and that tapping a row
 * starts the activity for that row.
 */
package com.bellarix.laguselfi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheFiveScreensAndOpensTheOneTapped() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = Device.homeList(home);
		assertEquals(5, list.getCount());
		String[] expected = {"Audio 611882", "Audio 611942", "Audio 611943", "Audio 611945", "Audio 611946"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], list.getItemAtPosition(i));
		}
		// Position 3 is the fourth label, "Audio 611945", so the started intent must name the
		// class Audio611945.
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals("com.bellarix.laguselfi.Audio611945",
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
