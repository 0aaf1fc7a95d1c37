package com.Elnebex.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service that holds the cache map for the current cache file. It starts
 * downloads, loads, saves and merges through other services, and relays their local broadcasts as
 * AudioCache broadcasts through the receivers registered in onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	// Static Members
	private static Map<String, AudioCacheMap> cacheMaps = null;
	static int getMaxCacheSize() {
		return 1024;
	}

	// Members
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private long lastModifiedTime, lastSavedTime;
	private long savingStartTime;
	private String currentFileName = "", savingFileName, loadingFileName, pendingFileName = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private Set<String> pendingDownloads;
	private int activeDownloads;
	private StatusListener listener;

	/*
	 * Called when the file of a cache map item has been deleted, or failed to be.
	 */
	private AudioCacheMap.DeleteCallback mapDeleteListener =
		new AudioCacheMap.DeleteCallback() {

			@Override
			public final void onDelete(final String fromUri, final String toPath, final boolean success) {

				// Broadcast success if the item was removed.
				if (success) {
					broadcastDeleted(fromUri, toPath);
				} else {
					broadcastErrorMessage(fromUri,
						getString(R.string.unable_to_delete_file, toPath));
				}
			}
		};

	/**
	 * Declared after mapDeleteListener on purpose: field initializers run in declaration order, so
	 * the delete callback is already set when this map is built. statusListener is declared later,
	 * so it is attached in onCreate instead.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);

	// Audio cachemap status change listener
	private StatusListener statusListener =
		new StatusListener() {

			@Override
			public final void onStatusChanged(final String fileName, final CacheItem.State cacheState) {
				// Every status change marks the cache dirty for isModifiedSinceSave, which
				// SAVE_CACHE with ONLY_IF_CHANGED and every release of the last download consult.
				lastModifiedTime = System.currentTimeMillis();
				final Intent intent = new Intent();
				intent.setAction("com.example.music.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.example.music.extra.STATUS", cacheState.name());
				intent.putExtra("com.example.music.extra.FILE", fileName);
				localBroadcastManager.sendBroadcast(intent);

				if (listener != null) {
					listener.onStatusChanged(fileName, cacheState);
				}
			}
		};

	// Constructor

	public AudioCacheService() {
		// Required empty constructor
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Create a local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

		// Let NetworkUtil reach the connectivity service
		NetworkUtil.context = getApplicationContext();

		// Get a reference to the notification manager
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Create notification channels for Oreo
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			// Create the channel
			final NotificationChannel channel =
				new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW); // NOTE: audio cache channel is LOW

			// Configure it
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			// Register it
			notificationManager.createNotificationChannel(channel);
		}

		// Create the cache map
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);
		}
		// Attached here rather than in the field initializer, which runs before statusListener is
		// assigned.
		cacheMap.statusListener = statusListener;

		// Register for cache download broadcasts
		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter("com.example.music.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.music.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.music.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.music.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// Register for audio cache saver broadcasts
		if (saverReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter("com.example.music.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.music.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}

		// Register for audio cache loader broadcasts
		if (loaderReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.example.music.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.music.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		// Register for audio cache updater broadcasts
		if (updaterReceiver == null) {

			final IntentFilter intentFilter =
				new IntentFilter("com.example.music.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.music.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {

		// Remove broadcast receivers
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Flush all cache maps
		saveIfChanged();

		// Release the cache map
		if (cacheMap != null) {
			// The map may still live in the static cacheMaps after this instance ends. Clearing
			// the callbacks stops it calling into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Get the action and perform it
		final String action = intent.getAction();
		if (action.equals("com.example.music.AudioCache.action.START")) {
			// We are now started and ready to use
		} else if (action.equals("com.example.music.AudioCache.action.LOAD_CACHE")) {

			// Get the filename
			String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");

			// If no filename, get the currently selected filename
			if (((fileName == null) || (fileName.length() == 0)) &&
			    (currentFileName != null) && (currentFileName.length() > 0)) {
				fileName = currentFileName;
			}

			// Load the cache
			startLoader(fileName);
		} else if (action.equals("com.example.music.AudioCache.action.SAVE_CACHE")) {

			// Get the filename
			String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");

			// If no filename, get the currently selected filename
			if (((fileName == null) || (fileName.length() == 0)) &&
			    (currentFileName != null) && (currentFileName.length() > 0)) {
				fileName = currentFileName;
			}

			// Get the option for checking for modification
			final boolean saveOnlyIfChanged =
				intent.getBooleanExtra("com.example.music.extra.ONLY_IF_CHANGED", false);

			// Save the cache!
			if (!saveOnlyIfChanged || isModifiedSinceSave()) {
				saveCacheFor(fileName);
			}
		} else if (action.equals("com.example.music.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.example.music.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.example.music.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent =
				intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.example.music.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// Don't restart the service if it gets killed
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {

		// Allow onRebind to be called on subsequent rebinds
		return true;
	}

	// Static methods

	public static void putCacheMap(final String fileName, final AudioCacheMap cacheMap) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	public static AudioCacheMap getCacheMap(final String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	// Private methods

	private static void markFileNotFound(Context context, String fileName) {
		// The key, "notfound_" plus the file name, must match the one mergeCacheFile reads.
		if ((fileName != null) && (fileName.length() > 0)) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private void addPendingDownload(final String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.example.music.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.music.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.music.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String fileName, final String message) {

		// Broadcast the error message
		final Intent intent = new Intent();
		intent.setAction("com.example.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.music.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.example.music.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.example.music.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.music.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.example.music.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times start at 0, so a new instance reports no change until the first status change.
	 * lastSavedTime moves only when the saver confirms SAVED for savingFileName, and then to the
	 * time that save started, so changes made while it ran still count.
	 */
	private boolean isModifiedSinceSave() {
		return (lastModifiedTime > lastSavedTime);
	}

	private void saveCacheFor(final String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * Saves the current file only when a status change happened after the last confirmed save.
	 * With no current file, startSaving ignores the call.
	 */
	private void saveIfChanged() {
		if (isModifiedSinceSave()) {
			saveCacheFor(currentFileName);
		}
	}

	/**
	 * One builder is reused for every download, so text and progress from the last PROGRESS
	 * broadcast stay on it until overwritten; startDownload clears the text first. The channel id
	 * must match the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final boolean isPendingDownload(final String fromUri) {
		return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
	}

	/**
	 * Every call raises activeDownloads. The terminal download broadcasts lower it and drop the
	 * foreground state at 0. All downloads share one notification id, so concurrent downloads show
	 * a single notification.
	 */
	private void showForegroundNotification(final Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A repeat request for the file already loading is ignored until a loader reply clears
	 * loadingFileName. Starting a load also drops a matching name queued in pendingFileName.
	 */
	final void startLoader(String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.example.music.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * The saver intent carries only the name, so the map is published in cacheMaps under that name
	 * first. Only one save runs per name: a request for the name in savingFileName is dropped
	 * until SAVED, CANCELLED or ERROR clears it. Started with startForegroundService, the saver
	 * must call startForeground promptly on Android O and later.
	 */
	private void startSaving(final String fileName, final AudioCacheMap cacheMap) {
		if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null) && !fileName.equals(savingFileName)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, cacheMap);
			intent.putExtra("com.example.music.extra.FILENAME", fileName);
			savingFileName = fileName;
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes fileName's map current. With no stored map, a fresh one is registered and a load is
	 * started; its LOADED reply later merges these entries into the loaded map. A stored map
	 * outlives service instances in the static registry and onDestroy clears its callbacks, so
	 * both are reattached. mergeLoaded folds the outgoing map's items into the stored one.
	 */
	private void switchCurrentFile(final String fileName, final boolean mergeLoaded) {

		AudioCacheMap nextCacheMap = getCacheMap(fileName);
		if (nextCacheMap == null) {
			cacheMap = new AudioCacheMap(getMaxCacheSize(), mapDeleteListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			nextCacheMap.deleteCallback = mapDeleteListener;
			nextCacheMap.statusListener = statusListener;
			if (mergeLoaded && (cacheMap != null) && (nextCacheMap != cacheMap)) {
				nextCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = nextCacheMap;
		}

		currentFileName = fileName;
	}

	// Public methods

	/*
	 * Sets the progress of the given file in the cache.
	 */
	public final void setItemProgress(final String fromUri, final int progress) {
		if (cacheMap != null) {
			cacheMap.setItemProgress(fromUri, progress);
		}
	}

	/*
	 * Sets the progress and state of the given file in the cache.
	 */
	public final void setItemProgressAndState(
		final String fromUri, final int progress, final CacheItem.State cacheState) {

		// Set the progress and state of the given item
		if (cacheMap != null) {
			cacheMap.setItemProgressAndState(fromUri, progress, cacheState);
		}
	}

	/*
	 * Sets the state of the given file within the cache.
	 */
	public final void setItemState(final String fromUri, final CacheItem.State cacheState) {

		// Set the state of the item
		if (cacheMap != null) {
			cacheMap.setItemState(fromUri, cacheState);
		}
	}

	/*
	 * Sets whether the given file is downloaded to the local cache.
	 */
	public final void setItemDownloaded(final String fromUri, final boolean downloaded) {

		// Set the download status of the item
		if (cacheMap != null) {
			cacheMap.setItemDownloaded(fromUri, downloaded);
		}
	}

	/*
	 * Loads the given cache file to merge it into the current one and delete it,
	 * unless it was found missing before or is the current file.
	 */
	public final void mergeCacheFile(final String fileName) {
		// Skips the current file and files marked missing by an earlier merge. The receiver reads
		// MERGE_AND_DELETE from the loader's reply to route it to merge().
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound && !fileName.equals(currentFileName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.music.extra.FILENAME", fileName);
				intent.putExtra("com.example.music.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * fileName must not be null. There are three cases. The same file does nothing. With a current
	 * file, its map is stored and saved, then the switch happens without a merge. With no current
	 * file yet, the items gathered so far are merged into the new file's map.
	 */
	public final void selectFile(final String fileName) {
		if (fileName.length() > 0) {

			// Select the new file, loading it as needed
			if (cacheMap != null) {

				// If we're already selected then we have nothing to do
				if (fileName.equals(currentFileName)) {
					return;
				}

				// Stash the current cache map
				if ((currentFileName != null) && (currentFileName.length() > 0)) {

					// Put the current cacheMap, flush to disk
					putCacheMap(currentFileName, cacheMap);
					saveCacheFor(currentFileName);
				} else {

					// Nothing selected yet, so merge the current items into the new file
					switchCurrentFile(fileName, true);
					return;
				}
			}

			// Switch to the new filename, but don't merge since we just stored.
			switchCurrentFile(fileName, false);
		}
	}

	public final boolean download(final String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	public final boolean startDownload(
		final String fromUri, final boolean overwrite,
		final boolean autoplay, final PendingIntent autoplayIntent) {

		// Make sure we're not already downloading it
		if (isPendingDownload(fromUri)) {
			return true;
		}

		// Do we have a cache map & valid url?
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

			// If we're not overwriting and the file is already cached,
			// count this as a success and return now.
			if (!overwrite && cacheMap.hasCacheEntry(fromUri)) {

				// Already in the cache, so notify the app.
				final String toPath = cacheMap.getCachedFilePath(fromUri);
				final File toFile = new File(toPath);
				if (toFile.exists()) {
					cacheMap.setItemState(fromUri, CacheItem.State.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			// Otherwise carry on and download this thing

			// Only download while connected to a network
			if (NetworkUtil.isConnected()) {

				// Mark it as waiting for a download
				cacheMap.setItemState(fromUri, CacheItem.State.QUEUED);

				// Make sure the cache directory exists
				File cacheDirectory = new File(cacheMap.getCacheDirectory());
				cacheDirectory.mkdirs();

				// Assign the partial path for downloading to
				String partialPath = cacheMap.createPartialPath(fromUri);
				cacheMap.setPartialPath(fromUri, partialPath);

				// Start downloading it
				final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.music.extra.TO_PATH", cacheMap.getCachedFilePath(fromUri));
				intent.putExtra("com.example.music.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.music.extra.AUTOPLAY", autoplay);
				// The receivers compare this against currentFileName to tell broadcasts for the
				// active map from those for another file.
				intent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.example.music.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// Never overwrite an existing file
				intent.putExtra("com.example.music.extra.OVERWRITE", false);

				// Make sure the download is compatible
				final ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

				// We're now a foreground service, until the last download ends
				final NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
				notificationBuilder.setContentText("");
				showForegroundNotification(notificationBuilder.build());

				// Start downloading it
				startService(intent);
				// Recorded after the downloader starts. The DOWNLOADING broadcast adds the URI
				// again, which the set ignores.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The outcome arrives later as a
	 * FileDownloader CANCELLED broadcast.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			final CacheItem.State cacheState = cacheMap.getItemState(fromUri);
			if ((cacheState == CacheItem.State.QUEUED) ||
				(cacheState == CacheItem.State.DOWNLOADING)) {
				final Intent intent =
					new Intent("com.example.music.FileDownloader.action.CANCEL",
						   null,
						   getApplicationContext(),
						   FileDownloader.class);
				intent.putExtra("com.example.music.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.music.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * This works only while connected. It returns true whenever the entry exists, before the file
	 * is gone, because deletion runs in a FileDeleteTask and reports through the listener. The
	 * entry stays in the map as READY and not downloaded. When the file is already missing, that
	 * happens at once and no DELETED broadcast is sent.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isConnected()) {
			if (cacheMap.hasCacheEntry(fromUri)) {

				// Delete the file at the cached path
				final String path = cacheMap.getCachedFilePath(fromUri);
				if (path != null && path.length() > 0) {
					final FileDeleteTask.FileDeleteListener listener =
						new FileDeleteTask.FileDeleteListener() {

							@Override public final void onDeleted(final boolean success) {
								if (success) {
									cacheMap.setItemDownloaded(fromUri, false);
									cacheMap.setItemState(fromUri, CacheItem.State.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri,
										getString(R.string.unable_to_delete_file, path));
								}
							}
						};
					final File audioFile = new File(path);
					if (audioFile.exists()) {
						new FileDeleteTask(listener).execute(path);
					} else {
						cacheMap.setItemDownloaded(fromUri, false);
						cacheMap.setItemState(fromUri, CacheItem.State.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getCacheDirectory();
		}
		return "";
	}

	public final CacheItem getItem(final String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(final String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		}
		return false;
	}


	public final boolean hasCacheEntry(final String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasCacheEntry(fromUri);
		}
		return false;
	}

	public final String getCachedFilePath(final String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getCachedFilePath(fromUri);
		}
		return "";
	}

	public final String getPartialPath(final String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPartialPath(fromUri);
		}
		return "";
	}

	/**
	 * Handles loader replies. Replies for loadingFileName clear it, but merge replies never touch
	 * it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// Get the action messsage
			final String action = intent.getAction();

			// New file loaded, replace the cache map with this one.
			if ("com.example.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					// merge() runs only when MERGE_AND_DELETE is set. merge() refuses the current
					// file, so when it succeeds the else-if below is false as well. That branch is
					// therefore reached only by plain loads. A plain load for a file that is not
					// current is left in cacheMaps untouched, and only frees the loading slot.
					if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false) && !merge(fileName)) {
						// Nothing was merged
					} else if (fileName.equals(currentFileName)) {
						// The loaded map is looked up by name in cacheMaps, and items gathered
						// while it loaded are merged into it. lastModifiedTime is then bumped so
						// the next saveIfChanged writes the merged result.
						switchCurrentFile(fileName, true);
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			} else if ("com.example.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.example.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
				// For merge loads a missing file is only remembered, so later merges skip it. No
				// error is broadcast.
				if (intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false)) {
					markFileNotFound(AudioCacheService.this, fileName);
				} else if ((fileName != null) && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.example.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
				// Errors from merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.example.music.extra.MERGE_AND_DELETE", false) &&
				     (fileName != null) && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}

		/**
		 * Folds the current map into the map loaded for fileName, makes that map current under
		 * currentFileName, deletes fileName's file from the app's private files directory and
		 * marks it not found. Returns false, changing nothing, for the current file or when no map
		 * was loaded under that name.
		 */
		private boolean merge(String fileName) {
			boolean merged = false;

			// If we loaded a cache for another file, merge it and make sure we don't re-load it.
			if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {

				AudioCacheMap other = AudioCacheService.getCacheMap(fileName);
				if (other != null) {

					// Merge the current cache map into the loaded one and make it current.
					other.deleteCallback = mapDeleteListener;
					other.statusListener = statusListener;
					if ((other != cacheMap) && (cacheMap != null)) {
						other.mergeFrom(cacheMap);
					}
					cacheMap = other;
					// With no current file name putCacheMap ignores this, and the merged map is
					// held only in cacheMap.
					AudioCacheService.putCacheMap(currentFileName, cacheMap);

					// Remove the file
					final File audioFile = getFileStreamPath(fileName);
					final String filePath = audioFile.getAbsolutePath();
					if (audioFile.exists()) {
						final FileDeleteTask.FileDeleteListener listener =
							new FileDeleteTask.FileDeleteListener() {

								@Override public final void onDeleted(final boolean success) {
									// Nothing to do once the merged file is gone
								}
							};
						new FileDeleteTask(listener).execute(filePath);
					}

					// Mark it not-found, then remove the in-memory map.
					markFileNotFound(AudioCacheService.this, fileName);
					if (cacheMaps != null) {
						cacheMaps.remove(fileName);
					}

					merged = true;
				}
			}
			if (merged) {
				lastModifiedTime = System.currentTimeMillis();
				broadcastLoaded(fileName);
			}
			return merged;
		}
	}

	/**
	 * Every outcome for savingFileName frees the save slot and starts any load queued in
	 * pendingFileName. Replies for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if ("com.example.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					lastSavedTime = savingStartTime;

					// Broadcast the save
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.music.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.music.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";

					// If we have a file queued for loading, load it now
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.example.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";

					// If we have a file queued for loading, load it now
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.example.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.music.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					// If we have a file queued for loading, load it now
					if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles notifications triggered from AudioCacheUpdater
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				// Broadcast that the item is downloaded, and release it if it was pending download.
				{
					final String key = intent.getStringExtra("com.example.music.extra.KEY");
					if ((key != null) && (key.length() > 0)) {
						final String toPath = intent.getStringExtra("com.example.music.extra.PATH");

						// Autoplay if requested
						final boolean autoplay =
							intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent playIntent =
								intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (final PendingIntent.CanceledException ignored) {
									// Intent cancelled so oh well
								}
							}
						}

						// Broadcast a download if pending
						if (isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							broadcastDownloaded(key, toPath);

							// Dismiss the foreground service if we were running
							activeDownloads--;
							// Clamped so a surplus reply cannot drive the count negative. Pending
							// changes are saved before the foreground state is dropped.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						} else {
							broadcastDownloaded(key, toPath);
						}
					}

				}
			} else if ("com.example.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				{
					final String key = intent.getStringExtra("com.example.music.extra.KEY");
					if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Dismiss the foreground service if we were running
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				{
					final String key = intent.getStringExtra("com.example.music.extra.KEY");
					if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Dismiss the foreground service if we were running
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors downloader broadcasts into the cache map and the notification, and ends the
	 * foreground state when the last counted download finishes.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {

			// Get the action performed by the sender.
			final String action = intent.getAction();

			// Handle whether this is for the active cache map
			final String filename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
			// Downloads started here carry the file name that was current when they were
			// requested. After selectFile switches files, their later broadcasts no longer count
			// as active, even if the current map still has the item.
			final boolean isActiveCacheMap = ((filename != null) && filename.equals(currentFileName));

			/*
			 * Downloads started for another cache file are handed to the
			 * updater once done, so that file records them too.
			 */
			if ("com.example.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
				// Broadcasts for another cache file still apply when the current map knows the
				// URI. Otherwise they are ignored here.
				if ((fromUri != null) && (fromUri.length() > 0) &&
					(isActiveCacheMap || cacheMap.hasItem(fromUri))) {

					// We've started downloading the item
					final String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
					cacheMap.setItemState(fromUri, CacheItem.State.DOWNLOADING);
					addPendingDownload(fromUri);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.example.music.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.example.music.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.example.music.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.example.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {

					// File just downloaded and saved to cache
					if ((isActiveCacheMap || cacheMap.hasItem(fromUri))) {

						// Mark it downloaded
						final String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
						cacheMap.setItemDownloaded(fromUri, true);
						cacheMap.setItemState(fromUri, CacheItem.State.DOWNLOADED);

						// Start playing if it was autoplay
						final boolean autoplay = intent.getBooleanExtra("com.example.music.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent playIntent =
								intent.getParcelableExtra("com.example.music.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (final PendingIntent.CanceledException ignored) {
									// Intent cancelled so oh well
								}
							}
						}

						// Release the foreground service if this download was ours
						boolean doRelease = isActiveCacheMap || isPendingDownload(fromUri);
						// The entry is dropped whether or not this instance releases the download.
						// A later SAVED reply from the updater for the same key then finds nothing
						// pending and does not lower activeDownloads a second time.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (doRelease) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Let the updater mark it downloaded in its own cache file
					if (!isActiveCacheMap) {
						final String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
						if ((filename != null) &&
						    !filename.isEmpty() &&
						    (fromUri != null) &&
						    !fromUri.isEmpty() &&
						    (toPath != null) &&
						    !toPath.isEmpty()) {
							final Intent updaterIntent =
								new Intent("com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED",
									   null,
									   getApplicationContext(),
									   AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.example.music.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.example.music.extra.KEY", fromUri);
							updaterIntent.putExtra("com.example.music.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.example.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
					(isActiveCacheMap || cacheMap.hasItem(fromUri))) {
					final long bytesRead =
						intent.getLongExtra("com.example.music.extra.PROGRESS_BYTES", 0);
					final long totalBytes =
						intent.getLongExtra(
							"com.example.music.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.example.music.extra.TO_PATH");
					String beautyFileName = "";
					if (toPath != null) {
						// Show only the file name, after the last slash or backslash
						beautyFileName = toPath;
						// Takes the part after the last '/', or after the last '\\' when there is
						// no '/'. For example, "/music/a/song.mp3" gives "song.mp3", and a path
						// with neither separator is shown whole.
						int separatorIndex = beautyFileName.lastIndexOf('/');
						if (separatorIndex < 0) {
							separatorIndex = beautyFileName.lastIndexOf('\\');
						}
						if (separatorIndex >= 0) {
							beautyFileName = beautyFileName.substring(separatorIndex + 1);
						}
					}
					final NotificationCompat.Builder notificationBuilder =
						getNotificationBuilder();
					notificationBuilder.setContentText(beautyFileName);
					// The casts keep sizes up to Integer.MAX_VALUE bytes unchanged. A total of 0
					// with indeterminate false shows no bar. notify uses the startForeground id,
					// so it updates the foreground notification in place.
					notificationBuilder.setProgress((int)totalBytes, (int)bytesRead, false);
					final Notification notification = notificationBuilder.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.example.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
					(isActiveCacheMap || cacheMap.hasItem(fromUri))) {
					cacheMap.setItemState(fromUri, CacheItem.State.CANCELLED);
					// As with DOWNLOADED, active-map downloads lower the counter even when they
					// are not in pendingDownloads.
					if (isActiveCacheMap || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.music.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.music.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
					(isActiveCacheMap || cacheMap.hasItem(fromUri))) {
					cacheMap.setItemState(fromUri, CacheItem.State.ERROR);
					final String message = intent.getStringExtra("com.example.music.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						broadcastErrorMessage(fromUri, message);
					} else {
						broadcastError();
					}
					if (isActiveCacheMap || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
