/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports outcomes as local broadcasts. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can poll it through the
 * static helpers. A load reads a file through PlaylistLoader, rejects results older than the
 * allowed age and publishes the result in the static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist plus four string-array resources and can then save it, and a save
 * writes currentPlaylist out through PlaylistLoader. Cancel intents are caught in onStartCommand,
 * which flags the active loader and expander before stopping the service.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app146358.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app146358.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio3379_PlaylistManager extends IntentService {
    // Actions and Keys
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast Keys
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";

    // Fixed Preference Keys
    private static final String PLAYLIST_MANAGER_KEY_PREFIX = "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. A successful load or expand replaces it, and
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread and
     * read by onHandleIntent on the worker thread. Once set, cancelled stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns a playlist only when the loader finishes without being cancelled or failing and the
     * file is young enough. Otherwise it returns null with the reason left in status. Example:
     * maxAgeMillis 86,400,000 and a timestamp 25 hours old gives age 90,000,000, which is over the
     * limit, so the status is STALE. A maxAgeMillis of 0 turns the age check off, while a
     * timestamp in the future (negative age) counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistLoader loader = new PlaylistLoader();
        // Stored in the field so onStartCommand and onDestroy can mark this load cancelled while
        // it runs.
        this.loader = loader;
        if (this.loader != null) {
            try {
                // Read before loading, so the time the load takes does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On cancel or failure without an exception, no status is set here, so status
                // stays LOADING from onHandleIntent.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    // nothing to read
                } else {
                    long lastModified = this.loader.timestamp;
                    long age = now - lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Radio3379_PlaylistManager() {
        super("Radio3379_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check; without the extra, onHandleIntent would default
     * to 24 hours.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio3379_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getKeyPrefix() {
        return PLAYLIST_MANAGER_KEY_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status most recently committed by setStatus, possibly from another component.
     * Returns UNKNOWN when nothing has been stored yet, and valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name must stay identical to the one used in setStatus.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_KEY_STATUS)) {
          String statusName = prefs.getString(PLAYLIST_MANAGER_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
          status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast path can rely on this.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched. Otherwise a running or pending load is
        // marked cancelled so it can stop when the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Playlist playlist;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
            // absent.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns. A cancel that arrives during loading reports
                // CANCELLED_LOADING even if a playlist was read. The expander check also catches a
                // cancel left over from an earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, so a failed load
                        // keeps the previous playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason, such as STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader was cancelled or failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a snapshot of the static, so a concurrent setCurrentPlaylist does not
            // change the source halfway through.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = original.id;
            // The caller must supply all four array resource IDs; an absent extra yields 0, which
            // getStringArray cannot resolve to an array.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a non-empty name. A null name passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else if (original != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander gets the original's id and title here, and its folder,
                    // description, image URL and author just below, before expand runs.
                    expander = new PlaylistExpander(original.id, original.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.path = original.folder;
                        expander.description = original.description;
                        expander.imageUrl = original.imageUrl;
                        expander.author = original.author;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand wins over any result, so the built playlist is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The order is: set EXPANDED, notify AudioService, publish and broadcast, then
                // optionally save, which moves the status on to SAVING and SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last load or expand produced; a null playlist ends in
            // ERROR_SAVING.
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Replaces the loader field with one wrapping the playlist. Setting SAVING first keeps
     * onDestroy from cancelling it. Success broadcasts PLAYLIST_SAVED with the filename, and an
     * IOException broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent;
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and also persists the status. commit() writes synchronously on the worker
     * thread, so getStatus from elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always includes the current status name. The filename and playlist id are added only when
     * non-null, so receivers must allow for either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
