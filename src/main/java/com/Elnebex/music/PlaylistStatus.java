/*
 * Names the stages and outcomes that a playlist manager reports while loading, expanding and
 * saving.
 */
package com.Elnebex.music;

/**
 * The step a playlist manager is at, or the way its last request ended.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
