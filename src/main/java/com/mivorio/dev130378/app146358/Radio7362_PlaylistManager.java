/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a file through Playlist.PlaylistLoader, expanding builds a new playlist
 * from four string-array resources with Playlist.PlaylistExpander, and saving writes the current
 * playlist out. Each step records a PlaylistStatus through setStatus, which keeps it in a field
 * and in shared preferences so the static query methods can read it without an instance. The
 * loaded or expanded playlist lives in a static field shared with other classes, and cancel
 * requests are caught in onStartCommand.
 */
package com.mivorio.dev130378.app146358;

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

public class Radio7362_PlaylistManager extends IntentService {
    /**
     * Prefix for the broadcast and private action names; the extra keys use a separate prefix.
     */
    private static String prefix = "com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.";

    public static final String BROADCAST_ACTION_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = prefix + "broadcast.ERROR";

    /**
     * Private, so only this class can name these actions; createLoadIntent is the shown builder,
     * and it covers LOAD only.
     */
    private static final String ACTION_LOAD = prefix + "action.LOAD";
    private static final String ACTION_EXPAND = prefix + "action.EXPAND";
    private static final String ACTION_SAVE = prefix + "action.SAVE";
    private static final String ACTION_CANCEL = prefix + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app146358.Radio7362.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only in onStartCommand on a CANCEL intent; the worker thread checks it after a load
     * finishes and before an expansion reads any resources.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; the static getter and setter share it with other classes.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio7362_PlaylistManager() {
        // The name labels the worker thread; status starts as UNKNOWN in memory only, and the
        // persisted value stays as it was until the first setStatus.
        super("Radio7362_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio7362_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING for those cases; if the loader
     * reports itself cancelled or failed, null comes back and the status is left as the caller set
     * it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The clock is read before load, so the age is measured from when loading began.
                long millis = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                    // A file older than maxAge (when maxAge is set) is reported as stale instead of parsed
                    long age = millis - loadTask.timestamp;
                    // Example: with maxAge at one day (86,400,000 ms) and a timestamp 90,000,000
                    // ms before millis, age exceeds maxAge and the result is STALE. A timestamp
                    // later than millis makes age negative, and that is stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the new playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the latest setStatus even when no service
     * instance exists; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return prefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast before
     * any loader is made.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save loader is held in loadTask as well; onDestroy skips loadTask while status is
        // SAVING, so destroying the service does not flag a save as cancelled.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask != null) {
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_SAVED);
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

    /**
     * The field is set first so a following broadcastError picks up the new name; commit writes
     * synchronously, so getStatus sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, plus the filename and playlist id when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks go through getStatus, so they read the persisted value rather than the instance
     * field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is skipped while status is SAVING; a running or pending expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent max-age extra defaults to one day; createLoadIntent always supplies 0,
            // which disables the check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over a result: even if a playlist was parsed, a
                // cancel flag on the service, loader or expander turns the outcome into
                // CANCELLED_LOADING and an error broadcast.
                if (cancelRequested || (loadTask != null && loadTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(BROADCAST_ACTION_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only after a successful, uncancelled
                        // load.
                        currentPlaylist = playlist;
                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                } else {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                    // loader reported failure; receivers get the status name to tell these apart.
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(BROADCAST_ACTION_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
            } else {
                // A null or empty filename is an error, and no load is attempted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The local copy hides the static field, so the expansion works from one snapshot even
            // if setCurrentPlaylist runs meanwhile.
            Playlist currentPlaylist = Radio7362_PlaylistManager.currentPlaylist;
            if (currentPlaylist != null) {
                String currentPlaylistId = currentPlaylist.id;
                Playlist playlist = null;
                // All four IDs default to 0, which is not a valid resource ID, so callers must
                // supply each one; getStringArray throws Resources.NotFoundException for an ID it
                // cannot find.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfter = ("".equals(filename)) ? false : intent.getBooleanExtra(Radio7362_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander gets the current playlist's id, title, description,
                            // image URL, author and link before expand runs over the four arrays.
                            expandTask.description = currentPlaylist.description;
                            expandTask.imageUrl = currentPlaylist.imageUrl;
                            expandTask.author = currentPlaylist.author;
                            expandTask.link = currentPlaylist.link;
                            Playlist.PlaylistExpander builder = expandTask.expand(files, titles, descriptions, trackTypes);
                            playlist = builder.build();
                        }
                    }
                }
                // Checked after the build, since onStartCommand or onDestroy can cancel the
                // expander while it runs on this thread.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is notified with the expanded playlist before the
                        // static field is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_ACTION_EXPANDED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio7362_PlaylistManager.currentPlaylist = playlist;
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                        // Saving runs only after the EXPANDED broadcast, so receivers see EXPANDED
                        // before SAVED or the save error.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else {
                // No playlist has been loaded or set, so there is nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the playlist
            // or filename is missing.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Radio7362_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as each intent arrives, while onHandleIntent sees a CANCEL
            // only after the queued work before it has finished; flagging here reaches the task
            // running now.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, so it is queued and later reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
