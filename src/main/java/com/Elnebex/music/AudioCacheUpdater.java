/*
 * Records a finished download in a cache map even when no map for that file is held in memory, by
 * loading it from disk or starting an empty one, and then saves it. It keeps AudioCacheSaver's
 * foreground start but replaces its handling of the intent.
 */
package com.Elnebex.music;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME,
 * read from that file when it is not in memory, saves that file and broadcasts SAVED, or ERROR,
 * with the extras it was given: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Any other action, or none, is dropped with no broadcast.
		if (!"com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.music.extra.KEY");
		final String path = intent.getStringExtra("com.example.music.extra.PATH");
		final Intent reply = new Intent("com.example.music.AudioCacheUpdater.broadcast.ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, so receivers of either outcome get the same KEY, PATH and
		// autoplay data.
		reply.putExtras(intent);
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheMap.load(this, fileName);
				} catch (final FileNotFoundException e) {
					// No saved file yet: a fresh map with the service's limit and no delete
					// callback is filled in and saved.
					cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				}
			}
			// Under the map's own lock, so no other synchronized caller sees the item marked
			// downloaded with its old path or state. setItemDownloaded runs first so the item
			// exists before getItem, which would otherwise return a detached empty item.
			synchronized (cacheMap) {
				cacheMap.setItemDownloaded(key, true);
				cacheMap.getItem(key).path = path;
				cacheMap.setItemState(key, CacheItem.State.DOWNLOADED);
			}
			// A failed load other than a missing file, or a failed save, leaves the reply as
			// ERROR.
			cacheMap.save(this, fileName);
			reply.setAction("com.example.music.AudioCacheUpdater.broadcast.SAVED");
		} catch (final IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
