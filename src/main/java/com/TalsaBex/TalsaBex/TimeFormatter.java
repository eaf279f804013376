/*
 * Turns a millisecond count into minutes and zero-padded seconds.
 */
package com.TalsaBex.TalsaBex;

import java.util.Locale;

/**
 * Formats track positions and durations.
 */
public class TimeFormatter {
	/** Milliseconds as "m:ss", e.g. 65000 gives "1:05". */
	public static String format(int millis) {
		// Integer division drops the leftover milliseconds, so 65999 also gives "1:05"; minutes
		// never roll into hours, so 3725000 gives "62:05".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
