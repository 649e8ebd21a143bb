package com.bellarix.laguselfi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app under Robolectric, as a device would, and prints
 * what the home screen shows; with -Dscreen=N it opens the home screen's screen N and prints its
 * title and track rows. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// setupActivity takes the activity through create, start and resume, as a launch does.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		System.out.println("== Home screen: " + home.getTitle());
		android.widget.ListView list = Device.homeList(home);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row prints through its item's toString.
			System.out.println("  [" + i + "] " + list.getItemAtPosition(i));
		}
		// Without -Dscreen only the home list is printed; a value that is not a number makes
		// parseInt throw.
		String screenNumber = System.getProperty("screen");
		if (screenNumber != null) {
			android.app.Activity screen = Screens.open(Integer.parseInt(screenNumber));
			System.out.println("== " + screen.getTitle());
			for (String row : Screens.rows(screen)) {
				System.out.println("  " + row);
			}
		}
	}
}
