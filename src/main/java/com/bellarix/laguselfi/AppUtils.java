package com.bellarix.laguselfi;

import android.content.Context;

/** The app's name, for texts such as "listening to ...". */
public final class AppUtils {

	private AppUtils() {
	}

	/** The string resource id of the app's name. */
	public static int getAppNameResId(Context context) {
		// This is 0 when the label is not a string resource.
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameResId) {
		// An id of 0 means there is no resource, so the label is loaded through the package
		// manager instead.
		if (appNameResId != 0) {
			return context.getString(appNameResId);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
