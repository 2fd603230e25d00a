/*
 * Stages and outcomes of loading, expanding and saving a playlist, and whether it is fresh, stale
 * or missing.
 */
package com.PelriRen.berkah;

/** Where a playlist manager is with its playlist; stored in its preferences as the name. */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, EXPANDING, SAVING, ERROR_LOADING, CANCELLED_LOADING, ERROR_EXPANDING,
	CANCELLED_EXPANDING, EXPANDED, SAVED, ERROR_SAVING, STALE, FRESH, NOT_FOUND
}
