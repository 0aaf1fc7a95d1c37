/*
 * Plain data for one playlist entry, filled by PlaylistLoader or PlaylistExpander and read by the
 * player screen and its detail dialogs.
 */
package com.Elnebex.music;

/**
 * One entry of a playlist: an audio file with its title, description and track type. The duration,
 * in milliseconds, is known once the file's tags have been read.
 */
public class AudioItem
{
	String file;
	String title;
	String description;
	String trackType;
	long duration;

	AudioItem(String file, String title, String description, String trackType)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
