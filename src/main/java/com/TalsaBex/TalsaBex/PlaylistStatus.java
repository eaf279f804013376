/*
 * Covers the load, expand and save phases, each with success, error and cancellation outcomes.
 */
package com.TalsaBex.TalsaBex;

/** A playlist manager's last status, stored by name in its preference file. */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
