/*
 * Gives fixed answers for the two cache switches, so every check of them takes the enabled branch.
 */
package com.TalsaBex.TalsaBex;

/**
 * The cache's two settings. No preference holds them, so both are on.
 */
public final class CacheSettings {
	// downloads and deletes are carried out, and the screens keep a cached mark only while its file
	// exists
	public static boolean isCacheEnabled() {
		return true;
	}

	// the screens restart queued downloads
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
