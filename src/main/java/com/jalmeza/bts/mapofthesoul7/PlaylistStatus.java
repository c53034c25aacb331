/*
 * Enumerates the states of a playlist request, grouped into loading, expanding and saving phases.
 */
package com.jalmeza.bts.mapofthesoul7;

/**
 * the state of the playlist manager's last request.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
