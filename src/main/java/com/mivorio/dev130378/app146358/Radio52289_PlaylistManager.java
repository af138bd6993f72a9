/*
 * Runs playlist jobs one intent at a time on a background worker: loading a playlist file,
 * expanding the current playlist from four string-array resources, and saving a playlist. Each job
 * moves a status through setStatus, which stores it in a field and in shared preferences so that
 * the static helpers can read it from any context. The outcome goes out as a local broadcast
 * carrying a filename, playlist id or status. A loaded or expanded playlist is kept in a static
 * field that later save and expand jobs read. A cancel intent is caught in onStartCommand, before
 * the queue, and marks the running loader or expander as cancelled.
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

public class Radio52289_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances and by the static accessors. It is replaced only after a successful
     * load or expansion, and save and expand jobs read it, so an expand sent before any load ends
     * in ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The loader for the current load or save, kept so that a cancel or onDestroy can mark it
     * cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander for the current expansion, kept so that a cancel or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status set; broadcastError and the not-loaded broadcast read it, so setStatus must run
     * before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every result broadcast goes through it, so results stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;

    public Radio52289_PlaylistManager()
    {
        super("Radio52289_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the age check in loadPlaylist so
     * a saved copy of any age is accepted.
     */
    static Intent createLoadIntent(Context ctx, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Radio52289_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null. On cancel or loader failure it returns null without changing
     * the status, which leaves LOADING in place. A missing file gives NOT_FOUND, and any other I/O
     * error gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return playlist;

        try
        {
            // The time is taken before loading, so age is measured from the start of the load.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);

            if (this.loader.isCancelled())
                return playlist;

            if (this.loader.isFailed())
                return playlist;

            long age = now - loader.timestamp;
            // A positive maxAge rejects copies that are older than it or stamped in the future.
            // Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age 90000000
            // > maxAge, so the result is STALE and null.
            if (maxAge > 0 && (age < 0 || age > maxAge))
            {
                this.setStatus(PlaylistStatus.STALE);
                playlist = null;
            }
            else
            {
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the load here, before onHandleIntent sets currentPlaylist
                // and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException ex)
        {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist current)
    {
        currentPlaylist = current;
    }

    /**
     * Reads the status stored by setStatus and gives UNKNOWN when none is stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS))
        {
            String str = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(str);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING at once without touching
     * the loader. On success it broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // Replacing the loader means a cancel that arrives now targets the save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;

        try
        {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(intent);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    /**
     * commit writes before it returns, so a receiver of the next broadcast that calls readStatus
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }

        }
    }

    /**
     * Sends ERROR with the current status. Filename and playlist id are added only when non-null,
     * so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcaster =  LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Each branch first sets a busy
     * status so the static helpers report the job as running.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing max-age extra falls back to DEFAULT_MAX_AGE, which is one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
            Playlist playlist = null;
            if (filename == null || "".equals(filename))
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
            else
            {
                playlist = this.loadPlaylist(filename, maxAge);
                // Any of the three cancel signals overrides the load result, even when a playlist
                // was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
                else if (playlist == null)
                {
                    // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader reported failure without an exception.
                    Intent bcast = new Intent();
                    bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(bcast);
                }
                else
                {
                    if (playlist != null)
                    {
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(bcast);
                    }
                }
            }
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action))
        {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Copied once so the whole job works on one playlist, even if the static field changes
            // meanwhile.
            Playlist current = currentPlaylist;
            if (current != null)
            {
                Playlist expanded = null;
                String playlistId = current.id;

                // A missing id extra gives 0, and getStringArray rejects 0 with
                // Resources.NotFoundException, so all four ids must be sent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one keeps the extra's value, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, current.id);
                    return;
                }
                else if (current != null)
                {
                    Resources res = this.getResources();
                    if (res != null)
                    {
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Carries the current playlist's metadata over; the id and title go in
                            // through the constructor.
                            expander.description = current.description;
                            expander.source = current.source;
                            expander.imageUrl = current.imageUrl;
                            expander.author = current.author;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel reported by the expander throws away any
                // expanded playlist.
                if (expander != null && expander.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else
                {
                    if (expanded != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null)
                        {
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcaster.sendBroadcast(bcast);
                        }

                        if (saveAfter)
                        {
                            // The save runs in the same job after the EXPANDED broadcast, so
                            // receivers see EXPANDED first and then SAVED or ERROR.
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            }
            else
            {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action))
        {
            // Saves currentPlaylist. If nothing has been loaded or expanded yet, savePlaylist
            // reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Handled in onStartCommand().
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent waits in the queue, so a
     * cancel reaches a job that is already running. The cancel intent is still passed on and
     * queued, and onHandleIntent ignores it there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while status is SAVING, so a save in progress can finish; only
        // a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Extras use a prefix without the "Radio52289" part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Preferences file for the shared status; readStatus and setStatus must use this same name and
     * PREF_STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio52289.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
}
