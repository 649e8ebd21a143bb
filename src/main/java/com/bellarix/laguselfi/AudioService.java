package com.bellarix.laguselfi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The playback service that plays a screen's playlist. */
public class AudioService extends Service {

	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	/** Called by the playlist managers when a saved playlist has been read. */
	static void onPlaylistLoaded(Playlist playlist) {
	}

	/** Called by the playlist managers when a playlist has been expanded (with the playlist before expansion). */
	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
