/*
 * Answers connectivity queries from a stored application Context; until init has run,
 * activeNetwork yields null and both queries return false.
 */
package com.bellarix.laguselfi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device is online, and whether on Wi-Fi; AudioCacheService hands it the Context. */
public final class NetworkState {

	private static Context context;

	private NetworkState() {
	}

	public static void init(Context context) {
		// Keeps the application context instead of the caller's, so the static field does not hold
		// a screen or service alive.
		NetworkState.context = context.getApplicationContext();
	}

	public static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		// Wi-Fi counts only when that network is also connected.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork() {
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
