/*
 * Both callbacks just replace the one shared playlist, and volatile makes the newest reference
 * visible to every thread.
 */
package com.Elnebex.music;

/**
 * Keeps the playlist that a playlist manager last loaded or expanded.
 */
public class AudioService
{
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
