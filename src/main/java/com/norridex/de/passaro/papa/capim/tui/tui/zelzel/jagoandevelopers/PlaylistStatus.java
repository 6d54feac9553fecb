package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

/**
 * What a playlist manager last did with its playlist, saved in its preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, ERROR_LOADING, CANCELLED_LOADING, NOT_FOUND, FRESH, STALE,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
