package com.bellarix.laguselfi;

/** Formats a time in milliseconds as the player's labels show it: "m:ss", or "h:mm:ss" from one hour. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	public static String format(int milliseconds) {
		// Truncates: 59999 ms shows as 0:59, and 3661000 ms as 1:01:01.
		int seconds = milliseconds / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
