/*
 * Contract of the audio cache index that AudioCacheMap implements: lookups by uri never return
 * null and never create entries, while setters create the entry they touch. State changes are the
 * only thing pushed to the single StatusListener.
 */
package com.TalsaBex.TalsaBex;

/**
 * The audio cache index: per uri, a state, a "cached" mark, the local file path and an int value.
 */
public interface AudioCacheStore {
	/**
	 * Called with each new state of a uri, from setState.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}

	/** The entry for uri, or CacheItem.empty() for an unknown uri; never null. */
	CacheItem getItem(String uri);

	/** The directory that holds the cached files. */
	String getCacheDirPath();

	/** The one listener told of every state change; null detaches it. */
	void setStatusListener(StatusListener listener);

	/**
	 * Stores the int value only; state and listener are untouched.
	 */
	void setValue(String uri, int status);

	void setValue(String uri, int status, CacheItem.CacheState state);

	/** Sets the state, creating the entry for an unknown uri; a change reaches the listener. */
	void setState(String uri, CacheItem.CacheState state);

	void setPath(String uri, String path);

	/** Sets the "cached" mark. */
	void setFlag(String uri, boolean flag);

	/**
	 * True only for uris some setter has touched; getItem's empty fallback does not count.
	 */
	boolean hasItem(String uri);

	/**
	 * False for an unknown uri.
	 */
	boolean isCached(String uri);

	/** NONE for an unknown uri. */
	CacheItem.CacheState getState(String uri);

	/** The stored path, or "" for an unknown uri; never null. */
	String getFilePath(String uri);

	/** The uri whose path is path, or "". */
	String getUri(String path);

	/** A new, unused destination path under getCacheDirPath() for uri. */
	String createFilePath(String uri);
}
