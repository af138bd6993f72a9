/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and onHandleIntent picks the request by the action suffix after getActionPrefix. Each step
 * records a PlaylistStatus through setStatus, which keeps it in a field and in private shared
 * preferences, so the static status queries can read it from any context. A loaded or expanded
 * playlist goes into the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. Results go out as local broadcasts, while a CANCEL intent is
 * caught in onStartCommand on the calling thread and flags the running loader or expander.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Radio5595_PlaylistManager extends IntentService {

    /**
     * Every action, every broadcast and the preferences name are built from this prefix; dropping
     * the trailing dot gives the preferences name, so the action strings rely on that dot staying.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.";
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on the worker
     * thread, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand on the main thread and read by the worker,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its name, so
     * setStatus must be called before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save so that onStartCommand and onDestroy can mark whichever one is
     * running as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio5595_PlaylistManager() {
        super("Radio5595_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the freshness check
     * and accept a file of any age; without this extra onHandleIntent would use 86400000 ms, one
     * day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD", null,
                context,
                Radio5595_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored, so callers
     * see the state even when no service instance is alive.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences name as setStatus uses: the prefix without its trailing dot.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio5595_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller that checks either
     * one sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale, or the
     * file is missing or unreadable; only success and the stale, not-found and I/O cases set a
     * status here, so a cancelled or failed load leaves LOADING for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {
                    if (maxAgeMillis > 0) {
                        // first check if file thought to be fresh
                        long loadAge = start - playlistLoader.timestamp;
                        // Fresh only when the timestamp is not in the future and at most
                        // maxAgeMillis old: with start 10000, timestamp 4000 and max age 5000 the
                        // age is 6000, so the load is STALE and null is returned.
                        boolean fresh = !((loadAge < 0) || (loadAge > maxAgeMillis));
                        if (!fresh) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent publishes it as
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    return null;
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the playlist to filename and broadcasts PLAYLIST_SAVED with the file name; a null
     * playlist, a null or empty name or an IOException all end at ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps the success path from reaching the error handling
                    // below.
                    return;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the generic error broadcast with the current status name, which tells receivers which
     * step failed; file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the status in the field and commits it synchronously to preferences, so a readStatus
     * call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running on destroy, while a pending or running load is marked
        // CANCELLED by setting its state directly; a pending or running expand is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles one request at a time on the worker thread; CANCEL intents also reach this method
     * after onStartCommand, but they match no branch and are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is committed first, so isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(
                        "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // A load counts only if neither the service nor the loader or expander was
                // cancelled; otherwise the result is dropped and CANCELLED_LOADING is reported
                // even when a playlist was read.
                if ((!cancelled) && (playlistLoader == null || (!playlistLoader.isCancelled())) &&
                        (playlistExpander == null || (!playlistExpander.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
                            localIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // A null result that was not cancelled, such as a stale, missing or failed
                        // file, is reported with the status loadPlaylist left, which stays LOADING
                        // for a failed read.
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = (currentPlaylist != null)?currentPlaylist:null;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = (unexpandedPlaylist != null)?unexpandedPlaylist.id:null;
                // These four extras name string-array resources, passed in this order to expand;
                // each is 0 when the extra is absent.
                int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs SAVE_AFTER_EXPANDING set and a name that is not empty; a
                // null name passes this test and savePlaylist then rejects it with ERROR_SAVING.
                boolean save = (!"".equals(filename)) &&
                        intent.getBooleanExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (unexpandedPlaylist != null)?unexpandedPlaylist.id:null);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (playlistExpander != null) {
                            String[] urlArray = resources.getStringArray(filesResId);
                            String[] title1Array = resources.getStringArray(titlesResId);
                            String[] title2Array = resources.getStringArray(descriptionsResId);
                            String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                            // carry the playlist's own properties over to the expanded playlist
                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.author = unexpandedPlaylist.author;
                            playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                            playlistExpander.link = unexpandedPlaylist.link;
                            expandedPlaylist = playlistExpander.expand(urlArray, title1Array, title2Array, trackTypeArray).build();
                        }
                    }
                }
                // Cancellation during the expand takes precedence over a built playlist, so
                // nothing is published or saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // The save runs within this same request, so its status replaces EXPANDED.
                    if (save) {
                         savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would see it only
            // after the current request finishes; it flags the service and the active loader and
            // expander, then stops the service.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Passing the intent on still queues it for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
