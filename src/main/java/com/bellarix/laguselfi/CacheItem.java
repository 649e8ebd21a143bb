package com.bellarix.laguselfi;

/** One entry of the audio cache: a remote uri, its local file and its download state. */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One object serves every miss, so a write to its public fields would show in all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	public final String uri;
	public String fileName = "";
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public int progress;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** The item of a uri that the cache does not hold. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
