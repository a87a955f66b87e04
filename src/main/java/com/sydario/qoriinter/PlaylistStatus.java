package com.sydario.qoriinter;

/**
 * The playlist manager's progress, kept in its SharedPreferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, EXPANDED, FRESH, STALE, NOT_FOUND,
	ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
