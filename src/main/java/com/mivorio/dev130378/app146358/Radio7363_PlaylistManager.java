/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast whose action is getPrefix() plus
 * "broadcast.*". The last loaded or expanded playlist is kept in a static field that is the source
 * for the next expand or save and is exposed through getCurrentPlaylist. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so readStatus and the
 * is* helpers can poll progress from other components. A cancel intent is caught on the main
 * thread in onStartCommand, which sets flags that the worker checks after loading or expanding.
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

public class Radio7363_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; it is written by broadcastLoadSuccess,
	 * broadcastExpandSuccess and setCurrentPlaylist, and read as the input to expand and save.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcast;
	
	/**
	 * These are assigned on the worker thread but read and cancelled on the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus and is copied into error broadcasts as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio7363_PlaylistManager() {
		super("Radio7363_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
	 * intent accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, final String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio7363_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the limit is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A missing extra gives null and is treated like an empty name: ERROR_LOADING is
				// broadcast without loading anything.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the service flag, the loader or an expander left
					// from an earlier expand, and it takes precedence, so even a successfully
					// loaded playlist is not published.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastLoadSuccess(filename, playlist);
						} else {
							// The error broadcast carries whatever status loadPlaylist last set,
							// such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
							// itself reported failure.
							broadcastLoadError(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reading the static field once keeps the source fixed even if setCurrentPlaylist
				// is called during the expand.
				final Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test, so with the save flag set savePlaylist
					// is still called and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlist = expandPlaylist(srcPlaylist,
							filesResId, titlesResId, descriptionsResId,
							trackTypesResId);
					// Checked before the null test so that a cancel during the expand is reported
					// as CANCELLED_EXPANDING rather than as an expand error.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						broadcastExpandCancelled(srcPlaylist);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastExpandSuccess(playlist);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						broadcastExpandError(srcPlaylist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist platlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(platlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here
			}
		}
	}

	private void broadcastLoadError(final String filename) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(this.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastLoadSuccess(final String filename,
			final Playlist playlist) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(this.getPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcast.sendBroadcast(intent);
	}
	
	/**
	 * The parameter shadows the static field; the method builds a new playlist from four
	 * string-array resources whose ids came from the intent extras.
	 */
	private Playlist expandPlaylist(Playlist currentPlaylist,
			final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		Playlist playlist = null;
		if (cancelled) {
			broadcastExpandCancelled(currentPlaylist);
		} else if (currentPlaylist != null) {
			Context context = this;
			Resources resources = context.getResources();
			if (resources != null) {
				// The expander is stored in the field before use so onStartCommand or onDestroy
				// can cancel it while expand runs.
				playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
				if (playlistExpander != null) {
					String[] audioFiles = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources
							.getStringArray(descriptionsResId);
					String[] trackTypes = resources
							.getStringArray(trackTypesResId);
					// copy the remaining playlist properties over to the expander
					Playlist.PlaylistExpander expander = playlistExpander;
					expander.author = currentPlaylist.author;
					expander.imageUrl = currentPlaylist.imageUrl;
					expander.description = currentPlaylist.description;
					expander.link = currentPlaylist.link;
					playlist = expander.expand(audioFiles, titles,
							descriptions, trackTypes).build();
				}
			}
		}
		return playlist;
	}

	private void broadcastExpandSuccess(Playlist playlist) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(this.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastExpandError(Playlist platlist) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, platlist.id);
	}

	private void broadcastExpandCancelled(Playlist playlist) {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		String id = null;
		if (playlist != null) {
			id = playlist.id;
		}
		broadcastError(null, id);
	}

	/**
	 * A null playlist or an empty or missing filename goes straight to ERROR_SAVING; otherwise the
	 * playlist is wrapped in a loader that writes it, and success broadcasts PLAYLIST_SAVED with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// now have playlistLoader write itself out to file
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					android.content.Intent intent = new android.content.Intent();
					intent.setAction(this.getPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcast.sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null unless the file loads, is not cancelled or failed, and is within maxAgeMillis;
	 * each outcome is recorded through setStatus.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Status is left at LOADING here; onHandleIntent decides whether this counts as
				// cancelled or as a load error.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return playlist;
				}
				long age = now - playlistLoader.timestamp;
				// For example, with the one-day default of 86,400,000 ms and a file stamped 25
				// hours ago, age is 90,000,000, so the status is STALE and null is returned; a
				// timestamp in the future gives a negative age and is also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences playlistPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise parses the enum name written
	 * by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			if (playlistPrefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(playlistPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Filename and playlist id are added only when known; receivers tell the kind of error apart
	 * by EXTRA_STATUS.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent intent = new Intent();
		intent.setAction(this.getPrefix() + "broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcast.sendBroadcast(intent);
	}
	
	
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio7363.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Intent actions share the same prefix as the broadcast actions built in the methods above.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static String getPrefix() {
		return "com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Radio7363_PlaylistManager.readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Radio7363_PlaylistManager.readStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Radio7363_PlaylistManager.readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
	public void onCreate() {
		super.onCreate();	
		// Created before any intent is delivered; every broadcast method depends on it.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the work
		// in progress instead of waiting behind it; the cancel intent is still queued and
		// onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader doing the write is not cancelled; a pending or
		// running expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
