/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch in onHandleIntent by intent action. Each step records its progress in the
 * volatile status field and also persists it to private SharedPreferences, so the static queries
 * (getStatus, isExpanding and the like) work without a service instance. Results go out as local
 * broadcasts carrying EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID. The static
 * currentPlaylist links the requests: LOAD sets it, EXPAND reads and replaces it, and SAVE writes
 * it, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread, which flags the worker and cancels the active loader or
 * expander.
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

public class Radio7357_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; broadcasts report its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio7357_PlaylistManager() {
        super("Radio7357_PlaylistManager");
    }

    /**
     * Reads the persisted status, not the field, and falls back to UNKNOWN when the preferences or
     * key are missing; valueOf relies on the stored text being an enum constant name, which
     * setStatus guarantees by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static final String getActionPrefix() {
        // Shared by the action and broadcast names, so ACTION_LOAD becomes this prefix followed by
        // "action.LOAD".
        return "com.mivorio.dev130378.app146358" + ".Radio7357.PlaylistManager.";
    }

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app146358" + ".Radio7357.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";
    // Actions to receive
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Extras use a prefix without the "Radio7357." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.extra.";
    // Extras for incoming intents
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Broadcast action strings
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Extras for broadcasts
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // Helper method for creating an intent to load a playlist
    static Intent createLoadIntent(Context context, String fileName){
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio7357_PlaylistManager.class);
        intent.putExtra(Radio7357_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra
        // onHandleIntent defaults to 86,400,000 ms (one day).
        intent.putExtra(Radio7357_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Load a playlist from a file.
     * Returns null if loading was cancelled or aborted, the file is older than maxAge, or an error occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand or onDestroy can cancel it while load() is running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            PlaylistStatus errStatus = null;
            try {
                // Taken before the load, so the file age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns without setting a status, so the persisted value stays LOADING;
                // onHandleIntent tells cancellation apart by checking loader.isCancelled().
                if (loader.isCancelled() || loader.isFailed()) return null;
                long lastModifiedAge = now - loader.timestamp;
                // Example: maxAge 86,400,000 and a timestamp 25 hours old gives age 90,000,000,
                // which is over the limit, so STALE; a timestamp in the future gives a negative
                // age and is stale too; maxAge of 0 or less skips this test.
                if ((maxAge > 0) && ( (lastModifiedAge < 0) || (lastModifiedAge > maxAge) )){
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errStatus != null) {
                setStatus(errStatus);
            }
        }
        return playlist;
    }

    /**
     * Updates the field first, then persists with commit(), which writes synchronously, so
     * getStatus in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers must call setStatus before broadcasting an
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Uses persisted state, so it can be called from components that do not hold the service.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Set only by onStartCommand on a CANCEL intent and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * Reused for both loading and saving; onDestroy checks status to tell which one it is.
     */
    volatile private Playlist.PlaylistLoader loader;


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private volatile Playlist.PlaylistExpander expander;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any request runs, since every branch of onHandleIntent ends by
        // broadcasting.
        broadcastManager = LocalBroadcastManager.getInstance((Context)this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a loader that is loading gets marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null)) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before validation, so isLoadingOrExpanding reports true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000L);
            // A null or empty name fails at once with ERROR_LOADING and no load is attempted.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins over the result: even a loaded playlist is not published and the
            // status becomes CANCELLED_LOADING.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                // loader failed.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Updated before the broadcast so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Needs a playlist from an earlier LOAD or setCurrentPlaylist; without one the request
            // ends with ERROR_EXPANDING.
            Playlist unexpanded = currentPlaylist;
            if (unexpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = unexpanded.id;
            Playlist expanded = null;

            int arrayId = 0;
            // Each ID defaults to 0 when missing; callers must supply all four array resource IDs,
            // since getStringArray throws Resources.NotFoundException for an ID that does not
            // exist.
            arrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int file_array = arrayId;
            arrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int title_array = arrayId;
            arrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int desc_array = arrayId;
            arrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            int type_array = arrayId;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test and later makes savePlaylist report
            // ERROR_SAVING; an empty name turns saving off.
            boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpanded.id);
                return;
            } else {
                Resources res = null;
                if (unexpanded != null && (res = getResources()) != null) {
                    // Stored in the field so a CANCEL arriving during expand() can reach it; the
                    // header metadata is copied from the unexpanded playlist.
                    expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(file_array);
                        String[] titles = res.getStringArray(title_array);
                        String[] desclist = res.getStringArray(desc_array);
                        String[] trackTypeNames = res.getStringArray(type_array);
                        expander.description = unexpanded.description;
                        expander.author = unexpanded.author;
                        expander.path = unexpanded.folder;
                        expander.imageUrl = unexpanded.imageUrl;
                        expanded = expander.expand(files, titles, desclist, trackTypeNames).build();
                    }
                }
            }
            // A cancel during expand() discards the result even if building succeeded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The order is: status, then AudioService notification, then currentPlaylist
            // replacement and broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfter) {
                // Saving overwrites the EXPANDED status with SAVING, then with SAVED or
                // ERROR_SAVING.
                savePlaylist(expanded, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; null ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel takes effect while
        // onHandleIntent is still busy; the queued CANCEL then does nothing in onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or name ends with ERROR_SAVING and a broadcast with no playlist ID.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field while status is SAVING, so onDestroy leaves it alone, but a CANCEL
        // in onStartCommand still marks it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            // SAVED is persisted before the broadcast, so receivers that query getStatus see it.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
