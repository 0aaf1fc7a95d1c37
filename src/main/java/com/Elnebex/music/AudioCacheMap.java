/*
 * Tracks cached audio downloads in an access-ordered LinkedHashMap, so every get or put moves an
 * entry to the end and the head is the least recently used. The setters go through obtainItem,
 * which creates an item on first touch. Setting the state, progress or partial path of an unknown
 * URI therefore adds it, and adding it can evict another item. Eviction deletes the file through
 * FileDeleteTask and reports to deleteCallback. The item methods synchronize on the map object,
 * which AudioCacheUpdater also locks to group several updates. load and save use a JSON array in
 * list order.
 */
package com.Elnebex.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file by source URI, least recently used first. Past its size the least
 * recently used item goes and its file is deleted. A map is kept as JSON in the app's private
 * file named by its cache file name.
 */
public class AudioCacheMap {

	/**
	 * Called from FileDeleteTask's onPostExecute, so on the UI thread, with the evicted item's
	 * URI, path and File.delete result.
	 */
	interface DeleteCallback {
		void onDelete(String fromUri, String toPath, boolean success);
	}

	/**
	 * Its size limit is zero, so any item put into it is evicted at once, and with no callback the
	 * deletion goes unreported.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Volatile, so a listener or callback assigned on one thread is seen by the thread that reads
	 * it. Each read copies the field to a local before the null check.
	 */
	volatile StatusListener statusListener;
	volatile DeleteCallback deleteCallback;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int maxSize, final DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// The third argument, true, makes iteration follow access order, so items.get in getItem,
		// hasCacheEntry and the setters counts as use. 16 and 0.75f are the usual capacity and
		// load factor.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. With maxSize 3, putting a fourth item makes size 4, so the
				// head's file is deleted and the entry removed, leaving 3.
				if (size() <= maxSize) {
					return false;
				}
				deleteFile(eldest.getValue());
				return true;
			}
		};
	}

	/**
	 * Reads the map saved under fileName; FileNotFoundException when there is none.
	 */
	static AudioCacheMap load(final Context context, final String fileName) throws IOException {
		// The limit is read from AudioCacheService at load time and no callback is set. A file
		// holding more items than the limit has its earliest items evicted, and their files
		// deleted, as they are put.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
			// The buffer is sized from the file's length, and readFully either fills it or throws
			// EOFException.
			final byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
			in.readFully(data);
			final JSONArray saved = new JSONArray(new String(data, "UTF-8"));
			for (int i = 0; i < saved.length(); i++) {
				final JSONObject entry = saved.getJSONObject(i);
				final CacheItem item = new CacheItem(entry.getString("fromUri"), entry.getString("path"));
				item.partialPath = entry.getString("partialPath");
				item.downloaded = entry.getBoolean("downloaded");
				item.progress = entry.getInt("progress");
				// valueOf throws IllegalArgumentException for an unknown name, which is rethrown
				// below as IOException, like malformed JSON.
				item.state = CacheItem.State.valueOf(entry.getString("state"));
				// Put in saved order, so the saved least recently used item becomes the head
				// again.
				map.items.put(item.fromUri, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Synchronized so the items cannot change while they are iterated. MODE_PRIVATE replaces the
	 * file's previous content.
	 */
	final synchronized void save(final Context context, final String fileName) throws IOException {
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			final JSONArray saved = new JSONArray();
			// values() runs least recently used first, the order that load puts back.
			for (final CacheItem item : items.values()) {
				saved.put(new JSONObject()
					.put("fromUri", item.fromUri)
					.put("path", item.path)
					.put("partialPath", item.partialPath)
					.put("downloaded", item.downloaded)
					.put("progress", item.progress)
					.put("state", item.state.name()));
			}
			out.write(saved.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Only an existing file is handed to the delete task.
	 */
	private void deleteFile(final CacheItem item) {
		if (new File(item.path).exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
				@Override
				public void onDeleted(final boolean success) {
					final DeleteCallback callback = deleteCallback;
					if (callback != null) {
						callback.onDelete(item.fromUri, item.path, success);
					}
				}
			}).execute(item.path);
		}
	}

	/**
	 * Every caller holds the map lock. A new item gets the path from getCachedFilePath, and
	 * putting it can evict the eldest item.
	 */
	private CacheItem obtainItem(final String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem(fromUri, getCachedFilePath(fromUri));
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * containsKey does not count as access, so unlike getItem this leaves the order unchanged.
	 */
	final synchronized boolean hasItem(final String fromUri) {
		return items.containsKey(fromUri);
	}

	/**
	 * Whether the item's file has been downloaded to the cache.
	 */
	final synchronized boolean hasCacheEntry(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		return (item != null) && item.downloaded;
	}

	final synchronized CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// An unknown URI yields a fresh empty item that is not added to the map, so writing to it
		// changes nothing here.
		return (item != null) ? item : CacheItem.empty();
	}

	final synchronized CacheItem.State getItemState(final String fromUri) {
		return getItem(fromUri).state;
	}

	final synchronized void setItemState(final String fromUri, final CacheItem.State cacheState) {
		final CacheItem item = obtainItem(fromUri);
		// The listener hears only real changes, and setting the same state again is silent. A
		// missing item is still created.
		if (item.state != cacheState) {
			item.state = cacheState;
			final StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(fromUri, cacheState);
			}
		}
	}

	final synchronized void setItemProgress(final String fromUri, final int progress) {
		obtainItem(fromUri).progress = progress;
	}

	/**
	 * Progress is stored first, so a listener told of the new state already finds the new
	 * progress.
	 */
	final synchronized void setItemProgressAndState(
		final String fromUri, final int progress, final CacheItem.State cacheState) {
		setItemProgress(fromUri, progress);
		setItemState(fromUri, cacheState);
	}

	final synchronized void setItemDownloaded(final String fromUri, final boolean downloaded) {
		obtainItem(fromUri).downloaded = downloaded;
	}

	/**
	 * The app's cache folder: Android points java.io.tmpdir at it.
	 */
	final String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * The item's path, or for a new URI the path that its file will have.
	 */
	final synchronized String getCachedFilePath(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		if (item != null) {
			return item.path;
		}
		// Example: for a/b/song.mp3 the name is song.mp3, giving the hex of the URI's hashCode, a
		// dash and song.mp3 under the audio folder. A negative hash gives eight hex digits, and a
		// URI with no slash keeps its whole text.
		final String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "-" + name).getPath();
	}

	/**
	 * FileDownloader writes to this path until the download is complete.
	 */
	final String createPartialPath(final String fromUri) {
		// Not synchronized itself, but getCachedFilePath is. FileDownloader appends the same
		// suffix to TO_PATH, so both name one file when TO_PATH is this item's path.
		return getCachedFilePath(fromUri) + FileDownloader.PARTIAL_SUFFIX;
	}

	final synchronized void setPartialPath(final String fromUri, final String partialPath) {
		obtainItem(fromUri).partialPath = partialPath;
	}

	final synchronized String getPartialPath(final String fromUri) {
		return getItem(fromUri).partialPath;
	}

	/**
	 * Takes in the other map's items, except where this map already holds a downloaded one.
	 */
	final synchronized void mergeFrom(final AudioCacheMap other) {
		// Both locks are held, so neither map changes during the copy.
		synchronized (other) {
			for (final CacheItem item : other.items.values()) {
				final CacheItem mine = items.get(item.fromUri);
				if ((mine == null) || !mine.downloaded) {
					// The same item object goes into both maps. Putting it counts as use, so
					// merged items move to the recent end and may evict older ones.
					items.put(item.fromUri, item);
				}
			}
		}
	}
}
