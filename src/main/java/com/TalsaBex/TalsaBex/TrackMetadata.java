/*
 * An immutable value: the constructor turns every null string into "", and empty() hands out one
 * shared all-zero instance. Numeric fields are public finals, while string fields are read through
 * getters.
 */
package com.TalsaBex.TalsaBex;

/**
 * What a track info task found: a live stream's status (online flag, listener counts, bitrate and
 * current song title) or a file's title, artist, album and year tags. Strings are never null.
 */
public final class TrackMetadata {
	/**
	 * Built through the same constructor, so its strings are "" too; only this object passes an ==
	 * check against empty(), not an equal copy.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "", "", "", "");

	public final int onlineStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;
	private final String artist;
	private final String album;
	private final String year;

	/**
	 * Package-private, so only code in this package, such as readTags, builds instances.
	 */
	TrackMetadata(int onlineStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
			int bitrate, String songTitle, String artist, String album, String year) {
		this.onlineStatus = onlineStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// Null becomes "", which is why the getters never return null.
		this.songTitle = songTitle == null ? "" : songTitle;
		this.artist = artist == null ? "" : artist;
		this.album = album == null ? "" : album;
		this.year = year == null ? "" : year;
	}

	/**
	 * The one "no metadata" instance: callers compare with == against it.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * The stream's current song, or a file's title tag.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
