/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is stored as a PlaylistStatus name in
 * private SharedPreferences by setStatus, so activities can read it through the static getStatus
 * and is… helpers without binding to the service. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which expand and save requests read, so a load or setCurrentPlaylist
 * must come before them. A cancel request is caught in onStartCommand on the main thread, flags
 * the volatile fields the worker checks, and stops the service.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Radio71079_PlaylistManager extends IntentService 
{
	/**
	 * Returned by getActionPrefix, and every ACTION_ and BROADCAST_ name below starts with it, so
	 * receivers can match on this prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio71079.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String INFIX_BROADCAST = "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + INFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + INFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + INFIX_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + INFIX_BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + INFIX_BROADCAST + "ERROR";

	/**
	 * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
	 * should use these constants rather than build the keys themselves.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it survives between service instances and activities can read it through
	 * getCurrentPlaylist; an expand or save request works on whatever it holds when that request
	 * is handled.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing resets it, so once it is set every later load or expand handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled = false; 
	/**
	 * Also reused for saving; both onDestroy and a cancel request stop a load by setting its state
	 * to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcastManager;

	public Radio71079_PlaylistManager() {
		super("Radio71079_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    // ------------------------------------------------------------------------
    // Static methods to provide data to activities
    // ------------------------------------------------------------------------
    static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet; setStatus stores the constant's
		// name, which valueOf maps back to the constant.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio71079_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
		// accepted; an intent without this extra gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    // ------------------------------------------------------------------------
    // Service lifecycle methods
    // ------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because onHandleIntent and its helpers send every
		// result through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a loader or expander that is still at work (a save is left to finish)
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
            PlaylistStatus intentStatus;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is persisted before any work starts, so isLoadingOrExpanding stays
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty name fails at once with ERROR_LOADING; the error broadcast
				// includes the filename extra only when the name is not null.
				if (filename == null || "".equals(filename)) {
					intentStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(intentStatus);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancel from onStartCommand, a
				// cancelled loader or a cancelled expander overrides any playlist that was loaded,
				// and that playlist is discarded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					intentStatus = PlaylistStatus.CANCELLED_LOADING;
					setStatus(intentStatus);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// The playlist was not loaded, but without an error broadcast; the status
					// extra says why, using whatever loadPlaylist left, for example STALE for an
					// old file, NOT_FOUND for a missing one, or still LOADING if the loader
					// failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static playlist is replaced only on success, so a failed load leaves
						// the previous playlist available to expand or save.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the last loaded playlist; when there is none, nothing can
				// be expanded and the request fails with ERROR_EXPANDING.
				Playlist baseList = currentPlaylist;
				if (baseList == null) {
					intentStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(intentStatus);
					broadcastError(null, null);
				} else {
					String filename;
					Playlist expandedList = null;
					
					String basePlaylistId = baseList.id;
					// Each of the four ids must name a string-array resource; the default of 0
					// names none.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descnResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the flag and a name that is not empty; a
					// missing name still gives true here and then fails inside savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						intentStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(intentStatus);
						broadcastError(null, baseList.id);
						return;
					} else if (baseList != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the volatile field before expanding, so a cancel arriving
							// on the main thread can reach it while expand runs; the base list's
							// id, title and metadata are copied onto it.
							expander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descnResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								expander.author = baseList.author;
								expander.imageUrl = baseList.imageUrl;
								expander.description = baseList.description;
								expander.link = baseList.link;
								// The arrays are passed in the order files, titles, descriptions,
								// types; expand does the work and build produces the new playlist.
								expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} 
					
					// A cancelled expander takes precedence over a built list, so a list that
					// finished just as the cancel arrived is dropped.
					if (expander != null && expander.isCancelled()) {
						intentStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(intentStatus);
						broadcastError(null, basePlaylistId);
					} else if (expandedList != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded list before currentPlaylist is replaced by
                        // the expanded one.
                        AudioService.onPlaylistExpanded(expandedList);
						if (expandedList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedList;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs only after the expanded broadcast, so receivers see
						// EXPANDED before the status moves to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedList, filename);
						}
					} else {
						// Reached when resources were unavailable or expand produced no list.
						intentStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(intentStatus);
						broadcastError(null, basePlaylistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this request runs, which may be the
				// expanded list from an earlier request.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel takes
		// effect while a load or expand is still busy on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Tell the loader/expander to cancel
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

    // ------------------------------------------------------------------------
    // Private helper methods
    // ------------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in the field before loading, so onStartCommand and onDestroy can cancel it
		// partway through the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load starts, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				} 

				// With maxAge 86400000 and a file stamped 90000000 ms before now, loadedAge is
				// 90000000, which exceeds maxAge, so the file is STALE; a stamp in the future
				// gives a negative age and also counts as stale.
				long loadedAge = now - loader.timestamp;
				if (maxAge > 0 && (loadedAge < 0 || loadedAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// AudioService is told only about a fresh playlist, and only after the status
				// becomes FRESH.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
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
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value;
	 * the field copy supplies the status extra of broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
        PlaylistStatus newStatus = status;
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must set the failure status first; a null
	 * filename or id just leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty name, fails without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a save-mode loader while the status is SAVING keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// The status becomes SAVED before the broadcast, so receivers that call
					// getStatus see the final state.
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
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
	}
}
