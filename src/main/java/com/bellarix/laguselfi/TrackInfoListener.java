package com.bellarix.laguselfi;

/** Receives the tags that a tag task read, on the UI thread; null when there are none. */
public interface TrackInfoListener {
	/**
	 * trackInfo is null when the file could not be read, so listeners must check it.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
