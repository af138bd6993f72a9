/*
 * Runs playlist requests one at a time on the IntentService worker thread: load a playlist from a
 * file, expand the current playlist using four string-array resources, and save the current
 * playlist to a file. Each step reports its result through a local broadcast. Each step also
 * records a PlaylistStatus, both in a volatile field and in shared preferences, so other
 * components can query it through readStatus and the isX helpers. The static currentPlaylist
 * carries state between requests: a successful load or expand replaces it, and expand and save
 * read it, so an expand only works after a load or a setCurrentPlaylist call. Cancel requests take
 * effect in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Helper methods are available for reading the saved status.
 */
public class Radio31889_PlaylistManager extends IntentService {

	/**
	 * Broadcast actions are built from this prefix too, and getActionPrefix exposes it to
	 * receivers.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.";

	private final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	/**
	 * Extras use their own prefix, separate from actions; the keys are package-visible so callers
	 * and receivers can share them.
	 */
	private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager";
	static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";
	static final String EXTRA_FILES_ARRAY_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_ARRAY_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_ARRAY_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_ARRAY_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	/**
	 * The status is persisted in this preferences file under PREFS_STATUS, stored as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio31889.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that loads the playlist from the given file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check, because loadPlaylist only checks age when
		// maxAge is above 0; intents without this extra get one day instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio31889_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when loading is cancelled, fails, finds the file stale or missing, or hits an
	 * IOException. If the loader reports cancelled or failed, the status stays LOADING. Example:
	 * with maxAge 86400000 and a file timestamp 90000000 ms before now, age exceeds maxAge and the
	 * status becomes STALE. A timestamp in the future gives a negative age, which is also treated
	 * as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		final Context context = this;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
			// Now is captured before the load, so time spent loading is not counted in the age.
			long now = System.currentTimeMillis();
			loader.load(context, filename);
			if (loader.isCancelled()) return playlist;
			if (loader.isFailed()) return playlist;
			long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(context);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		};
		return playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			retval = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	public Radio31889_PlaylistManager() {
		// The name passed to the superclass names the worker thread.
		super(Radio31889_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, so a loader
		// created by savePlaylist is left alone.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is busy with an earlier request. The cancel intent is still queued by super
		// and then ignored in onHandleIntent. Nothing in this class resets cancelled, so later
		// load or expand requests handled by the same instance also see it set.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so even an empty filename
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Also looks at an expander left from an earlier expand request; any
					// cancellation ends with CANCELLED_LOADING and an error broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// A successful load replaces the shared playlist before receivers are
							// told.
							currentPlaylist = loadedPlaylist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist playedPlaylist = currentPlaylist;
				// Expanding needs a playlist from a previous load or setCurrentPlaylist.
				if (playedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playedPlaylist.id;
				// Each resource id defaults to 0 when the extra is absent; getStringArray rejects
				// that id with Resources.NotFoundException.
				int fileArrayResId =
					intent.getIntExtra(EXTRA_FILES_ARRAY_ID, 0);
				int titleArrayResId =
					intent.getIntExtra(EXTRA_TITLES_ARRAY_ID, 0);
				int descriptionArrayResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_ID, 0);
				int trackTypeArrayResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saving is only requested when the filename is not empty; a null filename still
	        	// passes this test, but savePlaylist then ends with ERROR_SAVING.
	        	boolean saveAfterExpanding = (!"".equals(filename)
	        		? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
	        		: false);
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playedPlaylist.id);
					return;
				} else if (playedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes id, title, description, image, author and link from
						// the current playlist, then builds a new playlist from the four arrays.
						expander = new Playlist.PlaylistExpander(
							playedPlaylist.id, playedPlaylist.title);
						if (expander != null) {
							String[] fileArray = resources.getStringArray(fileArrayResId);
							String[] titleArray = resources.getStringArray(titleArrayResId);
							String[] descriptionArray = resources.getStringArray(descriptionArrayResId);
							String[] trackTypeArray = resources.getStringArray(trackTypeArrayResId);
							expander.description = playedPlaylist.description;
				        	expander.imageUrl = playedPlaylist.imageUrl;
				        	expander.author = playedPlaylist.author;
				        	expander.link = playedPlaylist.link;
				        	playlist = expander.expand(fileArray, titleArray,
				        		descriptionArray, trackTypeArray).build();
						}
					}
				}
				// Cancellation during expand is detected here, after expand and build have
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// On success the status becomes EXPANDED, AudioService is notified, the shared
					// playlist is replaced and a broadcast is sent. An optional save then moves
					// the status on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves whatever playlist is current; a null playlist or filename ends in
	        	// ERROR_SAVING.
	        	savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Reads the status field, so callers call setStatus first. Filename and playlist id are only
	 * added when they are non-null.
	 */
	private void broadcastError(String filename,
		String playlistId) {
Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Replaces loader with one that wraps the playlist, so later cancel or destroy calls act on
	 * this save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when an argument is missing or empty, or when the save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so broadcasts see the new value; commit writes synchronously, so
	 * readStatus calls made right after see the change.
	 */
	private void setStatus(PlaylistStatus statusParam) {
		status = statusParam;
		SharedPreferences settings =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, statusParam.name());
				/** Commit the edits! */
				editor.commit();
			}
		}
	}
}
