/*
 * Single-method callback that receives a TrackInfo when it becomes available.
 */
package com.Elnebex.music;

/**
 * Receives the track info of an item once it is known.
 */
interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
