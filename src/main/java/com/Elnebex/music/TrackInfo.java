/*
 * Immutable triple of artist, album and genre strings, set once by the constructor.
 */
package com.Elnebex.music;

/**
 * The artist, album and genre of a track.
 */
public class TrackInfo
{
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
