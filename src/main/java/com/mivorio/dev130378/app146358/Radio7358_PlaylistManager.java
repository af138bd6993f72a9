/*
 * Runs playlist work on the IntentService's worker thread, one queued intent at a time: it loads a
 * playlist file, expands the current playlist from string-array resources, and saves it. Each step
 * records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving helpers can read it from any ContextWrapper. A
 * successful load or expand stores its result in the static currentPlaylist, and ACTION_EXPAND and
 * ACTION_SAVE then work on that, so a load or setCurrentPlaylist must come first. Results go out
 * as local broadcasts named from ACTION_PREFIX. ACTION_CANCEL is caught in onStartCommand so it
 * can flag the running loader or expander before the queue reaches it.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7358_PlaylistManager extends IntentService {

    /**
     * Prefix for both the action names this service accepts and the broadcast actions it sends,
     * for example ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
     */
    protected static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist;
     * it is set by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL and not reset anywhere here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit ACTION_LOAD intent for this service. A max age of 0 fails the maxAge > 0
     * test in loadPlaylist, so the file's timestamp is never checked for staleness.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio7358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status last written by setStatus and returns UNKNOWN when none has been stored;
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev130378.app146358.Radio7358.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both isLoading and isSaving also return true while the status is EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService takes a name for its worker thread; the simple class name is used.
     */
    public Radio7358_PlaylistManager() {
        super(Radio7358_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is only set here, so every broadcast sent from this class depends on
        // onCreate having run, which the framework does before onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader or expander still in progress
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            // The loader is left alone while SAVING because savePlaylist puts a saving loader into
            // the same field.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                // Without the extra the max age defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent always passes 0 instead.
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is dropped and reported as
                    // CANCELLED_LOADING in an ERROR broadcast.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Notify listeners the playlist has been loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A null playlist with no cancel carries whatever status loadPlaylist
                        // left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                        // reported failure.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of currentPlaylist; with none set, it ends with
                // ERROR_EXPANDING and no playlist id.
                final Playlist original = currentPlaylist;
                String id = null;
                if (original != null) {
                    Playlist playlist;
                    Resources res;
                    String[] filesArray;
                    String[] titlesArray;
                    String[] descriptionsArray;
                    String[] trackTypesArray;
                    id = original.id;
                    // Each id names a string-array resource, and the four arrays go to the
                    // expander in the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePathname = intent.getStringExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist's own null check then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savePathname) &&
                            intent.getBooleanExtra(
                                "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    // A cancel that arrived earlier ends the request here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    }
                    else {
                        playlist = null;
                        res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                filesArray =
                                        res.getStringArray(filesResId);
                                titlesArray =
                                        res.getStringArray(titlesResId);
                                descriptionsArray =
                                        res.getStringArray(descriptionsResId);
                                trackTypesArray =
                                        res.getStringArray(trackTypesResId);
                                // Copying the metadata means the expanded playlist keeps the
                                // original's title, author, description and image URL, while the
                                // id comes through the constructor.
                                expander.title = original.title;
                                expander.author = original.author;
                                expander.description = original.description;
                                expander.imageUrl = original.imageUrl;
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        // If we've been cancelled, don't save the playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist and runs before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Notify listeners the playlist has been expanded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners see the status
                        // go from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, savePathname);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; with none set, or with a missing or empty filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME"));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests right away instead of queueing them behind running work
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no id stops the service even with intents still queued, so pending
            // requests are dropped once the service is destroyed.
            stopSelf();
        }
        // The cancel intent is still handed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The age compares the loader's timestamp with the time taken just before loading. For
     * example, with maxAge 86400000 a file stamped 25 hours earlier has age 90000000, which is
     * greater than maxAge, so the status becomes STALE and null is returned. A timestamp in the
     * future (age < 0) counts as stale too. A cancelled or failed loader returns null and leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sets
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first; that is how a missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success it sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so getStatus() can read it
        SharedPreferences sP = getSharedPreferences(
                "com.mivorio.dev130378.app146358.Radio7358.PlaylistManager", MODE_PRIVATE);
        if (sP != null) {
            SharedPreferences.Editor e = sP.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before any broadcast that follows it.
                e.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the status set just before this call, which lets receivers tell a
     * cancel from a failure; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
