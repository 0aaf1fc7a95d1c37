/*
 * Saves one in-memory cache map on the IntentService worker thread and reports SAVED or ERROR by
 * local broadcast. AudioCacheUpdater extends it, reusing the foreground start and the named
 * constructor.
 */
package com.Elnebex.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to its file and broadcasts SAVED or ERROR with
 * FILENAME. It is started as a foreground service, so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass name its worker thread.
	 */
	AudioCacheSaver(final String name) {
		super(name);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread at every start, before the intent is queued, posting the
		// notification on the audio_cache channel.
		startForeground(R.id.audio_cache_saver_notification,
			new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		try {
			// A null from getCacheMap reports ERROR and leaves the file as it was.
			if (cacheMap != null) {
				cacheMap.save(this, fileName);
				result = "SAVED";
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		final Intent reply = new Intent("com.example.music.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.example.music.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
