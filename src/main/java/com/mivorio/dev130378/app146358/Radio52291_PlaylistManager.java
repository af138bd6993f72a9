/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on its worker thread, while CANCEL is caught in onStartCommand so it reaches the job in
 * progress. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * and the static is* helpers read the stored copy from any context. Results go out as local
 * broadcasts: loaded, expanded or saved on success, or an ERROR broadcast carrying the current
 * status name. The loaded or expanded playlist is kept in a static field and is also passed to
 * AudioService.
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

public class Radio52291_PlaylistManager extends IntentService
{
    /**
     * Created in onCreate, which the framework runs before any intent is handled, so every
     * broadcast sent from the worker thread has it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel it while
     * onHandleIntent replaces it on the worker thread; savePlaylist also reuses this field for its
     * save loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the latest status; broadcastError and the NOT_LOADED broadcast read this
     * field, while other components read the copy in shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the current playlist is an static property so that it persist across activity and service instances
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent; the LOAD branch checks it after loading and the EXPAND branch
     * before reading any resources.
     */
    private volatile boolean cancelled;

    public Radio52291_PlaylistManager()
    {
        super("Radio52291_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with max age 0, which turns off the staleness check in loadPlaylist, so
     * any stored playlist counts as fresh.
     */
    static Intent createLoadIntent(Context c, String filename)
    {
        Intent result = new Intent("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.LOAD", null, c, Radio52291_PlaylistManager.class);
        result.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns the prefix shared by every action and broadcast action string in this class; the
     * extra keys use a different prefix.
     */
    public static String getActionPrefix()
    {
       return "com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last written by setStatus from private preferences (mode 0), so any context
     * can query it even when no service instance exists; UNKNOWN is returned when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper w)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = w.getSharedPreferences("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper w)
    {
        return (getStoredStatus(w) == PlaylistStatus.EXPANDING);  
    }

    static boolean isLoadingOrExpanding(ContextWrapper w)
    {
        PlaylistStatus status = getStoredStatus(w);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here too, because an EXPAND intent with the save flag goes on to call
     * savePlaylist after expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper w)
    {
        PlaylistStatus status = getStoredStatus(w);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Writes the field first, then persists its name with a synchronous commit, so a broadcast
     * sent right after carries the same status the preferences report.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager", 0);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a local broadcast manager for this context so that the loaded/error broadcasts
        // don't leak beyond this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save under way on the worker
        // thread is not marked cancelled; the expander is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService queues intents and handles them one by one on a worker thread, so CANCEL
        // is acted on here, on the main thread, to reach the job already running instead of
        // waiting behind it.
        if (   (intent != null)
            && "com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
            // The 86400000 ms (24 hour) default applies only when the extra is missing;
            // createLoadIntent always supplies 0.
            long maxAge = intent.getLongExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            Playlist playlist = null;
            // A null or empty filename skips loading and reports ERROR_LOADING with no filename
            // extra.
            if ((filename != null) && !"".equals(filename))
            {
                playlist = loadPlaylist(filename, maxAge);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked after loading returns, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist came back, and currentPlaylist is not replaced.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null)
            {
                // Notify anyone who cares that the playlist has been successfully loaded.
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast goes out, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                // Reached when loadPlaylist returned null without cancellation: the status is then
                // STALE, NOT_FOUND, ERROR_LOADING, or LOADING as set above when the loader
                // reported failure.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        
        // Expand the playlist
        else if ("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever currentPlaylist holds, so a LOAD must have succeeded first
            // or setCurrentPlaylist must have been called.
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // The four ids name string-array resources; files, titles, descriptions and roles are
            // passed to the expander in that order.
            final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descrResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackRolesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a filename that is not empty; a null filename passes this
            // test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
            boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist expandedPlaylist = null;
            // An earlier CANCEL stops expansion before any resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                final Resources res = getResources();
                if (res != null)
                {
                    // Expand the playlist from Android string-array resources.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descr[] = res.getStringArray(descrResId);
                        String roles[] = res.getStringArray(trackRolesResId);

                        
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                            
                        // Expand the playlist
                        expandedPlaylist = expander.expand(files, titles, descr, roles).build();
                    }
                }
            }


            // The expander can be cancelled from onStartCommand or onDestroy while expand runs;
            // that outcome takes precedence over a built playlist, which is then dropped.
            if ((expander != null) && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null)
            {
                // EXPANDED is stored before AudioService is told and the broadcast is sent, so is*
                // queries made from those callbacks no longer report EXPANDING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    // Notify anyone who cares that the playlist has been successfully exapnded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the expanded broadcast on the same worker thread; savePlaylist
                // sets SAVING, then SAVED or ERROR_SAVING, and sends its own broadcast.
                if (save)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        
        // Save the playlist
        else if ("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE stores whatever currentPlaylist holds; a null playlist or missing filename ends
            // in ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME"));
        }

        // Cancelling is handled in onStartCommand
        else if ("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.CANCEL".equals(action))
        {
        }
    }

    /**
     * Load a playlist from the specified filename.

     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Stored in the field before loading, so a CANCEL or onDestroy on the main thread can set
        // its state to CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (loader != null)
        {
            try
            {
                // now is taken before load, so age measures the stored timestamp against the start
                // of loading.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // See if the playlist is fresh enough to use
                    long age = now - loader.timestamp;
                    // With maxAge 0 the check is off. Otherwise, e.g. maxAge 86400000 and a
                    // timestamp 90000000 ms before now gives age 90000000 > maxAge, so the status
                    // is STALE and null is returned; a timestamp after now (negative age) is also
                    // STALE.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh playlist is built and passed to AudioService, with FRESH
                        // stored before that callback.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND; both paths leave result null.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input and an IOException both fall through to the ERROR_SAVING report at
        // the end; success returns early after the SAVED broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a loader wrapping this playlist; because the status is
            // SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify anyone who cares that the playlist has been successfully saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status first; the
     * filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
