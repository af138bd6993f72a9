/*
 * Runs playlist load, expand and save jobs one at a time on the worker thread of an IntentService
 * and reports each outcome as a local broadcast. Each job records its progress through setStatus,
 * which stores it both in a field and in shared preferences, so the static isLoading, isSaving and
 * getStatus helpers can read it from other components. The playlist that was loaded or expanded
 * last is kept in a static field, which an expand or save request then works on. A cancel request
 * is seen in onStartCommand on the main thread, which flags the running loader or expander while
 * the worker is still busy.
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

public class Radio19657_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private static final String action_EXPAND = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.action.EXPAND";
    private static final String action_LOAD = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.action.LOAD";
    private static final String action_SAVE = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.action.SAVE";
    private static final String action_CANCEL = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.action.CANCEL";
    private static final String extra_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
    private static final String extra_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String extra_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
    private static final String extra_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
    private static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The public extras and broadcast actions are the ones receivers outside this class need; the
     * SAVED and EXPANDED actions are private.
     */
    public static final String extra_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
    public static final String extra_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
    public static final String broadcastName = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager";
    public static final String broadcast_PLAYLIST_LOADED = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String broadcast_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcast_PLAYLIST_SAVED = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcast_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String broadcast_ERROR = "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.ERROR";
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker thread creates and runs them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request; the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelRequested;

    public static String getPrefsName() {
        return "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.";
    }

    //Includes intent with required extras
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // is accepted.
        Intent intent = new Intent(action_LOAD, null, context, Radio19657_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Also true during EXPANDING, so while an expand runs both isLoading and isSaving report true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status that setStatus last committed, from the preferences file named by
     * broadcastName under the key "STATUS"; if the key is absent, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(broadcastName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusStr =
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Radio19657_PlaylistManager() {
        super("Radio19657_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts are delivered only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING because savePlaylist reuses the loader field for the
     * save.
     */
    @Override
    public void onDestroy() {
        //Cancel the loader or expander in case they're doing something.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one queued intent at a time, so a new
        // request waits until the current one has finished.
        if (intent != null) {
            String action = intent.getAction();
            if (action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extra_FILENAME);
                // When the extra is absent, the default is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS,
                        86400000L);

                // An empty or missing filename fails before any loader is created, and the error
                // broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    // Handle error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the load returns, because a CANCEL handled in onStartCommand can
                // arrive while loadPlaylist is still running.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(broadcast_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(extra_FILENAME, filename);
                        loadedIntent.putExtra(extra_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why no playlist came back.
                    notLoadedIntent.putExtra(extra_STATUS, status.name());
                    notLoadedIntent.putExtra(extra_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from the last successful LOAD or EXPAND; without
                // one, the request ends in ERROR_EXPANDING.
                Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;

                    //id of resource containing a list of files
                    int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    //id of resource containing a list of titles
                    int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    //id of resource containing a list of descriptions
                    int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    //id of resource containing a list of track types
                    int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    //filename under which to save the expanded playlist
                    String filename = intent.getStringExtra(extra_FILENAME);
                    // A null filename still passes this test, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false) &&
                                    !"".equals(filename);

                    Playlist newPlaylist = null;

                    // A cancel that arrived before the expansion started ends the request without
                    // building anything.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (expander != null) {
                                // All four resource ids must be supplied; the extras default to 0,
                                // which is not a valid resource id.
                                String[] urls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                //Add static info from base playlist
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.author = loadedPlaylist.author;
                                expander.link = loadedPlaylist.link;

                                // The four arrays are passed side by side, so entry i of each one
                                // describes the same track.
                                newPlaylist =
                                        expander.expand(urls, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancel during expand marks the expander cancelled, and the half-built
                    // result is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(broadcast_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            playlistExpandedIntent.putExtra(extra_PLAYLIST_ID, newPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra_FILENAME);
                // If nothing has been loaded yet, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (action_CANCEL.equals(action)) {
                //This is really handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only if it loaded and is fresh enough, and then sets FRESH; otherwise
     * it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // The time is taken before loading, so a slow load does not add to the computed age.
            long currentTimeMillis = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                // Handle error
                return playlist;
            } else {
                long ageMillisecs = currentTimeMillis - loader.timestamp;
                // Example: with a max age of 86400000 and a timestamp 7200000 ms before now, the
                // age is 7200000, so the playlist counts as fresh; a timestamp in the future gives
                // a negative age and counts as stale.
                if (maxAgeMillisecs <= 0 ||
                        (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    //Handle stale playlist
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
        } catch (FileNotFoundException fe) {
            // A missing file is reported apart from other I/O failures, so receivers can tell
            // NOT_FOUND from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as an error broadcast and not
        // thrown.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field, so a later cancel or onDestroy sees the saving loader
        // and not the earlier one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent loadedIntent = new Intent();
            loadedIntent.setAction(broadcast_PLAYLIST_SAVED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(extra_FILENAME, filename);

            broadcastManager.sendBroadcast(loadedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    /**
     * Each change is stored both in the field, for this instance's broadcasts, and in shared
     * preferences, for the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(broadcastName, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status; the filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loadFailedIntent = new Intent();
        loadFailedIntent.setAction(broadcast_ERROR);
        loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadFailedIntent.putExtra(extra_STATUS, status.name());
        if (filename != null)
            loadFailedIntent.putExtra(extra_FILENAME, filename);
        if (playlistId != null)
            loadFailedIntent.putExtra(extra_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(loadFailedIntent);
    }

    /**
     * This runs on the main thread as soon as the intent arrives, so a CANCEL can reach a loader
     * or expander that onHandleIntent is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
