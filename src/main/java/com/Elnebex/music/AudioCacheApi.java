/*
 * Declares the calls on the audio cache, keyed by source URI: choosing and merging cache files,
 * starting, cancelling and deleting downloads, and reading or setting an item's state.
 */
package com.Elnebex.music;

/**
 * What a client bound to AudioCacheService calls, once ServiceBinder has handed it the service.
 */
public interface AudioCacheApi {

	void selectFile(String fileName);

	void mergeCacheFile(String fileName);

	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);

	void setItemState(String fromUri, CacheItem.State cacheState);

	void setItemDownloaded(String fromUri, boolean downloaded);

	CacheItem getItem(String fromUri);

	String getCachedFilePath(String fromUri);
}
