/*
 * Drives AudioCacheService under Robolectric. setUp creates the service, binds it to get the
 * AudioCacheApi and records its broadcasts, while a loopback HttpServer serves the audio that
 * downloads fetch. Work the service hands off goes to started services, which the tests run one at
 * a time with runNextService or, for the slow download, on a thread of their own. This lets each
 * test fix the order of load, save and download steps. The requests counter and release latch are
 * shared with the server handler, so tests can count fetches and hold a download half-way.
 * tearDown opens the latch, stops the server and restores java.io.tmpdir.
 */
package com.Elnebex.music;

import static com.Elnebex.music.TestHost.app;
import static com.Elnebex.music.TestHost.idle;
import static com.Elnebex.music.TestHost.idleUntil;
import static com.Elnebex.music.TestHost.last;
import static com.Elnebex.music.TestHost.runNextService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService, started and bound, with the services it starts run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefixes that, joined with a suffix such as START or FILENAME, build the intent actions,
	 * broadcast actions and extra keys the tests send and read.
	 */
	private static final String ACTION = "com.example.music.AudioCache.action.";
	private static final String BROADCAST = "com.example.music.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.music.extra.";

	/**
	 * The field initializer runs before setUp overrides the property, so this keeps the host value
	 * for tearDown to put back.
	 */
	private final String tmpdir = System.getProperty("java.io.tmpdir");
	/**
	 * The server thread increments this for every request, hence an AtomicInteger;
	 * aCachedFileIsNotFetchedAgain reads it to prove there was no second fetch.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Holds /slow.mp3 after its first 10000 bytes until counted down. It is one-shot, so once a
	 * test or tearDown releases it, it stays open.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;
	private AudioCacheApi api;
	private List<Intent> broadcasts;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		TestHost.reset();
		// Android points java.io.tmpdir at the app's cache folder; the host does not.
		System.setProperty("java.io.tmpdir", app().getCacheDir().getPath());
		// 20000 bytes in two halves; /slow.mp3 waits for release between them.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Serves every path. /missing.mp3 gets a 404 with no body, paths ending in .html are sent
		// as text/html, and everything else is sent as audio/mpeg with a declared length of 20000.
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			final String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing.mp3")) {
				// A length of -1 means no response body, so the client sees only the 404 status.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Declares the 20000-byte total up front; progressShowsInTheForegroundNotification
			// expects exactly this as the progress maximum.
			exchange.sendResponseHeaders(200, 20000);
			final OutputStream out = exchange.getResponseBody();
			out.write(new byte[10000]);
			// Flushing pushes the first half out before any wait, so the client can report
			// progress above zero while /slow.mp3 is held.
			out.flush();
			try {
				if (path.equals("/slow.mp3")) {
					// Waits at most 10 seconds, so the handler still writes the second half and
					// finishes even if nothing counts the latch down.
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(new byte[10000]);
			} catch (final Exception e) {
				// the client went away
			}
			exchange.close();
		});
		server.start();
		// create() runs only onCreate; tests start work themselves by calling onStartCommand.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// The cast is unchecked because onBind returns a plain IBinder; the binder hands back the
		// service itself, as aBoundClientReachesTheStartedService checks with assertSame.
		api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
		// Records the seven broadcast actions into one list that grows through a test unless it is
		// cleared.
		broadcasts = TestHost.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "LOADED", BROADCAST + "SAVED",
			BROADCAST + "DELETED", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
	}

	@After
	public void tearDown() {
		// Frees any handler still waiting on /slow.mp3 before the server stops.
		release.countDown();
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private String url(final String path) {
		// Uses the port the system chose when the server bound to port 0.
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	private void start(final String action, final String name, final String value) {
		// Calls onStartCommand directly with start id 1; a null value still adds the extra key.
		service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + name, value), 0, 1);
	}

	/** Selects the cache file, running the load it starts. */
	private void select(final String fileName) throws Exception {
		api.selectFile(fileName);
		// selectFile only queues a started service (AudioCacheLoader, as the first test shows),
		// which does nothing until runNextService runs it.
		runNextService();
	}

	/** Writes a cache file that holds the URI, as AudioCacheSaver writes it. */
	private void writeCacheFile(final String fileName, final String fromUri) throws Exception {
		final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		// Setting a state is what puts the item in the map; QUEUED is enough for later loads and
		// merges to find it.
		cacheMap.setItemState(fromUri, CacheItem.State.QUEUED);
		cacheMap.save(app(), fileName);
	}

	/** Waits for a broadcast of the action and returns the last one. */
	private Intent await(final String action) throws InterruptedException {
		// Polls with idleUntil, so broadcasts sent from other threads or posted to the main looper
		// have time to arrive; last then picks the latest match.
		idleUntil(() -> broadcasts.stream().anyMatch(intent -> action.equals(intent.getAction())));
		return last(broadcasts, action);
	}

	/** Starts a download of /slow.mp3 on the downloader's own thread; returns the downloader. */
	private FileDownloader startSlowDownload() throws Exception {
		api.download(url("/slow.mp3"));
		// Takes the intent that download queued instead of letting runNextService run it, so
		// onHandleIntent can block on the latch on its own thread while the test goes on.
		final Intent request = shadowOf(app()).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		new Thread(() -> downloader.onHandleIntent(request)).start();
		// Returns only once the item is DOWNLOADING, so a cancel sent afterwards meets a transfer
		// that is already running.
		idleUntil(() -> api.getItem(url("/slow.mp3")).state == CacheItem.State.DOWNLOADING);
		return downloader;
	}

	@Test
	public void aBoundClientReachesTheStartedService() throws Exception {
		// Starts the service first, so the bound api and selectFile reach an already started
		// instance; a null FILENAME still starts it.
		start("START", "FILENAME", null);
		assertSame(service, api);
		api.selectFile("bound");
		// The only visible effect of selectFile is the queued AudioCacheLoader, which this test
		// never runs.
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void selectingAFileLoadsItsMapAndSwitchingAwaySavesIt() throws Exception {
		// select runs the load of songs, so songs is the current map before the item is added.
		select("songs");
		api.setItemState("http://music/a.mp3", CacheItem.State.QUEUED);
		// Switching files queues a save of songs and a load of other; both runNextService calls
		// are needed before the SAVED broadcast exists.
		api.selectFile("other");
		runNextService();
		runNextService();
		assertEquals("songs", last(broadcasts, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		// Drops the map the service keeps for songs, so the assertions below pass only if the item
		// is read back from the saved file.
		AudioCacheService.putCacheMap("songs", null);
		api.selectFile("songs");
		runNextService();
		runNextService();
		assertEquals("songs", last(broadcasts, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.State.QUEUED, api.getItem("http://music/a.mp3").state);
	}

	@Test
	public void saveCacheOnlyIfChangedSkipsAnUnchangedMap() throws Exception {
		select("kept");
		// With ONLY_IF_CHANGED and no change since the load, no saver is started, so nothing is
		// queued.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(app()).getNextStartedService());

		api.setItemState("http://music/a.mp3", CacheItem.State.QUEUED);
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		runNextService();
		assertEquals("kept", last(broadcasts, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.load(app(), "kept").hasItem("http://music/a.mp3"));

		// A change made while a save runs is still to be saved after it.
		api.setItemState("http://music/b.mp3", CacheItem.State.QUEUED);
		// This save request is made while b is the latest change; c is set after the request but
		// before the saver runs.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		// The service stamps changes with the wall clock, to the millisecond.
		Thread.sleep(2);
		api.setItemState("http://music/c.mp3", CacheItem.State.QUEUED);
		runNextService();
		// This second ONLY_IF_CHANGED request must still start a saver because c changed after the
		// first request; running it leaves c in the file.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		runNextService();
		assertTrue(AudioCacheMap.load(app(), "kept").hasItem("http://music/c.mp3"));
	}

	@Test
	public void loadCacheReadsTheFileOrReportsAnError() throws Exception {
		// present is selected but no file has been written for it yet, so this LOAD_CACHE ends in
		// an ERROR broadcast.
		select("present");
		start("LOAD_CACHE", "FILENAME", "present");
		runNextService();
		last(broadcasts, BROADCAST + "ERROR");

		// Writing the file by hand, as a saver would, makes the same request succeed and restores
		// the QUEUED item.
		writeCacheFile("present", "http://music/a.mp3");
		start("LOAD_CACHE", "FILENAME", "present");
		runNextService();
		assertEquals("present", last(broadcasts, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.State.QUEUED, api.getItem("http://music/a.mp3").state);
	}

	@Test
	public void mergeJoinsAnotherFilesItemsAndDeletesIt() throws Exception {
		// old exists only on disk; current is selected and given its own item before the merge.
		writeCacheFile("old", "http://music/old.mp3");
		select("current");
		api.setItemState("http://music/new.mp3", CacheItem.State.QUEUED);

		// The merge runs through one started service and broadcasts LOADED with the merged file's
		// name, leaving items from both maps present.
		api.mergeCacheFile("old");
		runNextService();
		assertEquals("old", last(broadcasts, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.State.QUEUED, api.getItem("http://music/old.mp3").state);
		assertEquals(CacheItem.State.QUEUED, api.getItem("http://music/new.mp3").state);
		// The merged file may be deleted after the LOADED broadcast, so the test polls for its
		// removal.
		idleUntil(() -> !app().getFileStreamPath("old").exists());

		// With old gone, a second merge starts nothing.
		api.mergeCacheFile("old");
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final String uri = "http://music/a.mp3";
		// getCachedFilePath gives the path the service uses for the URI; the file is created by
		// hand, so no download is needed.
		final File file = new File(api.getCachedFilePath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// Marks the item both downloaded and DOWNLOADED, so the delete has a cached file to
		// remove.
		api.setItemDownloaded(uri, true);
		api.setItemState(uri, CacheItem.State.DOWNLOADED);

		// DELETE needs no started service to be run, so the test only waits for its broadcast;
		// afterwards the item is READY and not downloaded.
		start("DELETE", "FROM_URI", uri);
		await(BROADCAST + "DELETED");
		assertFalse(file.exists());
		assertEquals(CacheItem.State.READY, api.getItem(uri).state);
		assertFalse(api.getItem(uri).downloaded);
	}

	@Test
	public void everyStateChangeIsBroadcast() {
		api.setItemState("http://music/a.mp3", CacheItem.State.QUEUED);
		// idle delivers the posted broadcast; its STATUS extra carries the state's name and FILE
		// carries the URI.
		idle();
		final Intent change = last(broadcasts, BROADCAST + "STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://music/a.mp3", change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void theLeastRecentlyUsedItemGoesWithItsFile() throws Exception {
		// Item 0's file exists; item 1's path is made a folder with content, so deleting it fails.
		final File file = new File(api.getCachedFilePath("http://music/0.mp3"));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		final File folder = new File(api.getCachedFilePath("http://music/1.mp3"));
		assertTrue(new File(folder, "busy").mkdirs());
		// Adds getMaxCacheSize() + 2 items, indices 0 through max + 1 (twelve items if the maximum
		// were 10), so the oldest items, 0 and then 1, are pushed out.
		for (int i = 0; i <= AudioCacheService.getMaxCacheSize() + 1; i++) {
			api.setItemState("http://music/" + i + ".mp3", CacheItem.State.QUEUED);
		}
		assertEquals("http://music/0.mp3", await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(file.exists());
		// The failed deletion of the non-empty folder is reported with the unable_to_delete_file
		// message, which names the folder.
		assertEquals(app().getString(R.string.unable_to_delete_file, folder.getPath()),
			await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// The evicted item now reads back with an empty fromUri.
		assertEquals("", api.getItem("http://music/0.mp3").fromUri);
	}

	@Test
	public void downloadCachesTheFileThenEndsTheForegroundAndAutoplays() throws Exception {
		final String uri = url("/song.mp3");
		// An immutable broadcast PendingIntent is given as the autoplay intent; its test.PLAY
		// action is later found among the app's broadcasts.
		final PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
			.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
		// A DOWNLOAD command puts the service in the foreground before any downloader runs.
		assertFalse(shadowOf(service).isForegroundStopped());
		// runNextService runs the FileDownloader inline, so the whole 20000-byte body is on disk
		// when it returns.
		runNextService();

		assertEquals(20000, new File(api.getCachedFilePath(uri)).length());
		assertEquals(CacheItem.State.DOWNLOADED, api.getItem(uri).state);
		assertEquals(uri, last(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The autoplay intent is sent after the download completes, as the first app broadcast.
		assertEquals("test.PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aCachedFileIsNotFetchedAgain() throws Exception {
		api.download(url("/song.mp3"));
		runNextService();
		assertEquals(1, requests.get());

		// The second request is answered from the cache: it returns true, broadcasts
		// ALREADY_IN_CACHE, starts no service, makes no request and leaves the foreground.
		assertTrue(api.download(url("/song.mp3")));
		idle();
		assertEquals(url("/song.mp3"), last(broadcasts, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(1, requests.get());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void progressShowsInTheForegroundNotification() throws Exception {
		startSlowDownload();
		final NotificationManager notifications = app().getSystemService(NotificationManager.class);
		// The notification is updated from the downloader thread, so the test polls until progress
		// is above zero, which the first flushed half makes possible.
		idleUntil(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
			.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		final Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		// The notification text is the cached file's name, not the URL.
		final String name = new File(api.getCachedFilePath(url("/slow.mp3"))).getName();
		assertEquals(name, notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(20000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Opening the latch lets the second half through, so the download finishes before
		// tearDown.
		release.countDown();
		await(BROADCAST + "DOWNLOADED");
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		final FileDownloader downloader = startSlowDownload();
		// cancelDownload queues a command that is handed to the running downloader's
		// onStartCommand with start id 2, because that downloader is blocked in onHandleIntent on
		// another thread.
		api.cancelDownload(url("/slow.mp3"));
		downloader.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
		// Releasing the latch unblocks the server, so the download thread can finish after the
		// cancel.
		release.countDown();

		idleUntil(() -> api.getItem(url("/slow.mp3")).state == CacheItem.State.CANCELLED);
		assertFalse(new File(api.getCachedFilePath(url("/slow.mp3"))).exists());
		// Neither the final file nor the partial file remains after the cancel.
		assertFalse(new File(api.getItem(url("/slow.mp3")).partialPath).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHttpErrorOrARefusedTypeFailsTheDownload() throws Exception {
		// A 404 and an HTML content type both end in ERROR, an ERROR broadcast and no cached file;
		// broadcasts are cleared for each path, so each check sees only its own.
		for (final String path : new String[] {"/missing.mp3", "/page.html"}) {
			broadcasts.clear();
			api.download(url(path));
			runNextService();
			last(broadcasts, BROADCAST + "ERROR");
			assertEquals(CacheItem.State.ERROR, api.getItem(url(path)).state);
			assertFalse(new File(api.getCachedFilePath(url(path))).exists());
		}
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
		select("first");
		final String uri = url("/song.mp3");
		api.download(uri);
		// The download intent is captured before the switch, so it runs while second is the
		// selected map.
		final Intent download = shadowOf(app()).getNextStartedService();
		api.selectFile("second");
		// These two runs perform the save of first and the load of second.
		runNextService();
		runNextService();

		// The downloader finishes a URI whose map is no longer selected, so the selected map shows
		// it as not downloaded, and an AudioCacheUpdater started instead records it in first's
		// file.
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
		idle();
		assertFalse(api.getItem(uri).downloaded);
		assertEquals(AudioCacheUpdater.class.getName(), runNextService().getComponent().getClassName());
		assertEquals(uri, last(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(AudioCacheMap.load(app(), "first").hasCacheEntry(uri));
	}

	@Test
	public void withoutANetworkNothingStarts() {
		// With no active network, download returns false before it starts a downloader or shows a
		// foreground notification.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(api.download(url("/song.mp3")));
		assertNull(shadowOf(app()).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}
}
