/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through local broadcasts. The intent action
 * picks the branch in onHandleIntent, while a cancel intent is caught earlier in onStartCommand on
 * the main thread, which flags the running loader or expander. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so the static helpers can query progress from any
 * ContextWrapper without a service instance. A loaded or expanded playlist is kept in a static
 * field that the expand and save actions read, so one of those must happen before them.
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
 * Background service for loading and saving a playlist in the background.
 *
 * If the playlist takes some time to load, then this class can be used to load the playlist in a
 * service, and then respond to a broadcast intent when the playlist has been loaded.
 */
public class Radio52292_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name, and also the SharedPreferences file name that
     * holds the stored status.
     */
    private static final String PKG_PFX = "com.mivorio.dev130378.app146358.Radio52292.PlaylistManager";

    // Intent extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PFX = "com.mivorio.dev130378.app146358.PlaylistManager";

    /**
     * With the trailing dot, callers can match any action or broadcast of this service by testing
     * whether its name starts with this string.
     */
    public static String getPrefix() {
        return PKG_PFX + ".";
    }

    /**
     * Written on the worker thread and read by onDestroy on the main thread; volatile so each
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and polled by the worker after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;

    /**
     * One field serves both loading and saving; onStartCommand and onDestroy reach into it to mark
     * it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance; the load and expand broadcasts set it, and the
     * expand and save actions read it.
     */
    private static Playlist currentPlaylist;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used when a load intent carries no max-age
     * extra.
     */
    private static final int MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;

    /**
     * Creates a Radio52292_PlaylistManager.
     */
    public Radio52292_PlaylistManager() {
        super("Radio52292_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sending through the local manager means only receivers registered in this process get
        // the broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, for example when the service is restarted; such
        // a call does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio52292_PlaylistManager.EXTRA_FILENAME);
                // A missing extra gives one day; createLoadIntent sends 0, which turns the age
                // check off in loadPlaylist.
                final long maxAgeMs = intent.getLongExtra(Radio52292_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        MILLISECONDS_IN_A_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // A cancel that arrives while load() runs is only seen here, after the call
                    // returns, so the outcome is reported as cancelled rather than as loaded or
                    // stale.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist means the file was missing, stale or failed to load;
                            // the status sent in the broadcast tells which.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist already held from an earlier load or expand;
                // with none it ends in ERROR_EXPANDING.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // An absent id extra leaves 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesArrayId = intent
                            .getIntExtra(Radio52292_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent
                            .getIntExtra(Radio52292_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent
                            .getIntExtra(Radio52292_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent
                            .getIntExtra(Radio52292_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedFilename = intent.getStringExtra(Radio52292_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test, leaving the choice to the boolean extra;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savedFilename) && intent
                            .getBooleanExtra(Radio52292_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before the work starts ends the request here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes only the id and title at construction; the
                            // remaining metadata is copied over below so the expanded playlist
                            // keeps it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsArrayId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.link = playlistToExpand.link;
                                expandedPlaylist = expander.expand(filenames,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand() returns, so a cancel received during expansion throws
                    // the result away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then listeners; the broadcast also makes
                            // this the current playlist before the optional save runs.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, savedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(Radio52292_PlaylistManager.EXTRA_FILENAME);
                // The current playlist may be null here; savePlaylist turns that into ERROR_SAVING
                // and an error broadcast.
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion in progress instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent still goes to super below, which queues it for onHandleIntent,
            // where it does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or expansion that is still pending or
        // running is cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough; every other
     * outcome returns null, with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlistToLoad = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long started = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure nothing is set here, so the status stays LOADING unless the
                // loader call changed it.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Either a load was cancelled, or the load encountered an error.
                } else {
                    long lastModified = loader.timestamp;
                    // Age is measured from when the load started. Example: with maxAgeMs
                    // 86,400,000, started 100,000,000 and timestamp 10,000,000, age is 90,000,000,
                    // over the limit, so the file is STALE; a timestamp later than started gives a
                    // negative age, also STALE.
                    long age = started - lastModified;
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        // Haven't yet cancelled, but the file is too old to be useful.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlistToLoad = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist before the loaded broadcast is sent
                        // by the caller.
                        AudioService.onPlaylistLoaded(playlistToLoad);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, kept apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlistToLoad;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, a null filename or an empty filename all end in ERROR_SAVING and an
        // error broadcast carrying the filename if there is one.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes a later cancel target this save loader, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Status

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper
                .getSharedPreferences(PKG_PFX, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                final String statusName = settings
                        .getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences settings = this
                .getSharedPreferences(PKG_PFX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit blocks until the value is written, so a getStatus call made after this
                // returns reads the new status.
                editor.commit();
            }
        }
    }

    // Broadcast helpers

    private void broadcastPlaylistLoaded(String filename, Playlist playlistToLoad) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending so that receivers calling getCurrentPlaylist
        // get the new one.
        setCurrentPlaylist(playlistToLoad);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carries the reason the playlist was not loaded, such as NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before receivers are told.
        setCurrentPlaylist(expandedPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included, but the filename and playlist id only when not null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Current playlist

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlistToLoad) {
        Radio52292_PlaylistManager.currentPlaylist = playlistToLoad;
    }

    // 'Is' helpers

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        // These helpers read the stored status, so they reflect the last step recorded by any
        // instance, including one that has since stopped.
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Intent helpers

    private static final String ACTION_LOAD = PKG_PFX + ".action.LOAD";
    private static final String ACTION_SAVE = PKG_PFX + ".action.SAVE";

    private static final String ACTION_EXPAND = PKG_PFX + ".action.EXPAND";

    private static final String ACTION_CANCEL = PKG_PFX + ".action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = PKG_PFX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            PKG_PFX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = PKG_PFX + ".broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED =
            PKG_PFX + ".broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR = PKG_PFX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PFX + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PFX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PFX + ".extra.FILES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + ".extra.PLAYLIST_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PFX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PFX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Creates an {@link Intent} to load or refresh the current playlist.
     *
     * @param context  The {@link Context} to create the {@link Intent} with.
     * @param filename The filename.
     *
     * @return The {@link Intent} to load or refresh the current playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio52292_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Sending 0 disables the age check in loadPlaylist, so a load started through this intent
        // accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
