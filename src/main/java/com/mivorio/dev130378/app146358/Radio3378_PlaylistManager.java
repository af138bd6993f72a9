/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist from a file, expands
 * the loaded playlist from string-array resources, and saves a playlist to a file. Each request
 * ends with a local broadcast. A loaded or expanded playlist is kept in a static field, and the
 * expand and save requests read it. Every status change is stored in SharedPreferences, so static
 * helpers such as getStatus and isLoading can report progress from any context. A cancel intent is
 * handled in onStartCommand on the main thread: it sets flags on the active loader and expander,
 * which the worker checks when it finishes.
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

public class Radio3378_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance in the process, so it outlives the service between intents. LOAD
	 * and EXPAND replace it only on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * An in-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it, and setStatus also stores it for other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent. LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	//Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	//Input extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	//Status extras
	private static final String STATUS_KEY = "STATUS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	//Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	public Radio3378_PlaylistManager() {
		super("Radio3378_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted.
	 * A load intent built without this extra gets 86400000 ms (24 hours) instead.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio3378_PlaylistManager.ACTION_LOAD, null, context, Radio3378_PlaylistManager.class);
		intent.putExtra(Radio3378_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio3378_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader ends without a cancel or a failure and passes the
	 * age check. Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left as LOADING after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null; //This will be set to the requested playlist if it is successfully loaded
		if (null != (loader = new Playlist.PlaylistLoader())) {
			PlaylistStatus newStatus;
			try {
				long loadStartedTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the start of loading. For example, with a max age of
					// 86400000 and a timestamp 90000000 ms before the start, the age is too large
					// and the result is STALE. A negative age, meaning the timestamp is later than
					// the start, is also stale.
					long ageMillisecs = loadStartedTime - loader.timestamp;
					if (maxAgeMillisecs > 0) {
						if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							// The caller gets null and sends PLAYLIST_NOT_LOADED carrying the
							// STALE status.
							return null; //Nothing broadcast here!
						}
					}
					playlist = loader.getPlaylist(this);
							
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller stores the playlist in
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				else {
					//Do not update the status
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is its subclass and a missing file must be reported as NOT_FOUND.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. When either is missing, or the write
	 * throws IOException, the status ends as ERROR_SAVING and an ERROR broadcast carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		//Save the playlist if there is one and we have a destination
		if (null != playlist && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				//Save the playlist here...
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The preferences file name is ACTION_PREFIX without its trailing dot, and getStatus
		// builds the same name, so the two must change together. commit writes synchronously, so
		// other readers see the new value once this returns.
		SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.subSequence(0, ACTION_PREFIX.length() - 1).toString(), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. It works from any context, whether or
	 * not the service is running.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.subSequence(0, ACTION_PREFIX.length() - 1).toString(), 0);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				s = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}
	
	/**
	 * Each error broadcast carries the current status name, so callers set the status first so
	 * that receivers see the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as well as in isBusy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio3378_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Radio3378_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Cancel any loading still in progress unless a save is in progress, and any expanding still in progress
		if (status != PlaylistStatus.SAVING) {
			// The loader is left running while a save is in progress, so the save is not dropped.
			// A pending or running expander is cancelled in every case.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		String action;
		if (intent != null && (action = intent.getAction()) != null) {
			if (action.equals(ACTION_LOAD)) {
				// LOADING is stored before the filename is checked, so isLoading is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String arg = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (arg == null || "".equals(arg)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(arg, null);
				}
				else {
					playlist = loadPlaylist(arg, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel that arrives after
					// loading still reports CANCELLED_LOADING and the playlist is thrown away.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						//A destroy came in whilst loading the playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(arg, null);
					}
					else if (playlist != null) {
						//Store returned playlist in our static reference
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only here, so a failed or stale load keeps the previous
							// playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, arg);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						//Loading failed; broadcast the status
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a loader cancel or failure.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, arg);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (action.equals(ACTION_EXPAND)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the playlist stored by an earlier LOAD. Without one, the
				// request ends with ERROR_EXPANDING and an error broadcast that has no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				String unexpandedPlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean doSave = false;
				Playlist playlist = null;
				String saveFilename = null;
				if (unexpandedPlaylist != null) {
					unexpandedPlaylistId = unexpandedPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null, which passes the empty-string test, so doSave
					// can be true. savePlaylist then rejects the null filename and reports
					// ERROR_SAVING.
					doSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					//Expand the playlist here
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets the source playlist's id and title, and the
							// description, image, author and link are copied onto it before build,
							// so the result keeps the source's id.
							if (null != (expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title))) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = unexpandedPlaylist.description;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.author = unexpandedPlaylist.author;
								expander.link = unexpandedPlaylist.link;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancel during expansion throws away the
					// expanded playlist.
					if (expander != null && expander.isCancelled()) {
						//A destroy came in whilst expanding the playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (playlist != null) {
						//Finished expanding
						setStatus(PlaylistStatus.EXPANDED);
						//Tell the AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(playlist);
						
						//Store returned playlist in our static reference
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						//Save the expanded playlist, if requested
						if (doSave) {
							// Saving comes after PLAYLIST_EXPANDED is sent, so receivers hear of
							// the expansion before any PLAYLIST_SAVED or save error.
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						//Expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else {
					//There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (action.equals(ACTION_SAVE)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the playlist held in the static field; the intent supplies only the
				// filename.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (action.equals(ACTION_CANCEL)) {
				//Actually handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while onHandleIntent is still busy. stopSelf then leads to onDestroy.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && ACTION_CANCEL.equals(action)) {
				//Stop whatever is running as soon as possible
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
