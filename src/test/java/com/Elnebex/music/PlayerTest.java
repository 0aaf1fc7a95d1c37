/*
 * Opens the Audioplayer_1594750161_9381d2f594 activity under Robolectric, runs the playlist
 * manager request it sends, then checks the grid it fills and the dialogs or toast shown when an
 * entry is chosen. Each test resets the host, clears the shared playlist and creates an empty
 * song.mp3 in app files, so its tags come only from ShadowMediaMetadataRetriever entries keyed by
 * that path. saveSongs writes a two-entry playlist under the player's own file name before the
 * activity opens, so the player loads that list instead of building the default one.
 */
package com.Elnebex.music;

import static com.Elnebex.music.TestHost.app;
import static com.Elnebex.music.TestHost.idle;
import static com.Elnebex.music.TestHost.idleUntil;
import static com.Elnebex.music.TestHost.runNextService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The player screen, started as the launcher starts it, with its playlist manager run for it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * An empty file, so retriever data comes only from shadow entries added per test.
	 */
	private File song;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		// The shared playlist is static, so it is cleared here; otherwise a list left by another
		// test would be reused.
		Audioplayer_1594750161_9381d2f594_PlaylistManager.setSharedPlaylist(null);
		song = new File(app().getFilesDir(), "song.mp3");
		assertTrue(song.createNewFile());
	}

	/** Opens the player and runs the playlist load it asks for; returns its list. */
	private RecyclerView open() throws Exception {
		final Audioplayer_1594750161_9381d2f594 player =
			Robolectric.buildActivity(Audioplayer_1594750161_9381d2f594.class).setup().get();
		// Runs the one manager request the activity sends on start; the list fills on the main
		// looper afterwards, hence the wait.
		runNextService();
		final RecyclerView list = player.findViewById(R.id.playlist);
		idleUntil(() -> list.getChildCount() > 0);
		return list;
	}

	private String text(final RecyclerView list, final int position) {
		// Takes each child to be a TextView; position counts attached children.
		return ((TextView) list.getChildAt(position)).getText().toString();
	}

	/** Saves a playlist of the local song and a remote entry, as the player's own file. */
	private void saveSongs() {
		final Playlist playlist = new Playlist("playlist", "Music");
		playlist.entries.add(new AudioItem(song.getPath(), "Song", "", "mp3"));
		playlist.entries.add(new AudioItem("https://example.com/music/remote.mp3", "Remote", "", "mp3"));
		// The manager saves whatever the shared playlist holds, so it is set before the SAVE runs.
		Audioplayer_1594750161_9381d2f594_PlaylistManager.setSharedPlaylist(playlist);
		// handleIntent runs the SAVE inline, so the file exists before the player opens.
		Robolectric.buildIntentService(Audioplayer_1594750161_9381d2f594_PlaylistManager.class,
			new Intent(Audioplayer_1594750161_9381d2f594_PlaylistManager.getActionPrefix() + "action.SAVE")
				.putExtra("com.example.music.PlaylistManager.extra.FILENAME", Audioplayer_1594750161_9381d2f594.PLAYLIST_FILENAME))
			.create().handleIntent();
	}

	@Test
	public void firstRunBuildsThePlaylistAndLaterRunsLoadIt() throws Exception {
		// With no saved file, the first start's request is followed by an EXPAND request, which
		// builds the list from resources.
		Robolectric.buildActivity(Audioplayer_1594750161_9381d2f594.class).setup();
		runNextService();
		final Intent expand = runNextService();
		assertTrue(expand.getAction().endsWith("action.EXPAND"));

		// Clearing the shared playlist makes the second start read the saved file; it sends no
		// further request and shows three entries in two columns.
		Audioplayer_1594750161_9381d2f594_PlaylistManager.setSharedPlaylist(null);
		final RecyclerView list = open();
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Morning Walk", text(list, 0));
		assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aLargeScreenGetsMoreColumns() throws Exception {
		// Under xlarge-land the grid uses three columns, and removing and re-adding the list keeps
		// that count.
		saveSongs();
		final RecyclerView list = open();
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

		final ViewGroup parent = (ViewGroup) list.getParent();
		parent.removeView(list);
		parent.addView(list);
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	public void choosingAnEntryShowsItsDetails() throws Exception {
		// Tags set for the song's path; a duration of 61000 ms shows as 01:01 in the details.
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tunes");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
		saveSongs();
		final RecyclerView list = open();

		list.getChildAt(0).performClick();
		// A progress dialog shows while the tags load; the details dialog appears once the
		// progress dialog is gone.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		final AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(details.isShowing());
		assertEquals("Song\nArtist: Ada\nAlbum: Tunes\nGenre: Jazz\nDuration: 01:01\n",
			shadowOf(details).getMessage().toString());

		// The remote entry has no local file: its title alone.
		details.dismiss();
		// Its details need only idle, with no progress wait, and show empty tags and a 00:00
		// duration.
		list.getChildAt(1).performClick();
		idle();
		final AlertDialog remote = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remote\nArtist: \nAlbum: \nGenre: \nDuration: 00:00\n", shadowOf(remote).getMessage().toString());
		assertTrue(remote.isShowing());

		// Choosing the tagged entry again shows its own details, not the remote entry's.
		remote.dismiss();
		list.getChildAt(0).performClick();
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		final AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Song\nArtist: Ada\nAlbum: Tunes\nGenre: Jazz\nDuration: 01:01\n",
			shadowOf(again).getMessage().toString());
		assertTrue(again.isShowing());
	}

	@Test
	public void anUnreadableTrackShowsAToast() throws Exception {
		// Opening the song's data source throws, so choosing it shows a toast instead of the
		// details.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.getPath()), new IllegalArgumentException("bad"));
		saveSongs();
		final RecyclerView list = open();

		list.getChildAt(0).performClick();
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity) list.getContext()).getDialogById(3));
	}
}
