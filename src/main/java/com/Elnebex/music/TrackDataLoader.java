/*
 * Runs as a Runnable, so the caller chooses the thread. It opens the path in a retriever, copies
 * artist, album, genre and duration into a new TrackData, and releases the retriever in a finally
 * block. Each run ends in one listener call: onError if any RuntimeException is thrown, otherwise
 * onLoaded.
 */
package com.Elnebex.music;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a local audio file with MediaMetadataRetriever, on the thread that runs it,
 * and hands them to its listener, or an error: ERROR_NOT_OPENED when the file can't be opened,
 * ERROR_NOT_READ when its tags can't be read.
 */
public class TrackDataLoader implements Runnable
{
	static final int ERROR_NOT_OPENED = -1;
	static final int ERROR_NOT_READ = -3;

	interface LoadListener
	{
		void onLoaded(TrackData trackData);

		void onError(String message, int code);
	}

	private final String path;
	private final LoadListener listener;

	TrackDataLoader(String path, LoadListener listener)
	{
		this.path = path;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackData trackData = new TrackData();
		// Starts as ERROR_NOT_OPENED and becomes ERROR_NOT_READ only after setDataSource succeeds,
		// so the code passed to onError tells which stage threw.
		int code = ERROR_NOT_OPENED;
		try
		{
			retriever.setDataSource(path);
			code = ERROR_NOT_READ;
			trackData.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackData.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackData.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			String duration = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
			// An absent duration becomes 0, and "61000" becomes 61000 ms. A non-numeric value
			// throws NumberFormatException, which is a RuntimeException and is reported with
			// ERROR_NOT_READ.
			trackData.duration = duration.isEmpty() ? 0 : Long.parseLong(duration);
		}
		catch (RuntimeException e)
		{
			listener.onError(e.toString(), code);
			// Returning here skips onLoaded; the finally block still releases the retriever.
			return;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		listener.onLoaded(trackData);
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// Turns a missing tag into "", so TrackData fields are never null.
		return (value != null) ? value : "";
	}
}
