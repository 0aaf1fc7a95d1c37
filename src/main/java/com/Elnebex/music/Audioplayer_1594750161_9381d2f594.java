/*
 * Drives the list screen through local broadcasts. onCreate asks the playlist manager to load, and
 * the receiver either starts an expand-and-save on PLAYLIST_NOT_LOADED or copies the shared
 * playlist's entries into the list. Tapping an entry shows its details at once or reads its tags
 * on a background thread, whose listener posts the result to the UI thread. The detail fields are
 * shared state: each display path resets and fills them, formats trackDetails, drops dialog 2 and
 * shows it again, so onCreateDialog builds it from the new text.
 */
package com.Elnebex.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The player screen and the app's start. It loads its playlist, or on the first run builds it from
 * the bundled arrays and saves it, lists the entries, and shows the details of the one chosen:
 * dialog 3 while its tags are read, then dialog 2.
 */
public class Audioplayer_1594750161_9381d2f594 extends Activity
{
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * Taken from the playlist manager, so the actions sent and filtered here match the ones it
	 * uses.
	 */
	private static final String PREFIX = Audioplayer_1594750161_9381d2f594_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.example.music.PlaylistManager.extra.";

	// The details of the chosen track, shown by dialog 2.
	String title = "";
	String artist = "";
	String album = "";
	String genre = "";
	String extra = "";
	long duration;
	boolean showDetails;
	/**
	 * Cleared before each tag read and set by TrackDataListener on certain errors. The background
	 * thread checks it after the load to decide on the error toast.
	 */
	volatile String loadError;
	/**
	 * The message of dialog 2, rebuilt by updateTrackDetails.
	 */
	private String trackDetails = "";

