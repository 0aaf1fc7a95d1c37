/*
 * Mutable holder that TrackDataLoader fills with tags; fields not set keep empty strings and zero.
 */
package com.Elnebex.music;

/**
 * The tags read from an audio file: artist, album and genre ("" when absent), and the duration in
 * milliseconds (0 when absent).
 */
public class TrackData
{
	String artist = "";
	String album = "";
	String genre = "";
	long duration;
}
