/*
 * Callback for cache item state changes, keyed by file name.
 */
package com.Elnebex.music;

/**
 * Told of each state change of an audio cache item.
 */
interface StatusListener {
	void onStatusChanged(String fileName, CacheItem.State cacheState);
}
