/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local broadcast receivers. Progress is kept in the status field and
 * also committed to SharedPreferences, so the static readers (readStatus, isLoading and the
 * others) can check it from other components without binding. The static currentPlaylist links the
 * steps: a successful load sets it, expand reads it and replaces it with the expanded result, and
 * save writes whatever it holds, so EXPAND and SAVE need a prior load or a setCurrentPlaylist
 * call. A cancel request is handled in onStartCommand on the main thread, through volatile fields
 * that the worker checks.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio3372_PlaylistManager extends IntentService {
	
	/**
	 * In-memory copy of the last status passed to writeStatus; broadcastError and the not-loaded
	 * broadcast read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // default status	
	
	/**
	 * Static, so the playlist is shared with the static accessors and is still there after this
	 * service instance is destroyed, as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
			
	/**
	 * Set only by a cancel request and never reset, so once it is true every later load or expand
	 * on this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio3372_PlaylistManager() {
		super("Radio3372_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 60*60*1000*24 = 86,400,000 ms, one day; this still fits in
				// int arithmetic, which is what the constant expression uses.
				long maxLoadAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FRESHNESS_MILLISECONDS);
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					loadedPlaylist = loadPlaylist(filename, maxLoadAgeMillisecs);
					// Cancellation is checked after loading ends, so a playlist that loaded
					// successfully is still discarded and reported as cancelled if a cancel
					// arrived meanwhile.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						// Notify receiver that Playlist has been loaded
						Intent resultsIntent = new Intent();
						String actionString = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
						resultsIntent.setAction(actionString);
						resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful, non-cancelled load, so a
						// failed load keeps the previous playlist.
						currentPlaylist = loadedPlaylist;
						String playlistId = currentPlaylist.id;
						resultsIntent.putExtra(EXTRA_FILENAME, filename);
						resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(resultsIntent);
					}
					else { // Failed to load playlist
						Intent resultsIntent = new Intent();
						String actionString = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
						resultsIntent.setAction(actionString);
						resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist last wrote, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						resultsIntent.putExtra(EXTRA_STATUS, status.name());
						resultsIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultsIntent);
					}				
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String filename = null;
					boolean expandedPlaylistSaved = false;
					String playlistId = playlist.id;
					// Each id defaults to 0, so the caller must supply all four string-array ids
					// for getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null here, which passes this test; savePlaylist
					// then reports ERROR_SAVING if saving was requested.
					if (!"".equals(filename)) {
						expandedPlaylistSaved = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Reads the volatile field once, so all the setup calls below use
								// the same expander object.
								PlaylistExpander anExpander = expander;
								anExpander.description = playlist.description;
								anExpander.imageUrl = playlist.imageUrl;
								anExpander.author = playlist.author;
								anExpander.link = playlist.link;
								expandedPlaylist = anExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand() is detected through the expander itself, whatever
					// expand returned.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if (expandedPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						
						// Notify the AudioService that the playlist has been expanded
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Send the expanded playlist to the Activity for display
						if (expandedPlaylist != null) {
							Intent resultsIntent = new Intent();
							String actionString = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
							resultsIntent.setAction(actionString);
							resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							resultsIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(resultsIntent);								
						}

						// The save runs on the worker thread after the expanded broadcast, so the
						// status then moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (expandedPlaylistSaved) {
							// Save the expanded playlist when requested
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else { // Failed to Expand playlist 
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again, or ERROR_SAVING if there is no current
				// playlist or no filename.
				writeStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent is queued, so a cancel reaches work already
		// running instead of waiting behind it in the IntentService queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// This makes sure no more intents are queued
				stopSelf();			    		
			}
		}
		
		// The cancel intent is still queued by the superclass; onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so the save is not marked
		// cancelled by shutdown.
		if (status != PlaylistStatus.SAVING) {
			PlaylistLoader aLoader = loader;
			if (aLoader != null && (aLoader.isPending() || aLoader.isRunning())) {
				aLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, so any playlist that loads
	 * successfully is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio3372_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Returns the playlist only when it loaded, was not cancelled or failed, and passed the age
	 * check; it returns null on a stale, missing or unreadable file and on a cancelled or failed
	 * load. On success it also pushes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent loading is not counted in the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Check whether we already have a recent enough version of the playlist
					long loadAgeMillisecs = currentTimeMillis - loader.timestamp; 
					// Example: a limit of 86,400,000 with a timestamp 30 minutes old gives an age
					// of 1,800,000, so the playlist is FRESH; a timestamp in the future gives a
					// negative age and STALE; a limit of 0 always skips to FRESH.
					if (maxLoadAgeMillisecs > 0 && (loadAgeMillisecs < 0 || loadAgeMillisecs > maxLoadAgeMillisecs)) {
						writeStatus(PlaylistStatus.STALE);
						
					}
					else {
						playlist = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);

						// Send the loaded playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);

					}
				}
			}
			catch(FileNotFoundException ex) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader and stores it in the shared field, so a cancel request
	 * during the save targets this saver.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			writeStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);

					// Notify receiver that we have saved it
					Intent resultsIntent = new Intent();
					String actionString = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
					resultsIntent.setAction(actionString);
					resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultsIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultsIntent);

				} 
				catch (IOException ex) {
					ex.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant;
	 * names written by writeStatus always match. When the key is absent, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (sharedPreferences.contains(PREF_KEY_STATUS)) {
				statusName = sharedPreferences.getString(PREF_KEY_STATUS, statusName);
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so the persisted status is current before any broadcast that
	 * follows; call this before broadcastError, which reads the field.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
		
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must check for their
	 * absence; EXTRA_STATUS is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultsIntent = new Intent();
		String actionString = ACTION_BROADCAST_PREFIX + "ERROR";
		resultsIntent.setAction(actionString);
		resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultsIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultsIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultsIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultsIntent);
	}

	/**
	 * Receivers can build broadcast actions from this, e.g. prefix + "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		} 
		return isSaving;
	}
	
	/****
	 * Constants
	 */
	
	private static final long PLAYLIST_FRESHNESS_MILLISECONDS = 60 * 60 * 1000 * 24; // 1 day
		
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extras use their own prefix, which differs from ACTION_PREFIX, so keys must be taken from
	 * these constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * The same file name is used by writeStatus on the service and by readStatus in callers, which
	 * is what lets them share status.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app146358.Radio3372.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

}
