/*
 * Runs the same tests against Audioplayer_1594750160_a08d152822_PlaylistManager and
 * Audioplayer_1594750161_9381d2f594_PlaylistManager, chosen by the parameter. The constructor
 * fixes which static accessors to use for the current playlist, status, action prefix and load
 * intent, so setCurrent, current, readStatus and loadRequest work for either class. Each request
 * runs inline through handleIntent followed by idle, and outcomes are read back from the recorded
 * broadcasts, the static playlist and the stored status.
 */
package com.Elnebex.music;

import static com.Elnebex.music.TestHost.app;
import static com.Elnebex.music.TestHost.idle;
import static com.Elnebex.music.TestHost.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Both playlist managers, sent intents the way another component sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String EXTRA = "com.example.music.PlaylistManager.extra.";

	/**
	 * name = "{0}" labels each run with the manager class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{Audioplayer_1594750160_a08d152822_PlaylistManager.class},
			{Audioplayer_1594750161_9381d2f594_PlaylistManager.class}});
	}

	private final Class<? extends IntentService> manager;
	/**
	 * True for Audioplayer_1594750160_a08d152822_PlaylistManager; every helper branches on it to
	 * pick that class's static methods or the other's.
	 */
	private final boolean first;
	private final String prefix;
	private List<Intent> broadcasts;

	public PlaylistManagerTest(final Class<? extends IntentService> manager) {
		this.manager = manager;
		first = (manager == Audioplayer_1594750160_a08d152822_PlaylistManager.class);
		prefix = first ? Audioplayer_1594750160_a08d152822_PlaylistManager.getActionPrefix()
			: Audioplayer_1594750161_9381d2f594_PlaylistManager.getActionPrefix();
	}

	@Before
	public void setUp() throws ReflectiveOperationException {
		TestHost.reset();
		// The current playlist is static and outlives a test, so it is cleared first.
		setCurrent(null);
		// Records only these five broadcasts under the manager's own prefix.
		broadcasts = TestHost.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
			prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	private void setCurrent(final Playlist playlist) {
		if (first) {
			Audioplayer_1594750160_a08d152822_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Audioplayer_1594750161_9381d2f594_PlaylistManager.setSharedPlaylist(playlist);
		}
	}

	private Playlist current() {
		return first ? Audioplayer_1594750160_a08d152822_PlaylistManager.getCurrentPlaylist()
			: Audioplayer_1594750161_9381d2f594_PlaylistManager.getSharedPlaylist();
	}

	private PlaylistStatus readStatus() {
		return first ? Audioplayer_1594750160_a08d152822_PlaylistManager.readStatus(app())
			: Audioplayer_1594750161_9381d2f594_PlaylistManager.readStatus(app());
	}

	private Intent request(final String action) {
		// An explicit intent to the manager class, with the action built from its prefix,
		// "action." and the name.
		return new Intent(prefix + "action." + action, null, app(), manager);
	}

	private Intent loadRequest(final String filename) {
		return first ? Audioplayer_1594750160_a08d152822_PlaylistManager.createLoadIntent(app(), filename)
			: Audioplayer_1594750161_9381d2f594_PlaylistManager.createLoadIntent(app(), filename);
	}

	private Intent expandRequest() {
		// Passes all four array resource ids; on its own, with no current playlist, this request
		// fails with ERROR_EXPANDING.
		return request("EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private void handle(final Intent intent) {
		// Builds a fresh service instance for each request and runs onHandleIntent inline; idle
		// then delivers the broadcasts it sent.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		idle();
	}

	private String status(final String broadcast) {
		return last(broadcasts, prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
	}

	private void save(final String id, final String filename) {
		final Playlist playlist = new Playlist(id, "Mix");
		playlist.entries.add(new AudioItem("/music/a.mp3", "A", "first", "mp3"));
		playlist.options.put("shuffle", "on");
		setCurrent(playlist);
		handle(request("SAVE").putExtra(EXTRA + "FILENAME", filename));
		// Clears the current playlist after saving, so a later load must read the file.
		setCurrent(null);
	}

	@Test
	public void loadMakesASavedPlaylistCurrent() {
		save("mix", "list");
		assertEquals("list", last(broadcasts, prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

		handle(loadRequest("list"));
		assertEquals("mix", last(broadcasts, prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Entries and options come back from the file, and the stored status is FRESH.
		assertEquals("A", current().entries.get(0).title);
		assertEquals("on", current().options.get("shuffle"));
		assertEquals(PlaylistStatus.FRESH, readStatus());
	}

	@Test
	public void anOldOrFutureDatedPlaylistIsStale() throws Exception {
		save("old", "list");
		// Sleeping 5 ms makes the file older than a MAX_AGE_MILLISECS of 1, so the load reports
		// STALE.
		Thread.sleep(5);
		handle(request("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));

		final File file = app().getFileStreamPath("list");
		final JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// Moves the saved timestamp one hour into the future; a load with no max age also calls
		// this STALE, and no playlist becomes current.
		saved.put("timestamp", System.currentTimeMillis() + 3600000L);
		Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
		// Cleared so that status reads this load's broadcast, not the earlier STALE one.
		broadcasts.clear();
		handle(request("LOAD").putExtra(EXTRA + "FILENAME", "list"));
		assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
		assertNull(current());
	}

	@Test
	public void expandAddsTheArraysAndSavesTheResult() {
		setCurrent(new Playlist("mix", "Mix"));
		// SAVE_AFTER_EXPANDING adds the three resource entries, shares the same playlist object
		// with AudioService and then saves it, so the last status is SAVED.
		handle(expandRequest().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "list"));

		assertEquals("mix", last(broadcasts, prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(3, current().entries.size());
		assertEquals("Harbour Lights", current().entries.get(1).title);
		assertSame(current(), AudioService.playlist);
		assertEquals("list", last(broadcasts, prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, readStatus());
	}

	@Test
	public void failuresAreBroadcastWithTheirStatus() throws Exception {
		// A missing file gives NOT_FOUND and unparseable text gives ERROR_LOADING, both in
		// PLAYLIST_NOT_LOADED; an empty file name instead yields an ERROR broadcast.
		handle(loadRequest("absent"));
		assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

		Files.write(app().getFileStreamPath("garbled").toPath(), "not a playlist".getBytes("UTF-8"));
		handle(loadRequest("garbled"));
		assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));

		handle(loadRequest(""));
		assertEquals("ERROR_LOADING", status("ERROR"));

		// With no current playlist, expand and save both end in ERROR broadcasts, and the stored
		// status keeps the last one, ERROR_SAVING.
		handle(expandRequest());
		assertEquals("ERROR_EXPANDING", status("ERROR"));

		handle(request("SAVE").putExtra(EXTRA + "FILENAME", "list"));
		assertEquals("ERROR_SAVING", status("ERROR"));
		assertEquals(PlaylistStatus.ERROR_SAVING, readStatus());
	}

	@Test
	public void cancelStopsALoadAndAnExpansion() {
		save("mix", "list");
		IntentServiceController<? extends IntentService> controller =
			Robolectric.buildIntentService(manager, loadRequest("list")).create();
		// CANCEL arrives through onStartCommand before handleIntent runs the queued load, so the
		// load ends with CANCELLED_LOADING and sends no PLAYLIST_LOADED.
		controller.get().onStartCommand(request("CANCEL"), 0, 1);
		controller.handleIntent();
		idle();
		assertEquals("CANCELLED_LOADING", status("ERROR"));
		assertTrue(broadcasts.stream().noneMatch(b -> b.getAction().endsWith("PLAYLIST_LOADED")));

		setCurrent(new Playlist("mix", "Mix"));
		broadcasts.clear();
		controller = Robolectric.buildIntentService(manager, expandRequest()).create();
		controller.get().onStartCommand(request("CANCEL"), 0, 1);
		controller.handleIntent();
		idle();
		// The first broadcast after clearing carries CANCELLED_EXPANDING, and the current playlist
		// still has zero entries.
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(0, current().entries.size());
	}
}
