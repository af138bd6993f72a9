/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from four string-array resources with a
 * PlaylistExpander, and SAVE (or an EXPAND carrying a save flag) goes through savePlaylist. Every
 * status change passes through setStatus, which stores it both in a field and in shared
 * preferences, so the static status queries can read it from any component. The last loaded or
 * expanded playlist is kept in a static field shared by all instances. CANCEL is intercepted on
 * the main thread in onStartCommand, which flags the request and cancels the running loader or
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

public class Radio31892_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, and onDestroy checks it so it does not cancel a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance; set after a successful load or expand and read
     * by SAVE, EXPAND and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;

    public Radio31892_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Radio31892_PlaylistManager");
    }

    /**
     * Builds a LOAD request for filename; the zero max age turns off the staleness check in
     * loadPlaylist, so the default age in onHandleIntent applies only to intents built without
     * this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio31892_PlaylistManager.class);
        intent.setAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Loads filename through a new PlaylistLoader kept in the loader field so CANCEL can reach it,
     * and returns the playlist or null; on success it marks FRESH and notifies AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancelled or failed loads return null here without changing the status; the
                // caller checks for cancellation itself.
                if (loader.isCancelled() || loader.isFailed()) return result;
                long age = now - loader.timestamp;
                // A positive max age rejects playlists older than it or dated in the future; for
                // example, maxAgeMillis 1000 and a timestamp 1500 ms before now give age 1500, so
                // the status becomes STALE and null is returned. A max age of zero or less skips
                // the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Reads the status stored by setStatus, returning UNKNOWN when the preference is absent;
     * valueOf throws IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev130378.app146358.Radio31892.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix; the extras use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes playlist to filename, then sets SAVED and broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist, a null or empty filename, or an IOException ends with
     * ERROR_SAVING and an ERROR broadcast instead.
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
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step runs and
     * getStatus called from another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status name, so callers must set the failure
     * status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status, so they work without a reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Radio31892_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio31892_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio31892_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone so destroying the service does not cut a
        // write short; pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an empty request still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                // This default max age is used only when the extra is absent; intents from
                // createLoadIntent carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result, so a playlist returned just before CANCEL
                    // arrived is still reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before sending so receivers that call
                            // getLoadedPlaylist see the new one.
                            loadedPlaylist = result;
                            broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expand; without one the
                // request ends in ERROR_EXPANDING with no id.
                Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each extra names a string-array resource, and the four arrays are passed to
                    // the expander in this order.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs the flag set and a filename other than the
                    // empty string.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist result = null;
                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it while expand runs; the source playlist's metadata is
                            // copied onto it so the built result keeps it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                result = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A null expander means expansion never started, so only the result decides
                    // between EXPANDED and ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the broadcast and before the
                            // optional save.
                            AudioService.onPlaylistExpanded(result);
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = result;
                                broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread, so the status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                // Saves the static playlist; if nothing has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
