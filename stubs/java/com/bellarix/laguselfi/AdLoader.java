package com.bellarix.laguselfi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads no ad and leaves the ad slot
 * empty, so the screens run as they would with no ad to show.
 */
public final class AdLoader {

	private AdLoader() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	public static void onActivityRestart() {
	}
}
