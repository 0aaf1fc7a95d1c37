/*
 * Mutable record kept by AudioCacheMap and its JSON file. A new item starts READY, not downloaded,
 * with zero progress and an empty partial path.
 */
package com.Elnebex.music;

/**
 * One source URI of the audio cache: where its file is cached, and how its download stands.
 */
public class CacheItem {

	public enum State {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	String fromUri;
	String path;
	String partialPath = "";
	boolean downloaded;
	int progress;
	State state = State.READY;

	CacheItem(final String fromUri, final String path) {
		this.fromUri = fromUri;
		this.path = path;
	}

	static CacheItem empty() {
		return new CacheItem("", "");
	}
}
