/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes every status change to shared
 * preferences, so other components can poll progress through the static is* helpers without
 * holding the service. The static currentPlaylist links the actions: a successful LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it to a file. CANCEL arrives through
 * onStartCommand on the main thread and flags the loader or expander, and the worker checks those
 * flags after each step.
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

public class Radio19650_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent. CANCEL is acted on in onStartCommand, before it would
	 * reach the queue.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.action.SAVE";
	
	/**
	 * Local broadcast actions, one per outcome. ERROR broadcasts carry the current status name in
	 * EXTRA_STATUS.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PREFERENCES_BROADCAST_ERROR = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared-preferences file in which setStatus stores the status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared across intents and service instances. It is the input to EXPAND and
	 * SAVE and is replaced only on a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL. Once true it stays true for this instance, so later LOADs and EXPANDs on
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio19650_PlaylistManager() {
		super("Radio19650_PlaylistManager");
	}
	
	/**
	 * Builds an intent that makes this service perform action LOAD,
	 * loading the playlist regardless of its age.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio19650_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file loads and its age is acceptable; otherwise it
	 * returns null and the status records why. For example, with maxAge 86400000 and a timestamp
	 * 7200000 ms old, age is at most maxAge, so the status is FRESH. A timestamp in the future
	 * gives a negative age and the status STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMS) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// Taken before loading, so the time spent reading the file is not added to the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// Returns null without changing the status, which stays LOADING. onHandleIntent then
			// reports cancellation, or sends NOT_LOADED with status LOADING if the load failed.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				return playlist;
			}
			long age = now - playlistLoader.timestamp;
			boolean loadPlaylist = false;
			if (maxAgeInMS <= 0) {
				loadPlaylist = true;
			} else {
				if (age >= 0 && age <= maxAgeInMS) {
					loadPlaylist = true;
				}
			}
			if (loadPlaylist) {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores currentPlaylist and broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static public String getPrefix() {
		return "com.mivorio.dev130378.app146358.Radio19650.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf relies on setStatus having
	 * written an enum constant's name().
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus runningStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String strStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				runningStatus = PlaylistStatus.valueOf(strStatus);
			}
		}
		return runningStatus;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * that has a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean running = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			running = true;
		}
		return running;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean running = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING) {
			running = true;
		}
		return running;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean running = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			running = true;
		}
		return running;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every result path
		// broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the saver, so it is left untouched. A running expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// maxAge of 0 means load playlist regardless of its age.
				final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeInMS);
					// Checked after the load. The expander test also catches an expander left
					// cancelled by an earlier EXPAND on this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, so a failed load keeps the
							// previous playlist available to EXPAND and SAVE.
							currentPlaylist = loadedPlaylist;
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader failed without throwing.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// Reached when fileName is null or empty. The error broadcast then omits or
					// carries an empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// EXPAND works on the playlist left by a previous LOAD or setCurrentPlaylist.
				// Without one it fails with ERROR_EXPANDING.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = inputPlaylist.id;
				// Callers must supply all four array ids. 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null fileName passes this test. savePlaylist then reports ERROR_SAVING after
				// the expansion has already been broadcast.
				boolean savePlaylist = (!("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					expandedPlaylist = null;
					return;
				} else if (inputPlaylist == null) {
					expandedPlaylist = null;
				} else {
					Resources res = getResources();
					if (res == null) {
						expandedPlaylist = null;
					} else {
						// The expander's constructor takes only the id and title, so the remaining
						// metadata is copied across below.
						playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if (playlistExpander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander playlistExpanderLocal = playlistExpander;
							playlistExpanderLocal.description = inputPlaylist.description;
							playlistExpanderLocal.imageUrl = inputPlaylist.imageUrl;
							playlistExpanderLocal.author = inputPlaylist.author;
							playlistExpanderLocal.link = inputPlaylist.link;
							expandedPlaylist = playlistExpanderLocal.expand(filenames, titles, descs, trackTypes).build();
						}
					}
				}
				// Checked after expand finishes, so a cancel that lands mid-expansion discards the
				// result instead of publishing it.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before listeners receive
					// PLAYLIST_EXPANDED and before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents behind the running one, so cancellation is applied here on
		// the main thread while work is in progress. The intent still goes to super and later
		// reaches onHandleIntent, which ignores it.
		if ( intent != null && intent.getAction() != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if ( playlistLoader != null ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			// Requests that the service stop, which leads to onDestroy and its own cancellation of
			// pending or running work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Wraps the playlist in a loader and writes it. The playlistLoader field is replaced, so a
	 * later CANCEL or onDestroy targets this saver.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		} else {
			// Set here as well as in the SAVE branch, because EXPAND reaches this method with
			// status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
					return;
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so readStatus from any component sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(Radio19650_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/*
	 * This private method broadcasts an error condition.
	 * Extras:
	 * Status: What type of error. 
	 * Filename: For a Playlist Load or Save error, the Filename. 
	 * PlaylistID: For Playlist Expand error, the Playlist ID. 
	 */
	private void broadcastError(String fileName, String playlistId) {
		// The status comes from the field, so every caller must call setStatus before broadcasting
		// an error.
		Intent localIntent = new Intent();
		localIntent.setAction(PREFERENCES_BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
}
