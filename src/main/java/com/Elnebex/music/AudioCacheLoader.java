/*
 * Loads a saved cache map on the IntentService worker thread, which takes one start at a time. It
 * reports the outcome through a local broadcast whose action ends in the result name.
 */
package com.Elnebex.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of FILENAME, hands it to AudioCacheService.putCacheMap and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR, each echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
		// Stays ERROR for any IOException other than FileNotFoundException, including unparsable
		// JSON, which load wraps in IOException.
		String result = "ERROR";
		try {
			// putCacheMap is reached only when load returns without throwing.
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
			result = "LOADED";
		} catch (final FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (final IOException e) {
			e.printStackTrace();
		}
		final Intent reply = new Intent("com.example.music.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.music.extra.FILENAME", fileName);
		// Echoed as given, false when absent, so the receiver knows what the request asked for.
		reply.putExtra("com.example.music.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
