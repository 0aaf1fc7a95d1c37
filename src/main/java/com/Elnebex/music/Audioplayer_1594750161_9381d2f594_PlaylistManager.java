/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: queued requests are
 * handled one at a time on a worker thread, while a cancel is acted on at once on the main thread
 * in onStartCommand. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static readStatus, isExpanding and similar helpers can report progress
 * to other components. A load reads a file into the static sharedPlaylist. An expand builds a new
 * playlist from that shared one plus string-array resources and may then save it, and a save
 * writes the shared playlist. Each outcome is announced by a local broadcast carrying the
 * filename, playlist id or status name, and the volatile loader and expander fields let a cancel
 * or onDestroy reach work in progress.
 */
package com.Elnebex.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594750161_9381d2f594_PlaylistManager extends IntentService
{
	/**
	 * Request actions accepted by onHandleIntent; CANCEL is acted on only in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent after each request; ERROR and PLAYLIST_NOT_LOADED carry the
	 * status name under EXTRA_STATUS.
	 */
	private static final String PLAYLIST_LOADED = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by request intents and result broadcasts; unlike the actions, they do not
	 * start with getActionPrefix().
	 */
	private static final String EXTRA_FILENAME = "com.example.music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.example.music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file holding the persisted status under the STATUS key.
	 */
	private static final String settingsId = "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the current or last request, kept in fields so onStartCommand and
	 * onDestroy can mark them cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status passed to setStatus; the same value is persisted for the static helpers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	// The most recently loaded or expanded playlist, shared with other components.
	private static Playlist sharedPlaylist;

	public Audioplayer_1594750161_9381d2f594_PlaylistManager()
	{
		super("Audioplayer_1594750161_9381d2f594_PlaylistManager");
	}

	/**
	 * With the age extra at 0, loadPlaylist skips the staleness test; a load intent without the
	 * extra gets one day from the default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594750161_9381d2f594_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the age check, overriding
														// the default of one day.
		return intent;
	}

	/**
	 * Opens the file, checks its timestamp against maxAgeMilliseconds and only then reads it,
	 * returning null on cancellation, failure, staleness, a missing file or an I/O error. When the
	 * loader reports cancelled or failed, no status is set here and it stays as the caller left
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();

		if (null != storage)
		{
			try
			{
				// Taken before opening, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				if (storage.isCancelled() || storage.hasFailed())
				{
				}
				else
				{
					// Example: with a one-day limit (86400000 ms), a file stamped two days earlier
					// gives an age of 172800000, which is over the limit and marked STALE; a
					// timestamp in the future gives a negative age and is STALE too. A limit of 0
					// or less turns the test off.
					long age = now - storage.timestamp;
					boolean testAge = (0 < maxAgeMilliseconds);
					if (testAge && ((0 > age) || (maxAgeMilliseconds < age)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service receives the playlist before onHandleIntent publishes
						// it in sharedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// This handler comes before the IOException one, which it extends, so a missing
				// file is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been persisted yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(settingsId, Context.MODE_PRIVATE);
		if (null != settings)
		{
			if (settings.contains(STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	// Usable by other classes
	public static String getActionPrefix()
	{
		// Common start of every action and broadcast string declared above, so receivers can match
		// them.
		return "com.example.music.Audioplayer_1594750161_9381d2f594.PlaylistManager.";
	}

	/**
	 * Lets other code publish a playlist that a later expand or save request will start from.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new loader wrapping it. On success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED; with a null playlist, a null or empty filename, or an IOException
	 * it sets ERROR_SAVING and sends an ERROR broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((null != playlist)
		 	&& ((null != filename) && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistLoader(playlist);
			if (null == storage)
			{
				return;
			}
			try
			{
				storage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the success path from falling through to the error report
				// below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Persist the status so that other components can read it.
		saveStatus(STATUS, status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(settingsId, Context.MODE_PRIVATE);
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit writes to disk before returning, on whichever thread called setStatus,
				// which is the worker thread for requests handled in onHandleIntent.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which step failed; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// Usable by other classes
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component holding a Context, even when no instance of this service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.EXPANDING == status) ? true : false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.LOADING == status)
			|| (PlaylistStatus.EXPANDING == status)) ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.SAVING == status)
				|| (PlaylistStatus.EXPANDING == status)) ? true : false;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onHandleIntent and the methods it calls use this manager for every result broadcast, so
		// it must exist before the first request.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Handler for Intent delivered using startService()
	/* This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to 
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the filename is checked, so a missing name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				// Attempt to load
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
					, DateUtils.DAY_IN_MILLIS);

				if ((null == filename) || "".equals(filename))
				{
					// Report that there is no playlist to load, then quit.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// A cancel can be seen through the flag or through the loader or expander that
				// onStartCommand marked; any of them overrides a successful load, so no playlist
				// is published.
				if (cancelled
					|| ((null != storage) && storage.isCancelled())
					|| ((null != expander) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist covers stale, missing, failed and errored loads; receivers of
				// PLAYLIST_NOT_LOADED tell them apart by the status name.
				if (null != playlist)
				{
					if (null != playlist)
					{
						Intent intentLoaded = new Intent();
						intentLoaded.setAction(PLAYLIST_LOADED);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set this before broadcasting so we definitely have the new playlist in place.
						sharedPlaylist = playlist;
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentLoaded);
					}
				}
				else
				{
					Intent intentNotLoaded = new Intent();
					intentNotLoaded.setAction(PLAYLIST_NOT_LOADED);
					intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
					intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentNotLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is persisted first, so isExpanding and the other helpers report it for
				// the whole expansion.
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts only from a playlist already published by a load, an earlier
				// expand or setSharedPlaylist; without one, ERROR_EXPANDING is broadcast with no
				// id.
				Playlist sharedPlaylist = getSharedPlaylist();
				if (null != sharedPlaylist)
				{
					String id = sharedPlaylist.id;
					
					// Expand the playlist
					Playlist playlist = null;
					
					// Absent resource ids default to 0, for which getStringArray throws
					// Resources.NotFoundException.
					int idFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	 		        int idTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	 		        int idDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	 		        int idTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING extra set to
					// true.
					boolean saveAfterExpanding = (!"".equals(filename))	//if no filename, don't save
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sharedPlaylist.id);
						// continue below, which reports the failed expansion as well
					}
					else if (null != sharedPlaylist)
					{
						Resources resources = this.getResources();
						if (null != resources)
						{
							// The expander takes the shared playlist's id, title, entries, groups,
							// current index and options, and expand receives the four string
							// arrays read from resources.
							expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
							if (null != expander)
							{
								String[] files = resources.getStringArray(idFiles);
								String[] titles = resources.getStringArray(idTitles);
								String[] descriptions = resources.getStringArray(idDescriptions);
								String[] trackTypes = resources.getStringArray(idTrackTypes);
								expander.entries = sharedPlaylist.entries;
								expander.groups = sharedPlaylist.groups;
								expander.currentIndex = sharedPlaylist.currentIndex;
								expander.options = sharedPlaylist.options;
								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Checked before the result, so a cancel that reached the expander wins even
					// if a playlist was produced.
					if ((null != expander) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service gets the expanded playlist before sharedPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);

						Intent intentExpanded = new Intent();
						intentExpanded.setAction(PLAYLIST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set this before broadcasting so we definitely have the updated playlist in place.
						Audioplayer_1594750161_9381d2f594_PlaylistManager.sharedPlaylist = playlist;
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentExpanded);

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is currently shared; when there is none, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing - this action is handled in onStartCommand() instead of onHandleIntent().
			}
		}
	}
	
	// Runs on the main thread when a request arrives, before the intent is queued
	// for onHandleIntent(), so a cancellation takes effect while a request is being handled.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The loader and expander are marked directly because the worker thread may be busy inside
		// them; the cancel intent is still queued by super and then ignored by onHandleIntent.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != storage)
				storage.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			if (null != expander)
				expander.cancel();
			stopSelf();			// doesn't wait
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// The SAVING check lets a write started by savePlaylist continue; other reading or writing
		// is marked cancelled.
		if ((PlaylistStatus.SAVING != status)
			&& (null != storage)
			&& (storage.isReading() || storage.isWriting()))
		{
			// Stop the unfinished work of the loader unless a save is in progress.
			storage.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if ((null != expander)
			&& (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
