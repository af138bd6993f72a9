/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts that carry a filename,
 * playlist id or status name. The current playlist is held in a static field: a successful load or
 * expansion replaces it, and expand and save read it as their input. Every step records a
 * PlaylistStatus both in an instance field and in private SharedPreferences, so static helpers
 * such as isLoadingOrExpanding can check progress from any ContextWrapper. Cancel requests skip
 * the queue in onStartCommand; they flag the service and cancel the active loader or expander, and
 * the worker checks this before broadcasting.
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
 * An {@link IntentService} subclass for handling playlist tasks such as loading,
 * expanding and saving playlists in a background thread.
 * Results are reported through local broadcasts.
 */
public class Radio7356_PlaylistManager extends IntentService {
    // shared preference keys
	private static final String PREFS_KEY = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager";
	/**
	 * Holds the enum name of the last status passed to setStatus; readStatus turns it back into a
	 * PlaylistStatus with valueOf.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	// actions handled by this service
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.action.CANCEL";

	/**
	 * Static, so it outlives a single service instance; load and expand overwrite it only when
	 * they succeed, and expand and save use it as their source.
	 */
	private static Playlist currentPlaylist;
	
	 // broadcast actions for this service	
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.broadcast.ERROR";
    // intent extras for broadcast ACTION_
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
    
