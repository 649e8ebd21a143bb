package com.bellarix.laguselfi;

/** The tags of a track's file: title, artist, album and year (each null when the file has none). */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	/**
	 * Kept as the tag's text, not parsed as a number.
	 */
	public String year;
}
