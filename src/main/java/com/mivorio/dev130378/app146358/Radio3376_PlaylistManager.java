/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports progress in two ways: a status written to private SharedPreferences and
 * local broadcasts. A load reads a file through Playlist.PlaylistLoader, checks its age, hands the
 * result to AudioService and keeps it in the static lastPlaylist. An expand starts from
 * lastPlaylist, builds a longer playlist from string-array resources, and can then save it. A save
 * writes lastPlaylist to a file. Cancel intents act in onStartCommand on the main thread, and
 * onHandleIntent checks for them once its work returns.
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

public class Radio3376_PlaylistManager extends IntentService {
    /**
     * The settings file name and every private action name are built from this prefix.
     */
    private static final String prefix = "com.mivorio.dev130378.app146358.Radio3376.PlaylistManager";
    private static final String settingsName = prefix;
    private static final String actionCancel = prefix + ".action.CANCEL";
    private static final String actionLoad = prefix + ".action.LOAD";
    private static final String actionExpand = prefix + ".action.EXPAND";
    private static final String actionSave = prefix + ".action.SAVE";
    // Extra and action names for use with the broadcaster.
    public static final String extraStatus = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
    public static final String extraFilename = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
    /**
     * Public broadcast actions for receivers registered with LocalBroadcastManager.
     */
    public static final String actionPlaylistLoaded = prefix + ".broadcast.PLAYLIST_LOADED";
    public static final String actionErrorLoadingPlaylist = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String actionError = prefix + ".broadcast.ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast in this class
     * has a broadcaster.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread, so
     * it is volatile to keep that read current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted status, and broadcastError reads it for extraStatus, so setStatus must
     * be called before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this class, so later intents handled by the same
     * instance still see it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances and outlives the service; expanding and saving both
     * work on whatever it holds.
     */
    private static Playlist lastPlaylist;

    public Radio3376_PlaylistManager() {
        super("Radio3376_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
     * gets the default of 86400000 ms (one day) in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                actionLoad, null, context, Radio3376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing (NOT_FOUND), too old (STALE), unreadable
     * (ERROR_LOADING), or when the loader reports cancelled or failed; in those last two cases no
     * status is set here, so it stays LOADING.
     */
    private Playlist  loadPlaylist(final String filename, final long millisecsOld) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age in milliseconds, measured from a time taken before loading, so the
                    // load's own duration is not counted. With a maximum of 86400000 and a
                    // two-hour-old timestamp, 7200000 <= 86400000 gives FRESH. A timestamp in the
                    // future makes the age negative, and that is rejected unless the maximum is 0
                    // or less.
                    final long secsOld = now - loader.timestamp ;
                    // A maximum age of zero or less accepts a playlist of any age
                    if (millisecsOld <= 0 || (secsOld >=0 && secsOld <= millisecsOld)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                            setStatus(PlaylistStatus.STALE);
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

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored text names
     * no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = c.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Callers get the prefix with its trailing dot, the same form used to build the broadcast
     * action names here.
     */
    public static String getPrefix() {
        return prefix + ".";
    }

     static void setLastPlaylist(final Playlist p) {
        lastPlaylist = p;
    }

    /**
     * On success the status becomes SAVED and PLAYLIST_SAVED is sent with the filename. A null
     * playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that a cancel or onDestroy acts on the saving loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Tell any interested parties
                Intent intent = new Intent();
                intent.setAction(prefix + ".broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(extraFilename, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the static getStatus helpers, reading the same preferences
     * file, see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(settingsName, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * extraStatus carries the current status, so receivers can tell a cancel from an error. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(actionError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate () {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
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
            if (actionLoad.equals(action)) {
                // Persisting LOADING first lets isLoadingOrExpanding report true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                final long millisecsOld = intent.getLongExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, millisecsOld);
                // The expander checked here may be left over from an earlier expand handled by the
                // same instance.
                if (cancelled ||  (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                    // Tell any interested parties
                    Intent intentOut = new Intent();
                    intentOut.setAction(actionPlaylistLoaded);
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is updated before the broadcast, so a receiver that calls
                        // getLastPlaylist gets the new playlist.
                        setLastPlaylist(playlist);
                    intentOut.putExtra(extraFilename, filename);
                    intentOut.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(intentOut);
                    }
                } else {
                    // extraStatus is NOT_FOUND, STALE or ERROR_LOADING here, or LOADING when the
                    // loader failed without throwing.
                    Intent intentOut = new Intent();
                    intentOut.setAction(actionErrorLoadingPlaylist);
                    intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                    intentOut.putExtra(extraStatus, status.name());
                    intentOut.putExtra(extraFilename, filename);
                    broadcaster.sendBroadcast(intentOut);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no earlier load or setLastPlaylist call there is nothing to expand, and the
                // error broadcast carries no id.
                Playlist lastPlaylist = getLastPlaylist();
                if (lastPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String origPlaylistId = lastPlaylist.id;
                    // The expander gets the parallel string arrays named by these resource ids:
                    // files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename with
                    // SAVE_AFTER_EXPANDING set still reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                    if (lastPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the original id and title, and the next
                            // four lines copy over the rest of the metadata.
                            expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descs[] = res.getStringArray(descsResId);
                                String types[] = res.getStringArray(typesResId);
                                expander.description = lastPlaylist.description;
                                expander.imageUrl = lastPlaylist.imageUrl;
                                expander.author = lastPlaylist.author;
                                expander.link = lastPlaylist.link;
                                expandedPlaylist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                }
                    else {
                        // The cancel came before expanding started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    }

                    // The cancel came while expand was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                        // Tell any interested parties
                        Intent intent1 = new Intent();
                        intent1.setAction(prefix + ".broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(expandedPlaylist);
                        intent1.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(intent1);
                        }
                        // savePlaylist overwrites EXPANDED with SAVING and then with SAVED or
                        // ERROR_SAVING, so after an expand-and-save the final status is a save
                        // status.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING when it
                // is not.
                savePlaylist(Radio3376_PlaylistManager.getLastPlaylist(), intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME"));
            } else if (actionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
