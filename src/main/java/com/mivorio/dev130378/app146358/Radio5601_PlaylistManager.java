/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file
 * with an optional age limit, expanding the current playlist from string-array resources, and
 * saving the current playlist to a file. Each job records its progress in the volatile status
 * field and in shared preferences through setStatus, so the static isLoading, isSaving and
 * isExpanding helpers can read it from any context. Results and failures go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The static
 * currentPlaylist holds the loaded or expanded playlist and is the input of expand and save
 * requests. A cancel request is handled in onStartCommand, before it reaches the queue.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Radio5601_PlaylistManager extends IntentService {

    /**
     * Loader for the running load or save; replaced at the start of each one and read from the
     * main thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request in onStartCommand and read by the load and expand branches, so
     * it turns every later load or expand handled by this instance into a cancellation.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is shared with callers of setCurrentPlaylist
	 * and getCurrentPlaylist; an expand or save request with none set fails.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    public Radio5601_PlaylistManager() {
        super("Radio5601_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio5601_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero maximum age makes loadPlaylist skip the age check, whereas an intent lacking this
        // extra gets one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Reads the status that setStatus committed, so it works from any component and after this
     * service has stopped; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if ((null != settings) && settings.contains(STATUS)) {
        	// valueOf throws if the stored name is not a PlaylistStatus constant.
        	result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	return result;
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
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * EXPANDING also counts as loading, and isSaving counts it as saving too, because an expand
	 * may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
	static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager";
    static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String STATUS = "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
 
    private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
 
	/**
	 * Returns the playlist only when the file loads, was not cancelled or failed, and passes the
	 * age check; otherwise returns null, leaving a status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
       playlistLoader = new Playlist.PlaylistLoader();
       Playlist result = null;
        if (playlistLoader != null) {
        	try {
                // Time is taken before the load, so a slow read does not add to the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					result = null;
				} else {
                    // Example: with a one-day maximum of 86400000 ms, a file stamped 90000000 ms
                    // ago is STALE, and a timestamp in the future gives a negative age, which is
                    // STALE as well.
                    long ageMillis = currentTimeMillis - playlistLoader.timestamp;
					// a maximum age of zero or less disables the age check
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// AudioService hears of the playlist here, before the caller stores it in
						// currentPlaylist and broadcasts it.
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Not being found is reported as its own status rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
    }

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps a successful save from reaching the error status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status both in memory for this instance and in shared preferences for the static
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    if (null != settings) {
	    	SharedPreferences.Editor edit = settings.edit();
		    if (null != edit) {
			    edit.putString(STATUS, status.name());
			    // commit writes synchronously, so the stored status is current once setStatus
			    // returns.
			    edit.commit();
		    }
	    }
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// a loader that is saving is left to finish
		if (status != PlaylistStatus.SAVING) {
    	    // Marking the loader CANCELLED makes a load in progress report cancellation when it
    	    // finishes.
    	    if ((playlistLoader != null) && (playlistLoader.isPending() || (playlistLoader.isRunning()))) {
			    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
    	if ((playlistExpander != null) && (playlistExpander.isPending() || (playlistExpander.isRunning()))) {
    		playlistExpander.cancel();
    	}
	    super.onDestroy();
	}

    /**
     * Come here only from a request to start this service to run an action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
 				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra defaults to one day: 1000 * 60 * 60 * 24 = 86400000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		 			// Cancellation is checked before the result, so a playlist that loaded while a
		 			// cancel arrived is dropped and reported as CANCELLED_LOADING.
		 			if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled()))
		 							|| ((playlistExpander != null) && (playlistExpander.isCancelled())) ) {
						// was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		 			} else if (playlist != null) {
						// was loaded
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
						 	currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}
		 			} else {
		 				// Reached when loadPlaylist returned null; the status says why, e.g. STALE
		 				// or NOT_FOUND, or still LOADING when the loader failed or was cancelled
		 				// without throwing.
		 				Intent result = new Intent();
		 				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(result);
		 			}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
   				setStatus(PlaylistStatus.EXPANDING);
   				// Expansion starts from the playlist that a previous load or expand left in
   				// currentPlaylist.
   				Playlist source = currentPlaylist;
	 			if (source != null) {
	 				String playlistId = source.id;
	 				int resFiles =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	 				int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	 				int resDescs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	 				int resTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	 				String filename = intent.getStringExtra(EXTRA_FILENAME);
	 				// A null filename passes this test, so saving can still be requested;
	 				// savePlaylist then rejects it with ERROR_SAVING.
	 				boolean then = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	 		 		Playlist expanded = null;
	 	 			// A cancel received earlier ends the expansion before any resources are read.
	 	 			if (cancelled) {
	 					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	 					broadcastError(null, source.id);
	 					return;
	 		 		} else {
		 	 			Resources resources = getResources();
		 		 		if ((source != null) && (resources != null)) {
		 		 			playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
		 		 			if (playlistExpander != null) {
		 		 				// All four string-array resource ids must be supplied; the default
		 		 				// of 0 is not a valid resource id.
		 		 				String[] fileNames = resources.getStringArray(resFiles);
		 		 		 		String[] titleNames = resources.getStringArray(resTitles);
		 		 		 		String[] descriptionNames = resources.getStringArray(resDescs);
		 		 		 		String[] trackTypes = resources.getStringArray(resTypes);
		 		 		 		playlistExpander.description = source.description;
		 		 		 		playlistExpander.imageUrl = source.imageUrl;
		 		 		 		playlistExpander.author = source.author;
		 		 		 		playlistExpander.link = source.link;
		 		 		 		expanded = playlistExpander.expand(fileNames, titleNames, descriptionNames, trackTypes).build();
		 		 			}
		 		 		}
	 	 			}
		 			// The expander can be cancelled from onStartCommand or onDestroy while expand
		 			// runs, which takes precedence over a built result.
		 			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
			 			// was cancelled
			 			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			 			broadcastError(null, playlistId);
		 			} else if (expanded != null) {
			 			setStatus(PlaylistStatus.EXPANDED);
			 			// AudioService gets the expanded playlist; currentPlaylist is replaced by
			 			// the expanded one just after.
			 			AudioService.onPlaylistExpanded(expanded);
			 			if (expanded != null) {
				 			Intent intent2 = new Intent();
				 			intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
				 			intent2.addCategory(Intent.CATEGORY_DEFAULT);
				 			currentPlaylist = expanded;
				 			intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				 			broadcastManager.sendBroadcast(intent2);
			 			}
			 			// The save runs only after the expanded playlist has become
			 			// currentPlaylist and its broadcast has gone out.
			 			if (then) {
			 				savePlaylist(expanded, filename);
			 			}
		 	 		} else {
		 	 			setStatus(PlaylistStatus.ERROR_EXPANDING);
		 	 			broadcastError(null, playlistId);
		 	 		}
	 			} else {
	 	 			setStatus(PlaylistStatus.ERROR_EXPANDING);
	 	 			broadcastError(null, null);
	 	 		}
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, so a cancel takes effect while an
    	// earlier job is still running on the worker thread.
    	if (null != intent) {
	    	String action = intent.getAction();
			if ((ACTION_CANCEL.equals(action))) {
				cancelled = true;
				if (playlistLoader != null) {
				    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service once the queue is empty; onDestroy then cancels whatever is
				// still pending or running.
				stopSelf();
			}
    	}
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
