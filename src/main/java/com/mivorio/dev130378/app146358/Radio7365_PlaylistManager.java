/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age, EXPAND builds a playlist from four string-array resources using the
 * current playlist's metadata, and SAVE writes the current playlist to a file. Every step records
 * progress through setStatus, which keeps the volatile field and a preferences entry in step so
 * the static helpers can read it from any ContextWrapper. Results go out as local broadcasts.
 * Loaded or expanded playlists are also handed to AudioService and kept in the static
 * currentPlaylist, which EXPAND and SAVE read as input. CANCEL is handled in onStartCommand on the
 * main thread.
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

public class Radio7365_PlaylistManager extends IntentService {
    /**
     * Names the private preferences file that holds the last status; getActionPrefix appends a dot
     * to it, which gives the start of every ACTION_ constant here.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError and the not-loaded broadcast copy its name, so setStatus
     * must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so a later load handled by this
     * instance, and a later expand that finds a current playlist, also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so the main thread can flag the job that the worker thread is running;
     * savePlaylist also replaces loader, so after a save this field refers to the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance and is shared with the static accessors; it
     * is the input that EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;


    /** 
     * Reads the current playlist status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        // Falls back to UNKNOWN when no status has been stored yet; a stored value is an enum name
        // written by setStatus, which valueOf maps back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

	/** 
	 * Returns the prefix of this service's actions and broadcasts.
	 */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Determines if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
    	// Reads the persisted status rather than the instance field, so the answer reflects the
    	// last status written even when no service instance exists.
    	PlaylistStatus status = readStatus(caller);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }    

    /**
     * Determines if playlist tracks are being expanded.
     */
    static boolean isExpanding(ContextWrapper caller) {
    	PlaylistStatus status = readStatus(caller);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
    	PlaylistStatus status = readStatus(caller);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the age check, so any saved copy is accepted as
        // FRESH; an intent without this extra gets the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio7365_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio7365_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio7365_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Created once per instance; every broadcast from this service stays inside the app
    	// process.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// only stop loading if not saving
        if (status != PlaylistStatus.SAVING) {
            // Sets the same CANCELLED state that onStartCommand uses for CANCEL.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike loading, expansion is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService delivers intents here one at a time, in the order they were started.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename ends with ERROR_LOADING and an error broadcast, and
                // no loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                final Playlist playlist = loadPlaylist(filename, maxAge); 
                // Cancellation wins over any result. Even when loadPlaylist returned a playlist
                // and already handed it to AudioService, the outcome is reported as
                // CANCELLED_LOADING and currentPlaylist is left unchanged.
                if (cancelled || 
                     (loader != null && loader.isCancelled()) ||
                      (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); 
                } else if (playlist != null) {
                	if (playlist != null) { 
		                Intent notification = new Intent();
		                notification.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		                notification.addCategory(Intent.CATEGORY_DEFAULT);
		                // Assigned before the broadcast goes out, so receivers of PLAYLIST_LOADED
		                // can fetch it through getCurrentPlaylist.
		                currentPlaylist = playlist;
		                notification.putExtra(EXTRA_FILENAME, filename);
		                notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
		                localBroadcastManager.sendBroadcast(notification);
                	}
                } else {
                    // Reached when loadPlaylist returned null without a cancel. The status extra
                    // then separates STALE, NOT_FOUND and ERROR_LOADING, and it stays LOADING when
                    // the loader reported failure without throwing.
                    Intent notification = new Intent();
                    notification.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra(EXTRA_STATUS, status.name());
                    notification.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notification);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	String playlistId = null;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
            	String filename = null;
            	boolean saveAfterExpanding = false;
            	boolean cancelReported = false;
            	Playlist playlist = null; 

            	// Copied once into a local, so the whole expansion uses one playlist even if
            	// setCurrentPlaylist runs meanwhile; the extras are read only when a playlist
            	// exists.
            	final Playlist theCurrentPlaylist = currentPlaylist;
            	if (theCurrentPlaylist != null) {
            		playlistId = theCurrentPlaylist.id;
            		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A missing filename still yields true when the flag is set, because only the
                	// empty string is excluded; savePlaylist then reports ERROR_SAVING for it.
                	saveAfterExpanding = !"".equals(filename)
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        
                    // A CANCEL received before this point stops the expansion early;
                    // cancelReported keeps the outcome checks below from broadcasting a second
                    // time.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	cancelReported = true;
                    	broadcastError(null, theCurrentPlaylist.id); 
            			
            		} else if (theCurrentPlaylist != null) {
                		final Resources resources = getResources();
                		if (resources != null) {
		                   	// Stored in the field before expanding, so onStartCommand or onDestroy
		                   	// can cancel it partway through.
		                   	expander = new Playlist.PlaylistExpander(theCurrentPlaylist.id,
		                       		theCurrentPlaylist.title);
		                   	if (expander != null) {
			                   	// Each of the four ids must name a string-array resource.
			                   	// getStringArray throws Resources.NotFoundException otherwise,
			                   	// including for the default 0, and nothing here catches it.
			                   	String[] filesArray = resources.getStringArray(filesResId);
			                   	String[] titlesArray = resources.getStringArray(titlesResId);
			                   	String[] descriptionsArray = resources.getStringArray(descriptionsResId);
			                   	String[] trackTypesArray = resources.getStringArray(trackTypesResId);
		                   	
			                    // Metadata is copied from the current playlist, so the built
			                    // playlist keeps its title, author, description and image.
			                    expander.title = theCurrentPlaylist.title;
			                    expander.author = theCurrentPlaylist.author;  
			                   	expander.description = theCurrentPlaylist.description;
			                   	expander.imageUrl = theCurrentPlaylist.imageUrl;
			                   	Playlist pl = expander.expand(filesArray, titlesArray, descriptionsArray,
			                       		trackTypesArray).build();
			                   	if (pl != null) {
			                   		playlist = pl;
			                   	}
		                   	}
                		}
            		}
            	}	
            	
               	// Outcomes are checked in this order: no current playlist, a cancel already
               	// reported, a cancel seen by the expander, then success or failure of the build.
               	if (theCurrentPlaylist == null) {
               		setStatus(PlaylistStatus.ERROR_EXPANDING);
               		broadcastError(null, null);
               		
               	} else if (cancelReported) {
               		// Already reported as CANCELLED_EXPANDING above.
               	} else if (expander != null && expander.isCancelled()) {
               		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               		broadcastError(null, playlistId);
               		
               	} else {
               		if (playlist != null) {
               			setStatus(PlaylistStatus.EXPANDED);

                		// Hand the playlist to the audio service
               			AudioService.onPlaylistExpanded(playlist);

               			if (playlist != null) {
               				Intent notification = new Intent();
               				notification.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
               				notification.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The audio service above was given the expanded playlist. Only
                        	// from here does currentPlaylist hold it too.
                        	currentPlaylist = playlist;
               				notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
               				localBroadcastManager.sendBroadcast(notification);
               			}
               			
	               		// The save runs in the same worker pass, so the status moves from EXPANDED
	               		// to SAVING and then to SAVED or ERROR_SAVING.
	               		if (saveAfterExpanding) { 
		               		savePlaylist(playlist, filename);
	               		}
           				
           			} else {
           				// A null build result counts as an expansion error and is broadcast with
           				// the playlist id.
           				setStatus(PlaylistStatus.ERROR_EXPANDING);
           				broadcastError(null, playlistId);
           			}
           		}
               	
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent; a null playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before IntentService queues it, so a
        // cancel reaches a job already running on the worker thread instead of waiting behind it.
        if (intent != null  
    			&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Tell loader and expander to stop.
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
	        // Asks the whole service to stop; onDestroy then cancels any loader or expander that
	        // is still pending or running.
	        stopSelf();
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
		// Each load gets a fresh loader, stored in the field so cancellation can reach it.
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	            long timeBeforeLoading = System.currentTimeMillis();
	            loader.load(this, playlistFilename);
	            if (!loader.isCancelled() && !loader.isFailed()) {
		            // Age runs from the loader's timestamp to the moment before loading began. For
		            // example, loading at 1,000,000 ms a playlist stamped 900,000 gives 100,000
		            // ms, which is within the one-day default of 86,400,000, so the result is
		            // FRESH.
		            long ageInMillisecs = timeBeforeLoading - loader.timestamp;
		            // If maxAge is positive, then check age. Else return the results.
		            if (maxAge <= 0 ||
		            	(ageInMillisecs >= 0 && ageInMillisecs <= maxAge)) {
		                Playlist thePlaylist = loader.getPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);

		                // Hand the playlist to the audio service
		                AudioService.onPlaylistLoaded(thePlaylist);
		                return thePlaylist;
		                
		            } else {
		                // A stale playlist is not returned, so the caller broadcasts
		                // PLAYLIST_NOT_LOADED carrying STALE.
		                setStatus(PlaylistStatus.STALE);
		            }
	            }

	        } catch (FileNotFoundException e) {
	            // FileNotFoundException is caught before its parent IOException, so a missing file
	            // gets its own NOT_FOUND status.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return null;
    }

	private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null
        		|| filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        
        try {
        	loader.save(this, filename);
            // SAVED and the broadcast follow only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent notification = new Intent();
            notification.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            notification.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(notification);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	private void setStatus(final PlaylistStatus playlistStatus) {
		// Writes the field and the preferences entry together; commit writes synchronously, so
		// readStatus in another component sees the new value once this returns.
		status = playlistStatus; 
        SharedPreferences prefs = Radio7365_PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(PREF_PLAYLIST_STATUS, playlistStatus.name());
            	editor.commit();
            }
        }
	}
	
	private void broadcastError(final String filename, final String playlistId) {
        Intent notification = new Intent();
        notification.setAction(ACTION_BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at call time, so callers set the failure status first;
        // filename and playlist id are added only when non-null, so receivers must allow either to
        // be absent.
        notification.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(notification);
	}
}
