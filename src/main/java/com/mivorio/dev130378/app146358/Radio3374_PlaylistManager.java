/*
 * Runs as an IntentService that handles load, expand, save and cancel requests on a worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static readStatus helpers. A successfully loaded or expanded playlist goes to AudioService
 * and is then kept in a static field, which later expand and save requests use. Cancel intents are
 * caught in onStartCommand on the main thread, so they can flag and cancel tasks while
 * onHandleIntent is still busy with an earlier request.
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

public class Radio3374_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; expand reads it as its base playlist and
	 * save writes it out.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread; loadTask is also reused by savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; checked by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;

    public Radio3374_PlaylistManager() {
        super("Radio3374_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted; without this extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio3374_PlaylistManager.class);    												
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
    	
    	return intent;
    }
    
	/**
	 * Returns null and leaves a status explaining why when the file is stale, missing or
	 * unreadable, or when the loader is left pending or running; only the success path notifies
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newList = null;

		// Perform task
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) return newList;

		try {
			// The time is taken before loading, so the age is measured against the start of the
			// request.
			long now = System.currentTimeMillis();
			loadTask.load(this, filename);
			// A loader that has not finished yields null with no new status, so the status stays
			// LOADING and onHandleIntent's cancel checks decide what is reported.
			if (loadTask.isPending() || loadTask.isRunning()) return newList;
			long age = now - loadTask.timestamp;

			// For example, with maxAge 86,400,000 (one day) and a timestamp two days old, age is
			// 172,800,000, which is greater than maxAge, so the result is STALE; a timestamp in
			// the future gives a negative age and is also STALE.
			if (maxAge > 0) {
				if ( (age < 0) || (age > maxAge) ) {
					setStatus(PlaylistStatus.STALE);
					return newList;
				}
			}

			newList = loadTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(newList);
		} 
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND); 
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}			

		return newList;
	}


	/**
	 * Reads the persisted status and gives UNKNOWN when the preferences or the key are missing; a
	 * stored string that is not an enum constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Open shared preferences
		SharedPreferences prefs = ctxt.getSharedPreferences(OBJECT_ID, Context.MODE_PRIVATE);
		if (prefs == null) return status;

		// Read status in the preferences
		if (prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf( prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
		} 

		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return ( readStatus(ctxt) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * EXPANDING counts as both loading and saving, since isSaving below also accepts it.
	 */
	static boolean isLoading(ContextWrapper ctxt) { 
		PlaylistStatus status = readStatus(ctxt);
		return ( (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING) ); 
	}
	
	static boolean isSaving(ContextWrapper ctxt) { 
		PlaylistStatus status = readStatus(ctxt);
		return ( (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING) ); 
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {	
		// A load still in progress is cancelled through its state, except while the status is
		// SAVING, when loadTask holds the loader that savePlaylist uses and is left alone.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null) {
				if (loadTask.isPending() || loadTask.isRunning()) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The expand task is cancelled whatever the status.
		if (expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist pls) {
		currentPlaylist = pls;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);

    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// The default of one day applies only when the extra is absent.
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

    			if ( (fileName == null) || ("".equals(fileName)) ) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    				return;
    			}
    			Playlist newList = loadPlaylist(fileName, maxAgeMillis);
    			// Cancellation takes priority over the result: even a successfully loaded list is
    			// discarded and reported as CANCELLED_LOADING.
    			if (cancelled || 
                    ((loadTask != null) && loadTask.isCancelled()) ||
                    ((expandTask != null) && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                // On success the static current playlist is replaced, and receivers get both the
                // file name and the playlist id.
                if (newList != null) {
                    if (newList != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newList);
                        outIntent.putExtra(EXTRA_FILENAME, fileName);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    // The status sent here tells why loading failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING if the loader did not finish.
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(outIntent);
                }
    		} //// End Load Playlist 
    		
    		else if (ACTION_EXPAND.equals(action)) {
    			// Expand playlists
    			setStatus(PlaylistStatus.EXPANDING);
				
    			// Use the current playlist as the base playlist
    			Playlist basePlaylist = getCurrentPlaylist();
                // Expanding needs a current playlist, which a prior load or expand must have set.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                String playlistId = basePlaylist.id;

    			// Get expanded resource IDs
    			int filesId = intent.getIntExtra(EXTRA_FILES, 0);
    			int titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
    			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
    			int typesId = intent.getIntExtra(EXTRA_TYPES, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A null file name passes the empty-string test, so the save can still be
    			// requested; savePlaylist then rejects it with ERROR_SAVING.
    			boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

    			// Perform task
    			Playlist newList = null;

    			if (cancelled) {
    			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, basePlaylist.id);
                    return;
    			} else if (basePlaylist != null) {
    				Resources res = getResources();
    				if (res != null) {
    					// The expander takes the base playlist's id and title, and the copied
    					// metadata carries over to the expanded list.
    					expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
    					if (expandTask != null) {
    						String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(typesId);
							
							expandTask.description = basePlaylist.description;
							expandTask.imageUrl = basePlaylist.imageUrl;
							expandTask.author = basePlaylist.author;
							expandTask.link = basePlaylist.link;
							newList = expandTask.expand(files, titles, descriptions,
									types).build();						
    					} 
    				}    			
    			}

    			// A cancel that arrives during expand discards whatever expand produced.
    			if ( (expandTask != null) && expandTask.isCancelled() ) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, playlistId);
                    return;
    			}

    			if (newList != null) {
    				// The order is status, then AudioService, then the static playlist and
    				// broadcast, then the optional save, which changes the status again to SAVING
    				// and then SAVED or ERROR_SAVING.
    				setStatus(PlaylistStatus.EXPANDED);
    				// Notify the audio service of the expansion
    				AudioService.onPlaylistExpanded(newList);

    				if (newList != null) {
    					Intent outIntent = new Intent();
    					outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					setCurrentPlaylist(newList);
    					outIntent.putExtra(EXTRA_PLAYLIST_ID, newList.id);
    					broadcastManager.sendBroadcast(outIntent);
    				}

    				if (saveAfterExpand) {
    					savePlaylist(newList, filename);
    				}
    			} else { 

    				setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
    			}

    		} //// End Expand Playlist 

    		else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist validates its arguments and sets SAVING again itself; a null
    			// current playlist ends in ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(getCurrentPlaylist(),
    					intent.getStringExtra(EXTRA_FILENAME));
    		} //// End Save Playlist
    		
    		else if (ACTION_CANCEL.equals(action)) {
    			// Cancelling is handled in onStartCommand
    		} //// End Cancel
        }
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still working; every other action goes straight to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes the preferences synchronously, so a readStatus call made after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Open shared preferences
		SharedPreferences prefs = this.getSharedPreferences(OBJECT_ID, Context.MODE_PRIVATE);
		if (prefs == null) return;

		// Update status in the preferences
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putString(KEY_STATUS, status.name());
		editor.commit();
	}

	/**
	 * The status name is always included; the file name and playlist id only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			outIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist and a null or empty file name are rejected before any loader is created.
		if ( (playlist == null) || (fileName == null) || ("".equals(fileName)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Because savePlaylist stores its loader in loadTask and the status is SAVING, onDestroy
		// does not cancel it.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) return;

		try {
			loadTask.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			Intent outIntent = new Intent();
			outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
			outIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(outIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}			

		// Reached only when save throws IOException; the success path returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Actions and broadcasts share this prefix, while the extras use their own string keys.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.";

	/**
	* Action for creating {@link com.mivorio.dev130378.app146358.Radio3374_PlaylistManager} 
	* intents with {@link #createLoadIntent(android.content.Context, String)}. 
	* The method used to load a playlist file.
	* @see #EXTRA_FILENAME and {@link #EXTRA_MAX_AGE}.
	*/
	static final String ACTION_LOAD   = 
        ACTION_PREFIX + "action.LOAD";

	/**
     * Action for creating {@link com.mivorio.dev130378.app146358.Radio3374_PlaylistManager} 
     * intents with the method used to expand the current base playlist. 
     * @see #EXTRA_FILES or {@link #EXTRA_TITLES}.
     */
    static final String ACTION_EXPAND = 
        ACTION_PREFIX + "action.EXPAND";

	/**
    * Action for creating {@link com.mivorio.dev130378.app146358.Radio3374_PlaylistManager} 
    * intents with the method used to save the current playlist.
    * @see #EXTRA_FILENAME.
    */
    static final String ACTION_SAVE   = 
        ACTION_PREFIX + "action.SAVE";

	/**
     * Action for creating {@link com.mivorio.dev130378.app146358.Radio3374_PlaylistManager} 
     * intents with the method used to cancel playlist manager.
     */
    static final String ACTION_CANCEL   = 
        ACTION_PREFIX + "action.CANCEL";

	// Intents broadcast from Radio3374_PlaylistManager
	static final String BROADCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

	// Extras the calling component sets
	static final String EXTRA_FILES = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID"; 
	/**
	 * Like EXTRA_FILES, this and the next two extras hold int resource IDs of string arrays that
	 * are read only by the expand action.
	 */
	static final String EXTRA_TITLES = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TYPES = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME"; 
	/**
	 * Milliseconds; a value of 0 or less skips the age check.
	 */
	static final String EXTRA_MAX_AGE = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extras the service sets
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";

	// Object state data
	static final String OBJECT_ID = "com.mivorio.dev130378.app146358.Radio3374.PlaylistManager";
	/**
	 * The status is stored under this key, in the preference file named by OBJECT_ID, as the enum
	 * constant's name.
	 */
	static final String KEY_STATUS = "STATUS";
}
