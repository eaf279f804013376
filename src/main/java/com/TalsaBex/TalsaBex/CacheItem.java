/*
 * Holds one uri's entry in the cache index: state, cached mark, file path and int value, all
 * mutable and filled in by AudioCacheMap.
 */
package com.TalsaBex.TalsaBex;

/**
 * One entry of the audio cache index.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	// true once the file has been downloaded and not deleted since
	public boolean cached;
	/**
	 * Package-private and "" in a new item; outside the package it is read through the store's
	 * getFilePath.
	 */
	String path = "";
	int value;

	// a neutral, shared item for uris the index does not know
	public static CacheItem empty() {
		return EMPTY;
	}
}
