/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a file through a PlaylistLoader and may reject it by age. Expanding builds
 * a new playlist from the static current playlist plus four string-array resources, and can then
 * save it. Every step records a PlaylistStatus both in a field and in private shared preferences,
 * so other components can poll progress through the static readStatus helpers. Cancel intents are
 * acted on in onStartCommand on the main thread, which flags whatever loader or expander is
 * running.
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

public class Radio31893_PlaylistManager extends IntentService {

    //
    // Actions
    //
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.action.CANCEL";

    //
    // Broadcasts
    //
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist; it carries EXTRA_STATUS so receivers can tell a
     * stale file from a missing or unreadable one.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
            = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager.broadcast.ERROR";

    //
    // Keys for data in Intent extras
    //
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";

    /**
     * Holds the last status written by setStatus, so it can be read without access to the running
     * service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the work
     * currently running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Nothing here resets this flag once a cancel intent sets it. Every later load or expand
     * handled by the same instance therefore ends as cancelled until the service is recreated.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance between intents. A successful load or expand
     * replaces it, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService which will run on a background thread.
     */
    public Radio31893_PlaylistManager() {
        super("Radio31893_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist. An intent without this extra instead
     * gets the one-day default (86400000 ms) applied in onHandleIntent.
     */
    static Intent createLoadIntent(
            Context context,
            String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio31893_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L /*ms*/);        // -> no age limit
        return i;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf is safe on the stored string
     * because setStatus only ever writes an enum name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            readStatus = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy in both this check and isSavingOrExpanding, since an expand can be
     * followed by a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return (readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches the start of the action, broadcast and preference names, but not the extra keys.
     */
    public static String getPrefix() { return "com.mivorio.dev130378.app146358.Radio31893.PlaylistManager."; }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every onHandleIntent branch ends
        // in a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish. A pending or running
        // loader in any other state is marked cancelled through its state field.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because IntentService processes
            // intents in sequence, so a queued cancel would only be seen after the work it targets
            // had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any work that is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows is sent.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which stage failed. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an
     * IOException. Only the last three set a status here; cancellation and failure leave the
     * status the caller set (LOADING).
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before the load, so the load's own duration does not count toward
            // the file's age.
            long checkDateMillisecs = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }

            // Example: with maxAgeInMillisecs 86400000 and a timestamp 90000000 ms before the
            // check, the age exceeds the limit and the result is STALE. A timestamp later than the
            // check makes the age negative, which is also STALE. A limit of 0 accepts any age.
            long ageInMillisecs = checkDateMillisecs - loader.timestamp;
            if (maxAgeInMillisecs > 0L) {
                if (ageInMillisecs < 0L || ageInMillisecs > maxAgeInMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException eNotFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException eIO) {
            eIO.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING and an error broadcast. Only a completed write yields SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy does not cancel this loader.
            setStatus(PlaylistStatus.SAVING);
            // Write the already-created Playlist object to the given file.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            catch (IOException eIO) {
                eIO.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Called on the worker thread for one intent at a time, so the branches never overlap each
     * other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If this extra is absent the age limit defaults to one day. createLoadIntent always
            // sets it to 0.
            final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L /*ms*/);

            if (filename != null && !"".equals(filename)) {
                Playlist p = loadPlaylist(filename, maxAgeInMillisecs);
                // Cancellation is checked after the load returns. A playlist that did load is
                // discarded if a cancel arrived, whether through the flag or through onDestroy
                // marking the loader.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    // when the loader reported failure.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
                return;
            }
            // This branch is reached only when the filename extra is null or empty.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // This works from a snapshot of the static playlist, since setCurrentPlaylist may
            // replace it on another thread during the expand.
            Playlist p0 = currentPlaylist;
            if (p0 == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The original id is kept for the error broadcasts that follow.
            final String overrideId = p0.id;

            // All four extras must name string-array resources. getStringArray throws
            // Resources.NotFoundException for any other id, such as the default 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test; savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Resources res;
            Playlist expandedPlaylist = null;
            // The cancel flag is checked before any resources are read or an expander is created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p0.id);
                return;
            }
            else if (p0 != null && (res = getResources()) != null &&
                    (expander = new Playlist.PlaylistExpander(p0.id, p0.title)) != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // The expander receives p0's id and title in its constructor and its remaining
                // metadata here, so the built playlist keeps the source playlist's identity.
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.description = p0.description;
                playlistExpander.imageUrl = p0.imageUrl;
                playlistExpander.author = p0.author;
                playlistExpander.link = p0.link;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            // The expander may be cancelled from the main thread while expand runs. In that case
            // its result is discarded even if one was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, overrideId);
                return;
            }
            if (expandedPlaylist != null) {
                // The order is: notify AudioService, replace the static playlist, broadcast, then
                // optionally save. The save moves the status on to SAVING and then to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, overrideId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // This saves whatever the static playlist holds at this moment; a null playlist ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist currentPlaylist0 = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist0, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

}
