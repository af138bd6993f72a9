/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. Each outcome goes out
 * as a local broadcast, and the latest status is saved to SharedPreferences so other components
 * can read it with a plain Context. onHandleIntent dispatches on the action on the worker thread:
 * it calls loadPlaylist, builds a Playlist.PlaylistExpander and optionally calls savePlaylist, and
 * each step records progress through setStatus. A cancel request is caught in onStartCommand,
 * which flags the live loader and expander; onHandleIntent checks those flags after the work
 * returns. The static currentPlaylist holds the last loaded or expanded playlist, and expand and
 * save take it as their input.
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

public class Radio3380_PlaylistManager extends IntentService {

	/**
	 * Serves as both the SharedPreferences file name and, through NAME_PREFIX, the start of every
	 * broadcast and action string; extra keys use the separate EXTRA_PREFIX.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio3380.PlaylistManager";
	private static final String NAME_PREFIX = PREFS_NAME + ".";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";
	
	// Broadcast actions
	private static final String ACTION_PLAYLIST_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = NAME_PREFIX + "broadcast.ERROR";
	
	// Intent actions
	private static final String ACTION_LOAD = NAME_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = NAME_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = NAME_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = NAME_PREFIX + "action.CANCEL";
	
	// Extra field keys
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Preference key of the persisted status
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance and other code reads it through
	 * getCurrentPlaylist; it is replaced only after a successful, uncancelled load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only ever set to true, by a cancel request, and never reset for this instance.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio3380_PlaylistManager() {
		super("Radio3380_PlaylistManager");
	}	

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio3380_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // No age limit
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file's age
	 * fits the limit. Otherwise it returns null, and the status shows why: STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING when the loader stopped without an exception.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, so time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);			
				if(!loader.isCancelled() && !loader.isFailed()) { // Loaded	
					long ageMillis = now - loader.timestamp;									
					// With maxAgeMillis 86400000 and a file stamped two hours ago, ageMillis is
					// 7200000 and the playlist is FRESH. A timestamp later than now gives a
					// negative age, which counts as stale whenever a limit is set.
					if((maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else { // Stale file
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
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads only the persisted value, so any ContextWrapper can call it without the service
	 * instance; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);			
		if(prefs != null && prefs.contains(KEY_STATUS)) {				
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));					
		}
		return result;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it broadcasts PLAYLIST_SAVED
	 * with the filename and returns early; bad input or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);			
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();					
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new value is stored before the next step runs and any
	 * static check that follows sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Persist the status so the static status checks can read it
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);			
		if(prefs != null) {				
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}				
		}	
	}
	
	/**
	 * The STATUS extra is read from the status field, so callers set the failing status first.
	 * Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);	
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Compares the persisted status, so it stays true after the service is gone if the last status
	 * written was LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the dotted prefix that the broadcast and action strings begin with.
	 */
	static public String getPrefsName() {
		return NAME_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager; the framework calls onCreate before any intent
		// reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel if we're still loading or expanding
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}				
		}
		
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();	
			if (ACTION_LOAD.equals(action)) {				
				// LOADING is stored before any work, so isLoadingOrExpanding reports true while
				// the worker is busy.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always stores 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If the service, the load or an expansion was cancelled, report the load as cancelled
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {				
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
								// The static field is updated before the broadcast, so a receiver
								// that calls getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							} 
						} else {						
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A null or empty filename goes straight to ERROR_LOADING without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				// Expansion starts from the playlist held in the static field, which an earlier
				// load or expand set.
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				setStatus(PlaylistStatus.EXPANDING);
				if(currentPlaylist != null) {
					final String playlistId = currentPlaylist != null ?  currentPlaylist.id : null;
					// Each id must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException for an id that has none; 0 is used when an extra
					// is missing.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename keeps the flag, so with
					// the flag set, savePlaylist receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(saveAsFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point stops the work before anything is
					// built.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {							
						Resources res = getResources();
						if(res != null) {
							// The expander is stored in the field before expand runs, so a cancel
							// request from onStartCommand can reach it mid-run.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// Metadata is copied from the current playlist, while the tracks
								// come from the four resource arrays.
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.imageUrl = currentPlaylist.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();	
							}
						}											
					}					
					// A cancelled expansion is reported as cancelled even if it produced a playlist
					if((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(playlist != null) {
							// If saveAfterExpanding is set, the status moves on from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist. Broadcast
							// receivers get the expanded playlist's id.
							AudioService.onPlaylistExpanded(playlist);
							
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the static one, so a later SAVE
								// request writes the expanded version.
								Radio3380_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}			
							
							// The save runs on the same worker thread, after the expanded
							// broadcast has been sent.
							if(saveAfterExpanding) {
								savePlaylist(playlist, saveAsFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// For bad input, savePlaylist never sets SAVING itself, so the status goes from
				// SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the request arrives, so a cancel takes effect even
		// while the worker is still handling an earlier intent; the queued cancel intent then does
		// nothing in onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {								
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();			
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
