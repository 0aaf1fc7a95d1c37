/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request moves a status value that is
 * kept both in a volatile field and in private SharedPreferences, so other components can query it
 * through the static readers without binding to the service. Loading and expanding replace a
 * static current playlist shared across the process, and a save request writes out whatever that
 * static field holds. A CANCEL action is caught in onStartCommand on the main thread, where it
 * flags the worker and signals any active loader or expander, so the running request broadcasts a
 * cancellation instead of a result.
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

public class Audioplayer_1594750160_a08d152822_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast method can rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because setStatus runs on the worker thread while onDestroy reads the field on the
     * main thread; it starts as UNKNOWN, the same value readStatus returns when nothing has been
     * persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled from the main
     * thread, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by an EXPAND request and kept afterwards, so a later LOAD's cancellation check also
     * consults this expander's cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not reset afterwards, so every later LOAD or EXPAND handled by
     * this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a service instance; LOAD, EXPAND and setCurrentPlaylist replace it,
     * and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1594750160_a08d152822_PlaylistManager() {
        // The name passed to super is used for the worker thread.
        super("Audioplayer_1594750160_a08d152822_PlaylistManager");
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix, for example prefix +
     * "action.LOAD", so senders and receivers must build them the same way.
     */
    public static String getActionPrefix() {
        return "com.example.music.Audioplayer_1594750160_a08d152822.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD request with a max age of 0, which makes loadPlaylist accept the
     * file whatever its timestamp; an intent without that extra would default to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistLoadIntent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audioplayer_1594750160_a08d152822_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", filename);
        playlistLoadIntent.putExtra("com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return playlistLoadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last request of any instance, even one that
     * has already ended; EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the key was never written; the stored string is the enum name
     * written by saveStatus, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one used in saveStatus, or reads and writes would go to
        // different preferences.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.music.Audioplayer_1594750160_a08d152822.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null ){
            if (preferences.contains("STATUS")){
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise, or when the write throws
     * IOException, it ends in ERROR_SAVING and an error broadcast carrying the filename, which may
     * be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field so a CANCEL arriving during the write can reach it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // The early return skips the shared failure path below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex){
                ex.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after a caught IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sent only through LocalBroadcastManager, so receivers must register there, and their filter
     * must include the DEFAULT category because the intent carries it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
        playlistSavedIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Returns null for a missing file, an I/O error, a stale file, or a loader that was cancelled
     * or failed; the status set along the way tells these apart, and after a failure without an
     * exception it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try  {
                // Sampled before open, so time spent opening is not counted in the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()){
                    // With a one-day limit (86,400,000 ms), a file 90,000,000 ms old gives a diff
                    // over the limit and STALE; a timestamp in the future gives a negative diff
                    // and is also STALE.
                    long diff = now - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)){
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // updates currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex){
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the field and the preferences together, so this instance and readers in other
     * components see the same status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.example.music.Audioplayer_1594750160_a08d152822.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call after
                // setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field at send time, so callers set the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        playlistErrorIntent.addCategory("android.intent.category.DEFAULT");
        playlistErrorIntent.putExtra("com.example.music.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            playlistErrorIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // While the status is SAVING a running write is left to finish; otherwise an active read
        // or write is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread while onHandleIntent may be
        // busy; a CANCEL waiting in the queue would only be seen after the current request. The
        // intent is still passed to super and queued, where onHandleIntent ignores it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null){
                loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null){
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel signals for the
            // loader and expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD reads the named file, checks its age, and on success makes it the current
            // playlist.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // extract parameters
                String filename = intent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is one day; createLoadIntent passes 0 to turn the
                // age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // broadcast the cancellation if loading was cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist changes only on a successful load that was not
                                // cancelled.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", filename);
                                playlistLoadedIntent.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The status here is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING
                            // when the loader reported failure without throwing.
                            playlistNotLoadedIntent.putExtra("com.example.music.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoadedIntent.putExtra("com.example.music.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids arrive as extras.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    // Kept before expanding because the error broadcasts below name the original
                    // playlist.
                    String oldPlaylistId = playlistToExpand.id;
                    // extract parameters
                    final int filesResId = intent.getIntExtra("com.example.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so a save can still be
                    // requested with null, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(playlistFilename))
                            && intent.getBooleanExtra("com.example.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // broadcast the cancellation if expanding was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folders and version are copied from the source playlist, so the
                                // expanded playlist keeps them.
                                expander.folder = playlistToExpand.folder;
                                expander.cacheFolder = playlistToExpand.cacheFolder;
                                expander.baseFolder = playlistToExpand.baseFolder;
                                expander.version = playlistToExpand.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // check and exit now when cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and currentPlaylist
                        // switches to it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra("com.example.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // save the expanded playlist if requested
                        if (saveAfterExpanding){
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // Without a current playlist the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and writes whatever currentPlaylist holds; a null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save currently loaded playlist
                savePlaylist(Audioplayer_1594750160_a08d152822_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.example.music.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // do nothing: is handled in onStartCommand
            }
        }
    }

}
