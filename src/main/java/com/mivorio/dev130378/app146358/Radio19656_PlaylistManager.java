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
 * IntentService that loads, expands and saves playlists on a background
 * thread.
 */
public class Radio19656_PlaylistManager extends IntentService {

    /**
     * Static so the static action names below can be built from it during class initialisation.
     * Every action and broadcast name here starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.";
    }

    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // EXTRA data keys required for ACTION_LOAD
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358"
            + ".PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for ACTION_LOAD. Zero or a negative value turns the staleness
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146358"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcasts
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358"
            + ".PlaylistManager.extra.STATUS";

    // Have an instance of BroadcastManager for sending messages back
    // to the activity
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance and is shared with the rest of the app through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * loader, expander, cancelled and status are volatile because the worker thread writes them
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once ACTION_CANCEL sets this, nothing here clears it, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    // The current status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio19656_PlaylistManager() {
        super("Radio19656_PlaylistManager");
    }

    /**
     * Builds an Intent to load a playlist
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio19656_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * The IntentService calls this method from its generated worker thread with
     * the intent that started the service. When this method returns, the
     * IntentService stops itself, if appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // We are loading a playlist
                // Set the status
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, which is 24 hours. buildLoadIntent
                // always sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if ((filename != null) && !"".equals(filename)) {
                    // Perform our routine to load a playlist file
                    final Playlist playlist = loadPlaylistFile(filename,
                            maxAgeMillisecs);

                    // Check that we weren't cancelled during playlist loading
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {

                        // Cancellation wins even when a playlist was read, so that playlist is
                        // never made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Use LocalBroadcastManager to broadcast our message
                            // back to the activity,
                            // first we have to create an intent
                            final Intent broadcastIntent = new Intent();
                            // Tag the intent with an action for the
                            // BroadCastReceiver ...
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            // and define it as a default so that it can be
                            // recognised
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Make it available to the main app
                            currentPlaylist = playlist;

                            // currentPlaylist is already set at this point, so a receiver of this
                            // intent can fetch the playlist through getCurrentPlaylist.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent
                                    .putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylistFile left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported a failure
                        // without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // We don't have a valid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Set the status
                setStatus(PlaylistStatus.EXPANDING);

                // Get the previous playlist
                final Playlist previousPlaylist = currentPlaylist;

                // Expansion works on the snapshot in previousPlaylist, so a later
                // setCurrentPlaylist does not change what is being expanded.
                if (previousPlaylist != null) {
                    final String playlistId = previousPlaylist.id;

                    // A missing resource-id extra defaults to 0, which is not a valid resource id.
                    // getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(
                                    "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Playlist playlist;

                    // Check that we weren't cancelled before expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);

                        playlist = null;
                        return;
                    } else if ((previousPlaylist != null)) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    previousPlaylist.id, previousPlaylist.title);

                            if (expander != null) {
                                // Expand the playlist
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Read the volatile field once, so all of the builder calls below
                                // use the same expander.
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // Carry the folder, cache key, URL and description over from the
                                // playlist being replaced.
                                playlistExpander.path = previousPlaylist.folder;
                                playlistExpander.imageUrl = previousPlaylist.imageUrl;
                                playlistExpander.author = previousPlaylist.author;
                                playlistExpander.description = previousPlaylist.description;
                                playlist = playlistExpander
                                        .expand(files, titles, descriptions,
                                                trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Check that we weren't cancelled during expansion
                    if ((expander != null) && expander.isCancelled()) {
                        // This is where expander.cancel() from onStartCommand or onDestroy ends
                        // up. The built playlist is dropped and currentPlaylist keeps the old one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Tell the audio service that we expanded the playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Broadcast that we're done
                            // first we have to create an intent
                            final Intent broadcastIntent = new Intent();
                            // Tag the intent with an action for the
                            // BroadCastReceiver ...
                            broadcastIntent.setAction(
                                    "com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            // and define it as a default so that it can be
                            // recognised
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make it available to the main app
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after the expanded playlist has been published, so a
                        // failed save does not undo the EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Set the status
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // Get the current playlist and save it
                final Playlist playlist = currentPlaylist;

                // With no current playlist, or a null or empty filename, this ends in ERROR_SAVING
                // and an error broadcast.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Save a playlist and broadcast state changes
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Without a playlist or a non-empty filename, the write is skipped and the error path
        // below runs.
        if ((playlist != null) && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that onStartCommand and onDestroy can reach the loader during
            // the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            // Save the current playlist to disk
            try {
                loader.save(this, filename);

                // Broadcast that we're done

                setStatus(PlaylistStatus.SAVED);

                // first we have to create an intent
                final Intent broadcastIntent = new Intent();
                // Tag the intent with an action for the BroadcastReceiver
                broadcastIntent.setAction(
                        "com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_SAVED");
                // and define it as a default so that it can be recognised
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add the filename to the broadcast
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                // Return early, so the error status and broadcast below only follow rejected input
                // or an IOException.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static final String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a write in progress is not marked
        // cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Cancel anything we might be working on now
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // IntentService queues each start for its worker thread, but this method runs first on the
        // main thread, so a cancel reaches work that is already under way. The cancel intent is
        // still passed to super and later lands in the empty ACTION_CANCEL branch.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel anything we might be working on now
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist file, unless it is older than maxAgeMillisecs (when
     * that is positive)
     */
    private Playlist loadPlaylistFile(String filename,
            long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field so that a cancel can flag it while read is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Make a note of the time
                final long currentTime = System.currentTimeMillis();

                // Load the file
                loader.load(this, filename);

                // A cancelled or failed read returns null without changing the status. The caller
                // checks for cancellation itself.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }

                // Get the age
                final long loadedAt = loader.timestamp;
                // The time is taken before the read, so age is measured from the start of the
                // load. A negative age means loadedAt lies after that time, and it also counts as
                // stale. Example: with maxAgeMillisecs 86400000 and loadedAt 25 hours earlier, age
                // is 90000000, so the playlist is STALE.
                final long age = currentTime - loadedAt;

                // Is the playlist stale?
                if (maxAgeMillisecs > 0l
                        && (age < 0l || age > maxAgeMillisecs)) {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only a fresh playlist is built and handed to AudioService. Stale and failed
                // loads return null.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the playlist status from the SharedPreferences settings
     * 
     * @return the playlist status at the time of the call
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE. setStatus writes the same file and key.
        final SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev130378.app146358.Radio19656.PlaylistManager", 0);
        if ((settings != null) && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Set the playlist status in SharedPreferences settings
     * 
     * @param status
     *            the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // Update the status
        this.status = status;

        // Update the status in the shared preferences
        final SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev130378.app146358.Radio19656.PlaylistManager", 0);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {

                // Save the status
                editor.putString("STATUS", status.name());

                // commit writes to disk before it returns, so the status is persisted by the time
                // the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Use LocalBroadcastManager to broadcast our message back
        // to the activity,
        // first we have to create an intent
        final Intent broadcastIntent = new Intent();
        // Tag the intent with an action for the BroadCastReceiver ...
        broadcastIntent.setAction(
                "com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.ERROR");
        // and define it as a default so that it can be recognised
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // This is the status the caller has just set, so receivers can tell which step failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            // Add the filename to the broadcast
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            // Add the playlist ID to the broadcast
            broadcastIntent.putExtra(
                    "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist
     * 
     * @return the existing playlist or a null reference if there isn't one
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Check if we are currently active expanding the current playlist
     * 
     * @return true if we are expanding the playlist (or about to)
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, so they need no reference to the running
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if we are currently active loading or expanding a playlist
     * 
     * @return true if we are loading or expanding (or about to)
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if we are currently active saving or expanding the current playlist
     * 
     * @return true if we are saving or expanding the playlist (or about to)
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }
}
