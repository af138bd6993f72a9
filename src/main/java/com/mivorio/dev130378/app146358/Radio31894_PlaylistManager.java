/*
 * Loads, expands and saves a playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistLoader with an optional age limit, EXPAND builds a new playlist from the
 * current playlist plus four string-array resources, and SAVE writes the current playlist. LOAD
 * and EXPAND results go into the static currentPlaylist, which every instance shares and which
 * EXPAND and SAVE read. Each status change is also persisted to private SharedPreferences, so the
 * static helpers can query it from any context. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag work that is already running.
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

public class Radio31894_PlaylistManager extends IntentService {
	/**
	 * Last status set; setStatus mirrors it into SharedPreferences, and the static queries read
	 * that copy instead.
	 */
	private volatile PlaylistStatus	status;
	private LocalBroadcastManager	broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean	cancelled;
	
	/**
	 * Written by a successful load or expand, or by setCurrentPlaylist; read by EXPAND and SAVE.
	 */
	static private Playlist	currentPlaylist;

	public Radio31894_PlaylistManager() {
		super("Radio31894_PlaylistManager");

		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check, so any file that reads without
	 * error counts as fresh.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.LOAD", null, context,
				Radio31894_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev130378.app146358.Radio31894.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					status.name()));

		return status;
	}

	/**
	 * Prefix shared by the action and broadcast strings used in this class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio31894_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader is neither cancelled nor failed and the file is
	 * within the age limit. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with status unchanged (LOADING) when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load, so age is measured from when loading started.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);

				if ( !loader.isCancelled() && !loader.isFailed()) {
					// Example: a timestamp one hour old with a one-day limit gives age 3600000,
					// within the limit, so FRESH. A negative age counts as STALE unless the check
					// is off.
					long age = now-loader.timestamp;

					// a max age of zero or less disables the staleness check
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			}catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * name, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && ! "".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
	
			// Kept in the shared loader field; onDestroy does not cancel the loader while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader == null)
				return;

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);

				return;
			}catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Uses commit, which writes synchronously, so a getStatus call from another component sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Reads the persisted status, so the answer reflects the last job even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus    status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus    status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus    status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sends the current status name, so callers set the status first. Filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Pending or running work is cancelled on destruction, except a loader while status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService runs this on its worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
				// Intents from buildLoadIntent carry 0, so the default of 86400000 ms applies only
				// to senders that omit the extra.
				long maxAge = intent.getLongExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS",
						/* 1 day */24 * 60 * 60 * 1000);
				Playlist playlist;

				if (fileName != null && ! "".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);

					// Cancellation takes priority: if a CANCEL arrived during loading, the result
					// is CANCELLED_LOADING even when a playlist was read.
					if (cancelled || (( loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only here on success, after AudioService
								// was notified in loadPlaylist.
								Radio31894_PlaylistManager.currentPlaylist = playlist;
								intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
								intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						} else {
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is whichever of STALE, NOT_FOUND, ERROR_LOADING or
							// LOADING loadPlaylist left.
							intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(intent2);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist, currentPlaylist = Radio31894_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String	source_playlist_id = currentPlaylist.id;
					int filesId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrId  = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId  = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String	fileName = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
					// Saving needs the extra set to true and a name that is not empty. A null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					// A CANCEL received before this point ends the whole intent with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Id and title come from the source playlist, and description, image
							// URL, author and link are copied below, so only the tracks come from
							// the resource arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[]	files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[]	descriptions = resources.getStringArray(descrId);
								String[]	trackTypes = resources.getStringArray(trackTypesId);
								
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						}else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
	
					// Cancellation is checked before the result, so a cancel during expansion
					// reports CANCELLED_EXPANDING whatever expand returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_playlist_id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source, so a later SAVE writes
							// the expanded version.
							Radio31894_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						
						// Runs after the EXPANDED broadcast on the same thread and moves status on
						// to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source_playlist_id);
					}
				} else {
					// There is no current playlist, so the error broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Always writes the static currentPlaylist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME"));
			}else if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand (intent, flags, startId);
	}

}
