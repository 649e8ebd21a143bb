package com.bellarix.laguselfi;

/** What a screen asks of the audio cache service beyond its binder. */
public interface AudioCacheApi {

	/** Merges the items of the given cache file into the current cache once, then deletes that file. */
	void loadAndMerge(String file);
}