	/**
	 * Backs the adapter and is refilled completely on each loaded or expanded broadcast.
	 */
	private final ArrayList<AudioItem> items = new ArrayList<>();
	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
	{
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(android.R.layout.simple_list_item_1, parent, false)) {};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
		{
			((TextView) holder.itemView).setText(items.get(position).title);
			// The position is read when clicked, not when bound, so a holder that has been rebound
			// or moved opens the entry it now shows.
			holder.itemView.setOnClickListener(view -> showTrackDetails(items.get(holder.getAdapterPosition())));
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both go to the else branch, so the list fills
			// after either a load or a first-run expand.
			if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				// First run: build the playlist from the bundled arrays and save it.
				Audioplayer_1594750161_9381d2f594_PlaylistManager.setSharedPlaylist(
					new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
				// Names the file that onCreate loads, with SAVE_AFTER_EXPANDING true, together
				// with the four parallel resource arrays.
				startService(new Intent(PREFIX + "action.EXPAND", null, context,
					Audioplayer_1594750161_9381d2f594_PlaylistManager.class)
					.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
					.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			}
			else
			{
				// Copies the entries into this activity's own list, which changes only here, on
				// the main thread where local broadcasts arrive.
				items.clear();
				items.addAll(Audioplayer_1594750161_9381d2f594_PlaylistManager.getSharedPlaylist().entries);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		RecyclerView playlist = findViewById(R.id.playlist);
		playlist.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		playlist.setAdapter(adapter);

		// Registered before the load request starts, so no reply can arrive before the receiver is
		// listening.
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1594750161_9381d2f594_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered so later playlist broadcasts do not reach a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Reads the tags of the item's local file off the UI thread while dialog 3 shows. An item with
	 * no local file shows its title and duration alone.
	 */
	void showTrackDetails(final AudioItem item)
	{
		// A null path, a missing file or a directory skips the tag read.
		if ((item.file == null) || !new File(item.file).isFile())
		{
			new TitleAndDurationDisplay(this, item).run();
			return;
		}
		// Dialog 3 is the indeterminate progress dialog, and every path that follows removes it.
		showDialog(3);
		// Cleared before the thread starts, so an error from an earlier track is not reported
		// again.
		loadError = null;
		new Thread(() -> {
			// The loader runs on this new thread, and loadError is checked only after run returns.
			new TrackDataLoader(item.file, new TrackDataListener(this, item)).run();
			if (loadError != null)
			{
				runOnUiThread(new TrackInfoErrorToast(this));
			}
		}).start();
	}

	/**
	 * Called off the UI thread with the tags read for the item.
	 */
	void handleTrackData(AudioItem item, TrackData trackData)
	{
		// Called off the UI thread, and the duration is kept on the item, so a later save of the
		// playlist writes it.
		item.duration = trackData.duration;
		TrackInfo trackInfo = new TrackInfo(trackData.artist, trackData.album, trackData.genre);
		// trackInfo is built here and captured, so the UI thread shows exactly these values.
		runOnUiThread(() -> new TrackInfoDisplay(this, item).onTrackInfo(trackInfo));
	}

	/**
	 * Called by both display paths before they fill the fields, so no value survives from an
	 * earlier track.
	 */
	void resetTrackDetails()
	{
		title = "";
		artist = "";
		album = "";
		genre = "";
		extra = "";
		duration = 0;
		showDetails = false;
		trackDetails = "";
	}

	void updateTrackDetails()
	{
		// Example: a duration of 185000 ms becomes 185 seconds before formatting. The string takes
		// title, artist, album, genre, time and extra in that order.
		trackDetails = getString(R.string.track_details, title, artist, album, genre,
			DateUtils.formatElapsedTime(duration / DateUtils.SECOND_IN_MILLIS), extra);
	}

	/**
	 * Drops dialog 2, so that its next showing is made anew from the current details.
	 */
	void refreshDetailsState()
	{
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (3 == id)
		{
			// Indeterminate, since the tag read reports no progress.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			return progress;
		}
		if (2 == id)
		{
			// The message is fixed when the dialog is created, which is why refreshDetailsState
			// removes it before each showing.
			return new AlertDialog.Builder(this)
				.setMessage(trackDetails)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Passes loaded track data to the player together with the item given at construction.
	 */
	static final class TrackDataListener implements TrackDataLoader.LoadListener {

		TrackDataListener(Audioplayer_1594750161_9381d2f594 player, AudioItem item) {
			this.outer = player;
			this.item = item;
		}

		@Override
		public final void onLoaded(TrackData trackData) {
			outer.handleTrackData(item, trackData);
		}

		@Override
		public final void onError(String message, int code) {
			// Only ERROR_NOT_READ and ERROR_NOT_OPENED store the message in loadError. Other errors are
			// dropped.
			if(code == TrackDataLoader.ERROR_NOT_READ || code == TrackDataLoader.ERROR_NOT_OPENED)
				outer.loadError = message;
		}

		final Audioplayer_1594750161_9381d2f594 outer;
		final AudioItem item;
	}

	/**
	 * Fills the detail fields from a track's tags and shows dialog 2. handleTrackData runs it on
	 * the UI thread.
	 */
	static final class TrackInfoDisplay implements TrackInfoListener {

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Resets the details before filling them, so no field from a previous track remains. A
			// null trackInfo leaves artist, album and genre empty.
			outer.removeDialog(3);
			outer.resetTrackDetails();
			outer.title = item.title;
			if(trackInfo != null)
			{
				outer.artist = trackInfo.artist;
				outer.album = trackInfo.album;
				outer.genre = trackInfo.genre;
			} else
			{
				outer.artist = "";
				outer.album = "";
				outer.genre = "";
			}
			outer.extra = "";
			outer.duration = item.duration;
			outer.updateTrackDetails();
			outer.showDetails = true;
			// Removing the old dialog makes the next showDialog create it again from the new
			// trackDetails.
			outer.refreshDetailsState();
			// Dialog 2 is shown only after showDetails and the details state are updated.
			outer.showDialog(2);
		}

		TrackInfoDisplay(Audioplayer_1594750161_9381d2f594 player, AudioItem item) {
			this.outer = player;
			this.item = item;
		}

		final Audioplayer_1594750161_9381d2f594 outer ;
		final AudioItem item;
	}

	/**
	 * Shows the title and stored duration when there is no local file. showTrackDetails runs it
	 * directly on the UI thread.
	 */
	static final class TitleAndDurationDisplay implements Runnable {

		TitleAndDurationDisplay(Audioplayer_1594750161_9381d2f594 player, AudioItem item) {
			this.outer = player;
			this.item = item;
		}

		@Override
		public final void run() {
			// Like the track-info path, but artist, album and genre are always left empty. Here
			// refreshDetailsState runs before the fields and showDetails are set.
			outer.removeDialog(3);
			outer.resetTrackDetails();
			// Removing dialog 2 this early still works because its text is read only when
			// showDialog creates it, after updateTrackDetails.
			outer.refreshDetailsState();
			outer.title = item.title;
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
			outer.extra = "";
			outer.duration = item.duration;
			outer.updateTrackDetails();
			outer.showDetails = true;
			outer.showDialog(2);
		}

		final Audioplayer_1594750161_9381d2f594 outer ;
		final AudioItem item;
	}

	/**
	 * Posted to the UI thread when a load has stored an error in loadError.
	 */
	static final class TrackInfoErrorToast implements Runnable {

		TrackInfoErrorToast(Audioplayer_1594750161_9381d2f594 player) {
			this.outer = player;
		}

		@Override
		public final void run() {
			// Closes dialog 3 before showing the failure message as a toast.
			outer.removeDialog(3);
			// Shows a fixed string, and the text in loadError is not displayed.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audioplayer_1594750161_9381d2f594 outer;
	}
}
