/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest result in a static current playlist and reporting each outcome as a local
 * broadcast. onHandleIntent dispatches on the intent action: load goes through loadPlaylist,
 * expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata and can then save it, and save writes the current playlist. Every stage change goes
 * through setStatus, which also persists it to SharedPreferences so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can query it from other components. Expand needs a
 * current playlist from an earlier load or setCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand, not in the worker queue.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app146358.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app146358.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app146358.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7359_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio7359.PlaylistManager";

	public static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio7359.PlaylistManager.";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";

	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR     		  = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS                 = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Zero turns off the staleness check, because loadPlaylist only compares ages when
	 * maxAgeMillis > 0.
	 */
	private static final long FOREVER                   = 0;

	/**
	 * Static, so it is shared by getCurrentPlaylist, setCurrentPlaylist and every instance of the
	 * service.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set to true by a cancel intent on the main thread; load and expand check it after their work
	 * returns.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Constructs a new playlist manager
	 */
	public Radio7359_PlaylistManager() {
		// The name passed to IntentService is used for its worker thread.
		super(Radio7359_PlaylistManager.class.getSimpleName());
	}
	
	/** Creates an intent which will load a playlist
	 * 
	 * @param context the context creating the intent
	 * @param filename the name of file to load
	 * 
	 * @return an intent containing information about the requested playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio7359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Loads requested through this helper are never reported as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, FOREVER);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The request time is taken before loading, so the age is measured from the moment
				// of the request. Example: a saved timestamp two days old with the one-day default
				// gives age 172,800,000 > 86,400,000, so the status is STALE and null is returned.
				// A timestamp later than the request time (age < 0) is also treated as stale.
				long requestedAt = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = requestedAt - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the load was cancelled, failed, stale or threw; onHandleIntent tells
		// cancellation apart by checking the loader's state.
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null &&  prefs.contains("STATUS")) {
			String statusAsStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored string must be the name of a PlaylistStatus constant, or valueOf throws.
			status = PlaylistStatus.valueOf(statusAsStr);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist saveThis, String filename) {
		// A null playlist or a null or empty filename writes nothing and is reported as
		// ERROR_SAVING.
		if (saveThis == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(saveThis);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is only recorded once save returns without an exception.
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction(Radio7359_PlaylistManager.ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Radio7359_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException iox) {
			iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent status = new Intent();
		status.setAction(ACTION_ERROR);
		status.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell which stage failed; the filename and playlist id
		// are only added when they are non-null.
		status.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			status.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			status.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if loading or saving, cancel it so we can shut down
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, playlists older than one day count as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						                          DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled load is reported as
				// CANCELLED_LOADING through the error broadcast rather than as not loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status that loadPlaylist left, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, this.status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers that
					// call getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				
				Playlist expanded = null;
				Resources resources;
				// Any resource id that is not supplied defaults to 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				}
				else if (playlist == null) {
					expanded = null;
				}
				else if ((resources = getResources()) == null) {
					expanded = null;
				}
				else if ((expander = new PlaylistExpander(playlist.id, playlist.title)) == null) {
					expanded = null;
				}
				else {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					// The expanded playlist takes its description, image, author and link from the
					// source playlist; only the tracks come from the resource arrays.
					expander.description = playlist.description;
					expander.imageUrl = playlist.imageUrl;
					expander.author = playlist.author;
					expander.link = playlist.link;
					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				}
				// playlistId was captured before expanding, so cancellation and error broadcasts
				// still name the source playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified first, then the current playlist is replaced, then
					// receivers are told.
					AudioService.onPlaylistExpanded(expanded);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
					
					if (saveAfterExpanding) {
						// Saving happens only after the expanded broadcast, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, whether it was loaded, expanded or set
				// through setCurrentPlaylist.
				savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction(); 
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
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