	/**
	 * Builds intent for starting this IntentService so that it loads a new playlist
	 * without an age limit.
	 *
	 * @param context
	 * @param filename name of the playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    // The explicit component makes this intent start this service with ACTION_LOAD.
	    Intent intent = new Intent(ACTION_LOAD, null, context, Radio7356_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	    // maxAge is above 0; leaving the extra out instead gives the 24-hour default in
	    // onHandleIntent.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	/**
	 * Returns the leading part shared by the action and broadcast action constants; the extra keys
	 * use a different prefix and do not start with it.
	 */
	public static String getPrefix() {
        return "com.mivorio.dev130378.app146358.Radio7356.PlaylistManager.";
    }
    // intent extras for incoming ACTION_LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // intent extras for incoming ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion happens only when this is true and the filename extra is not empty;
     * the expanded playlist is then written to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Set the current playlist statically.
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Trusts the playlist service to remember the current playlist. 
     * 
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }
    
   /**
    * Returns true if the stored status is loading or expanding.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
       // Reads the persisted status, not an instance field, so it works from any component even
       // when the service is not running; it reflects the last setStatus call, which may come from
       // an earlier run.
       PlaylistStatus status = readStatus(context);
       return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
   }
   
   /**
    * True only while the stored status is EXPANDING; EXPANDED, ERROR_EXPANDING and
    * CANCELLED_EXPANDING all return false.
    */
   static boolean isExpanding(ContextWrapper context) {
       PlaylistStatus status = readStatus(context);
       return (status == PlaylistStatus.EXPANDING); 
   }
   
   /**
    * Returns true if the stored status is saving or expanding.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
       PlaylistStatus status = readStatus(context);
       return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
   }
 
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Load and expand both check this; once a cancel request sets it, it stays true for the life
	 * of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the persisted status; it fills EXTRA_STATUS in broadcasts and lets onDestroy spare
	 * a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Radio7356_PlaylistManager() {
		super("Radio7356_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
		// call, so it is always set when the worker needs it.
		broadcastManager =  LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels loading and expanding that are still in progress.
	 */
	@Override
	public void onDestroy() {
	    // savePlaylist also writes through playlistLoader, so the loader's state is left alone
	    // while saving.
	    if (status != PlaylistStatus.SAVING && // a file write is not interrupted
	            playlistLoader != null && 
	            (playlistLoader.isPending() || playlistLoader.isRunning())) {
	        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (playlistExpander != null && 
	            (playlistExpander.isPending() || playlistExpander.isRunning())) {
	        playlistExpander.cancel();
	    }
		super.onDestroy();
	}
	
	/**
	 * Handles an incoming intent.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	            // The status is persisted first, so isLoadingOrExpanding reports true for the
	            // whole load.
	            setStatus(PlaylistStatus.LOADING);
	            
	            // parse intent
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default 24 * 60 * 60 * 1000 is 86,400,000 ms; createLoadIntent passes 0
	            // instead.
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); //default = 24 hrs
	                
	            // A missing or empty filename fails at once with ERROR_LOADING; the error
	            // broadcast includes the filename only when it is not null.
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            } else {
	                // load the playlist from the file
	                Playlist remotePlaylist = loadPlaylist(filename, maxAge);
	                
	                // The result is published only if no cancel request was seen and neither the
	                // loader nor the expander was cancelled; otherwise the status becomes
	                // CANCELLED_LOADING, even when a playlist was read.
	                if (!cancelled && 
	                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
	                        (playlistExpander == null || !playlistExpander.isCancelled()) ) {
	                    if (remotePlaylist != null) {
	                        // tell listeners that the playlist has been loaded
	                        if (remotePlaylist != null) {
	                            Intent broadcast = new Intent();
	                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The static current playlist is replaced only on success, before
	                            // listeners are told.
	                            setCurrentPlaylist(remotePlaylist);
	                            broadcast.putExtra(EXTRA_FILENAME, filename);
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, remotePlaylist.id);
	                            broadcastManager.sendBroadcast(broadcast);
	                        }
	                    } else {
	                        // A null result without cancellation covers a stale, missing or
	                        // unreadable file; the status extra carries whatever status
	                        // loadPlaylist left, so listeners can tell these cases apart.
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        broadcast.putExtra(EXTRA_STATUS, status.name());
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }   
	            }                   
	        
	        } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            
	            // parse intent
	            Playlist sourcePlaylist = currentPlaylist;
	            // Expansion works on the static current playlist, so a load or setCurrentPlaylist
	            // must come first; without one the status becomes ERROR_EXPANDING and the error
	            // broadcast has no id.
	            if (sourcePlaylist != null) {
	                final String playlistId = sourcePlaylist.id;
	                Playlist expandedPlaylist = null;
	                // Each id names a string-array resource; a missing extra gives 0, so callers
	                // must pass all four.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the flag to be set and the filename to be non-empty;
	                // savePlaylist itself rejects a null filename.
	                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
	                // A cancel that arrived before this point skips the expansion and returns at
	                // once.
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, sourcePlaylist.id);
	                    return;
	                } else  {
	                        if (sourcePlaylist != null) {
	                            Resources res = getResources();
	                            if (res != null) {
	                                // The expander is stored in the field before expanding, so
	                                // onStartCommand and onDestroy can cancel it mid-run.
	                                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
	                                        sourcePlaylist.title);
	                                if (playlistExpander != null) {
	                                    String[] files = res.getStringArray(filesResId);
	                                    String[] titles = res.getStringArray(titlesResId);
	                                    String[] descrs = res.getStringArray(descrsResId);
	                                    String[] types = res.getStringArray(typesResId);
	                                    // Metadata is copied from the source so the expanded
	                                    // playlist keeps it; only the tracks come from the
	                                    // resource arrays.
	                                    playlistExpander.description = sourcePlaylist.description;
	                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
	                                    playlistExpander.author = sourcePlaylist.author;
	                                    playlistExpander.link = sourcePlaylist.link;
	                                    // expand fills the expander from the four arrays and build
	                                    // produces the new Playlist; the cancel check comes
	                                    // afterwards.
	                                    expandedPlaylist = playlistExpander.expand(files, titles, descrs, types).build();
	                                }
	                            }
	                    }
	                }
	                
	                // A cancellation during expand takes precedence over any result: the built
	                // playlist is dropped and the old current playlist stays.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    
	                    // AudioService gets the expanded playlist, and gets it before
	                    // currentPlaylist is replaced.
	                    AudioService.onPlaylistExpanded(expandedPlaylist);              
	                    
	                    // tell listeners that the playlist has been expanded
	                    if (expandedPlaylist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist(expandedPlaylist);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
	                    
	                    // Saving happens after the expanded broadcast and sets its own SAVING,
	                    // then SAVED or ERROR_SAVING status.
	                    if (save) {
	                        savePlaylist(expandedPlaylist, filename);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
	            } else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
	            }
                
                  
	        } else if (ACTION_SAVE.equals((action))) {
	            setStatus(PlaylistStatus.SAVING);
                // A null current playlist or an empty filename ends with ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            
	        } else if (ACTION_CANCEL.equals((action))) {
	            // cancelling is handled in onStartCommand
	        }
	    }
	}
	
	/**
	 * Handles cancel requests right away, before they reach the work queue.
	 */
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while the
	        // worker is still busy with an earlier intent.
	        if (intent != null) {
	            if (ACTION_CANCEL.equals((intent.getAction()))) {
	                cancelled = true;
	                if (playlistLoader != null) {
	                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	                }
	                if (playlistExpander != null) {
	                    playlistExpander.cancel();
	                }
	                // stopSelf leads to onDestroy, which cancels again; the cancel intent is still
	                // passed to super below.
	                stopSelf();
	            }
	        }
	        // super queues every intent for onHandleIntent, cancel intents included, where
	        // ACTION_CANCEL does nothing.
	        return super.onStartCommand(intent, flags, startId);
	    }
	 
	 /**
     * Loads a playlist from a file.  Worker thread method.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist remotePlaylist = null;
         
        // Stored in the field so a cancel can reach the loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent reading the file is not added to
                // the playlist's age.
                long now = System.currentTimeMillis();
                
                playlistLoader.load(this, filename);
                
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000
                    // ms, which exceeds the 86,400,000 ms default, so the status is STALE; with
                    // maxAge 0 the playlist would be used.
                    long playlAgeMillisec = now - playlistLoader.timestamp;
                    // a playlist older than maxAge (or from the future) is not used
                    if (maxAge > 0L && (playlAgeMillisec < 0L || playlAgeMillisec > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        remotePlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(remotePlaylist);
                    }
                } 
            } catch (FileNotFoundException fne) {
                // A missing file gets its own NOT_FOUND status, separate from other IO errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Null unless the load finished without being cancelled or failing, and the playlist
        // passed the age check.
        return remotePlaylist;
    }
    
    /**
     * Saves a playlist.  Worker thread method.
     */
    private void savePlaylist(Playlist playlist, String filename) {
         // All three conditions are required; otherwise control falls through to the ERROR_SAVING
         // path below.
         if (playlist != null && filename != null && !"".equals(filename)) {
             setStatus(PlaylistStatus.SAVING);
             // Replaces playlistLoader with one that wraps the playlist to save; onDestroy leaves
             // it alone while the status is SAVING.
             playlistLoader = new Playlist.PlaylistLoader(playlist);
             
             if (playlistLoader != null) {
                 try {
                     playlistLoader.save(this, filename);
                     setStatus(PlaylistStatus.SAVED);
                     
                     // send broadcast message
                     Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_PLAYLIST_SAVED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcast);
                     // The return keeps the success path out of the error handling below; an
                     // IOException skips it and falls through.
                     return;
                     
                 } catch (IOException ioe) {
                     ioe.printStackTrace();
                 }
             }
         }
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
     }

     private void setStatus(PlaylistStatus status) {
         this.status = status;
         
         // Mode 0 is private mode; commit writes synchronously, so a readStatus right after sees
         // the new value.
         SharedPreferences prefs = getSharedPreferences(PREFS_KEY, 0);
         if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                 editor.putString(PREF_KEY_STATUS, status.name());
                 editor.commit();
             }
         }
     }
     
     static PlaylistStatus readStatus(ContextWrapper context) {
         PlaylistStatus status = PlaylistStatus.UNKNOWN;
         SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, 0);
         // With no stored value the result stays UNKNOWN; a stored name must match a
         // PlaylistStatus constant for valueOf.
         if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
             String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
             status = PlaylistStatus.valueOf(statusName);
         }
         return status;
     }
     
     private void broadcastError(String filename, String playlistId) {
         Intent broadcast = new Intent();
         broadcast.setAction(ACTION_ERROR);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         // Listeners learn the kind of failure from the current status, so each caller sets the
         // status before calling this.
         broadcast.putExtra(EXTRA_STATUS, status.name());
         // The filename and playlist id are optional and added only when not null.
         if (filename != null) {
             broadcast.putExtra(EXTRA_FILENAME, filename);
         }
         if (playlistId != null) {
             broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
         }
         broadcastManager.sendBroadcast(broadcast);
     }
     
}
