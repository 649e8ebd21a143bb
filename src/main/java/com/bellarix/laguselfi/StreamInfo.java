package com.bellarix.laguselfi;

/** What a stream server's status page tells of a live stream; empty() is the one "no status" instance. */
public class StreamInfo {
	/**
	 * Shared by every caller of empty(), so its fields must not be changed.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	/** Non-zero while the stream is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Empty rather than null, so a missing title needs no null check.
	 */
	String songTitle = "";

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
