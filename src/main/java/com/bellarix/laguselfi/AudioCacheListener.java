package com.bellarix.laguselfi;

/** Hears each state change of an audio cache item. */
public interface AudioCacheListener {

	/**
	 * This is called after the change, outside the map's lock, with the state read back from the
	 * map.
	 */
	void onStatusChanged(String uri, CacheItem.CacheState state);
}
