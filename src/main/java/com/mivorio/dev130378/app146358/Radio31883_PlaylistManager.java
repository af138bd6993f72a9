/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast. The current status is written both to a field and
 * to a private shared-preference file, so that other components can query it through readStatus
 * and the is* helpers. The playlist that was loaded or expanded most recently is held in a static
 * field; EXPAND rebuilds from it and SAVE writes it out, so one of those paths must have set it
 * first. Cancel requests are handled in onStartCommand on the main thread, which lets them
 * interrupt work that is already running on the worker.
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

public class Radio31883_PlaylistManager extends IntentService {

  // Action prefix.
  public static final String ACTION_PREFIX =
      "com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.";

  // Actions performed by the service.
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Actions broadcast by the service.
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
      + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
      + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
      + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
      + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  // Shared preference file name.
  private static final String PREFERENCE_FILE_NAME =
      "com.mivorio.dev130378.app146358.Radio31883.PlaylistManager";

  // Preference names.
  private static final String PREFERENCE_STATUS = "STATUS";

  // Intent extra keys.
  private static final String EXTRA_PREFIX =
      "com.mivorio.dev130378.app146358.PlaylistManager.extra.";
  private static final String EXTRA_KEY_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX
      + "MAX_AGE_MILLISECS";
  private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
      + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX
      + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
      + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_KEY_STATUS = EXTRA_PREFIX + "STATUS";

  // The most recently loaded/expanded playlist, kept global so that it
  // is available to other components of the app. The status of the
  // playlist manager is kept in the shared preferences.
  private static Playlist loadedPlaylist;

  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   * broadcastError also copies its name into every error broadcast.
   */
  private volatile PlaylistStatus status;
  /**
   * Set only by a cancel request and never cleared, so it stays true for every later intent
   * handled by this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field so that cancel and onDestroy can reach an expansion that is still running on
   * the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Replaced by every load and every save, so it refers to whichever of the two ran last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;

  /**
   * No arg constructor required by Android.
   */
  public Radio31883_PlaylistManager() {
    // IntentService uses this string as the name of its worker thread.
    super("Radio31883_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Creates an intent to load the playlist from the specified filename.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent =
        new Intent(ACTION_LOAD, null, context, Radio31883_PlaylistManager.class);
    intent.putExtra(EXTRA_KEY_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads as
    // FRESH.
    intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns the prefix of all actions & broadcasts.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Reads the last saved status of the playlist manager.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    // Returns UNKNOWN when no status has been stored yet. The stored text is parsed with valueOf,
    // so it has to be the exact name of a PlaylistStatus constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
        context.getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREFERENCE_STATUS)) {
        status =
            PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS,
                PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * The field is static, so its value is shared by every instance of this service in the process
   * and by any caller of the setter.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(final Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader field holds the saving loader, so this step leaves it untouched and
    // only marks a pending or running load as cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // An expansion is cancelled whatever the current status is.
    if ((expander != null)
        && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String playlistId;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
        // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
        // createLoadIntent always supplies 0.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 24 * 60L
                * 60L * 1000L);
        final Playlist playlist;
        // A null or empty filename fails at once; with a null name the error broadcast carries no
        // filename extra.
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // If the operation was cancelled/stopped, then don't broadcast the result.
          if (!cancelled && ((loader == null) || !loader.isCancelled())
              && ((expander == null) || !expander.isCancelled())) {
            // A null result without cancellation leaves the status that loadPlaylist set (STALE,
            // NOT_FOUND or ERROR_LOADING), or LOADING if the loader reported failure. Receivers
            // read that status from the extra.
            if (playlist == null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
              broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
            } else {
              if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast goes out, so receivers that
                // call getLoadedPlaylist see the new one. On success the status stays FRESH, as
                // set by loadPlaylist.
                setLoadedPlaylist(playlist);
                broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion needs a playlist already held in the static field; without one it ends in
        // ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getLoadedPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final Playlist loaded = playlist;
        playlistId = loaded.id;
        // All four array resource ids are expected in the intent; a missing one reads as 0.
        final int filesArrayResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
        final int titlesArrayResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
        final int descriptionsArrayResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesArrayResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
        // The save step is skipped for an empty filename. A null filename still passes this test,
        // and savePlaylist then rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = "".equals(filename) ? false
            : intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

        // Cleared so that only a successful build below leaves it non-null. Any other uncancelled
        // path ends in ERROR_EXPANDING.
        playlist = null;

        // Checked before any resources are read, so a cancel that arrived earlier stops the work
        // without building anything.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loaded.id);
          return;
        } else {
          if (loaded != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The new expander is published to the field first so it can be cancelled
              // mid-expand; the local copy keeps the build working on this same object.
              this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
              final Playlist.PlaylistExpander expander2 = this.expander;
              if (expander2 != null) {
                final String[] files = resources.getStringArray(filesArrayResId);
                final String[] titles = resources.getStringArray(titlesArrayResId);
                final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                // The id and title go in through the constructor, and these four metadata fields
                // are copied as well, so the expanded playlist keeps the loaded playlist's
                // identity.
                expander2.description = loaded.description;
                expander2.imageUrl = loaded.imageUrl;
                expander2.author = loaded.author;
                expander2.link = loaded.link;

                playlist = expander2.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        // If the operation was cancelled/stopped, then don't broadcast the result.
        if ((expander != null)
            && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          // AudioService receives the playlist before the static field is updated and before the
          // broadcast is sent.
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the rebuilt playlist.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          // Saving moves the status on to SAVED or ERROR_SAVING, so EXPANDED is only an
          // intermediate status in that case.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist the static field holds; if it is null, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = getLoadedPlaylist();
        final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Runs on the main thread before the intent joins the worker queue, so a cancel reaches a load
   * or expand that is already running. The cancel intent is still queued by super and handled as a
   * no-op.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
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

  /**
   * Attempt to load the playlist from file.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;
    // A new loader for each load, stored in the field so a cancel reaches the current one.
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }
    try {
      // The time is taken before loading, so the time spent reading the file does not count
      // towards the age.
      final long nowMillisecs = System.currentTimeMillis();
      loader.load(this, filename);
      // If the loading was cancelled, then don't generate the playlist.
      if (!loader.isCancelled() && !loader.isFailed()) {
        // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms in the past, the age
        // exceeds the limit, the status becomes STALE and null is returned. A negative age,
        // meaning a timestamp in the future, is treated as stale too.
        final long loaderAgeMillisecs = nowMillisecs - loader.timestamp;
        if ((maxAgeMillisecs > 0)
            && ((loaderAgeMillisecs < 0) || (loaderAgeMillisecs > maxAgeMillisecs))) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Attempt to save the playlist to file.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, a null filename or an empty filename are all reported as ERROR_SAVING
    // without touching the file.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The save reuses the loader field, which is why onDestroy leaves the loader alone while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Change the current status of the playlist.
   */
  private void setStatus(final PlaylistStatus status) {
    // The field feeds broadcastError. The preference is written with commit, which writes
    // synchronously, so readStatus in other components sees the change as soon as this returns.
    this.status = status;
    final SharedPreferences prefs =
        getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFERENCE_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcast an error.
   */
  private void broadcastError(final String filename, final String playlistId) {
    // The current status name is always included; the filename and playlist id are added only when
    // they are non-null.
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_KEY_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

}
