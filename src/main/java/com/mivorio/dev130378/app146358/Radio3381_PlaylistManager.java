/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: load reads a file,
 * expand rebuilds the current playlist from four string-array resources, and save writes the
 * current playlist to a file. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can read progress through the static helpers while the
 * service is not running. Results are sent as local broadcasts, and a loaded or expanded playlist
 * is kept in the static currentPlaylist. Expand needs a playlist already in currentPlaylist.
 * Cancel is caught in onStartCommand on the main thread, so it can reach a loader or expander that
 * is busy inside onHandleIntent.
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

public class Radio3381_PlaylistManager extends IntentService
{
  public static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.extra.";

  private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio3381.PlaylistManager";

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   * Optional load extra. When it is absent the limit is DEFAULT_MAX_AGE_MILLISECS. Zero or a
   * negative value turns off the staleness check in loadPlaylist.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String PREF_STATUS = "STATUS";

  /**
   * One day, that is 86,400,000 ms.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 1 * DateUtils.DAY_IN_MILLIS;

  /**
   * Written on the worker thread by setStatus and read on the main thread in onDestroy, which is
   * why the field is volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by onStartCommand and read by the worker. Nothing in this code sets it
   * back to false.
   */
  private volatile boolean cancelled;

  /**
   * Replaced on each load and each save. Cancel and onDestroy set its state field directly.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Static, so it outlives any one service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  public Radio3381_PlaylistManager()
  {
    super("Radio3381_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress runs on the loader, so the loader is not cancelled during SAVING. The
    // expander is cancelled whatever the status.
    if(status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so flagging loader and expander
    // here interrupts work that is already running. super still queues the cancel intent, and
    // onHandleIntent then ignores it.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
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
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREF_STATUS))
    {
      // Only setStatus writes this key, always with an enum name(), so valueOf gets back the same
      // constant.
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static android.content.Intent createLoadIntent(final Context context, final String playlistFilename)
  {
    android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, context, Radio3381_PlaylistManager.class);
    intent.putExtra(Radio3381_PlaylistManager.EXTRA_FILENAME, playlistFilename);
    // A max age of 0 turns off the staleness check, so any file that reads without error is
    // accepted.
    intent.putExtra(Radio3381_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * A null or empty playlist or filename skips the loader and ends in ERROR_SAVING with an error
   * broadcast. The loader wraps the playlist so its save routine can be reused. An IOException
   * also ends in ERROR_SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    Intent broadcastIntent;
    boolean saved = false;
    if (playlist == null || filename == null || "".equals(filename))
    {
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      else
      {
        try
        {
          loader.save(this, filename);
          saved = true;
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
        }
      }
    }

    if (saved)
    {
      setStatus(PlaylistStatus.SAVED);

      broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
    }
  }

  /**
   * Updates the field, then writes to preferences with commit(), which finishes synchronously. A
   * getStatus call made afterwards therefore sees the new value.
   */
  private void setStatus(final PlaylistStatus newStatus)
  {
    status = newStatus;
    final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null)
    {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell a load, expand or save failure from a
   * cancel. Filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Counts EXPANDING as loading as well.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // load the playlist
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      Intent broadcastIntent;
      // When the extra is absent the limit is one day.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        // load & parse the playlist file in this thread
        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked only after the load returns, so a cancel made by any route is reported as
        // CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist == null)
        {
          // The status here is whatever loadPlaylist left. For example, a file read without error
          // but older than maxAgeMillis gives STALE, a missing file gives NOT_FOUND, and a failed
          // loader leaves LOADING.
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        else
        {
          if (playlist != null)
          {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast so that receivers calling getCurrentPlaylist get this
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      // expand the playlist with the track files, titles, descriptions and types from resources
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist playlist;
      // Read once into a local, so a later change to the static does not affect this expansion.
      final Playlist loadedPlaylist = currentPlaylist;
      if (loadedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = loadedPlaylist.id;
      // Each id defaults to 0 when missing. Resources.getStringArray throws
      // Resources.NotFoundException for an id that does not exist.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // A null filename passes this test, because "".equals(null) is false. savePlaylist then
      // rejects the null and reports ERROR_SAVING.
      if (!"".equals(filename))
      {
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);

        playlist = null;
        return;
      }
      else
      {
        if (loadedPlaylist == null)
        {
          playlist = null;
        }
        else
        {
          final Resources resources = getResources();
          if (resources == null)
          {
            playlist = null;
          }
          else
          {
            // Only id and title go to the constructor. The other metadata is copied from the
            // loaded playlist below.
            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
            if (expander != null)
            {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);

              expander.description = loadedPlaylist.description;
              expander.imageUrl = loadedPlaylist.imageUrl;
              expander.author = loadedPlaylist.author;
              expander.link = loadedPlaylist.link;
              // The four arrays are passed together to expand, and build produces the new
              // Playlist.
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
        }
      }

      Intent broadcastIntent;
      // The cancel is seen only after expansion finishes. An expander cancelled through
      // onStartCommand is reported here as CANCELLED_EXPANDING.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      else
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified before currentPlaylist is replaced and before the broadcast is
        // sent.
        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null)
        {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(broadcastIntent);
        }

        // The expanded playlist is then saved, so the final status becomes SAVED or ERROR_SAVING
        // instead of EXPANDED.
        if (saveAfterExpanding)
        {
          savePlaylist(playlist, filename);
        }
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // save the playlist
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever is in currentPlaylist. If nothing is loaded, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }

  /**
   * Returns a playlist only when the load is neither cancelled nor failed and passes the age
   * check. Otherwise it returns null, and the status explains why.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
    }
    else
    {
      try
      {
        // Taken before the load, so age is measured from when loading started.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed())
        {
          // cancelled or failed, no playlist to return
        }
        else
        {
          long age = now - loader.timestamp;
          // Example: with a timestamp two days old and a one-day limit, age exceeds the limit and
          // the result is STALE with a null return. A timestamp in the future gives a negative age
          // and is also treated as STALE.
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
}
