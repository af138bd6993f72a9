/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a larger playlist from the held one
 * plus four string-array resources, and SAVE writes the held playlist to a file. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, which the static query
 * methods read back, and reports its outcome as a local broadcast. The loaded or expanded playlist
 * is kept in a static field that callers share, and it is handed to AudioService. CANCEL intents
 * are caught in onStartCommand on the main thread, so they can stop the running loader or expander
 * instead of waiting in the queue.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7355_PlaylistManager extends IntentService 
{
	private final static String PLAYLIST_MANAGER_ACTION_LOAD = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.action.LOAD";
	private final static String PLAYLIST_MANAGER_ACTION_EXPAND = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.action.EXPAND";
	private final static String PLAYLIST_MANAGER_ACTION_CANCEL = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.action.CANCEL";
	private final static String PLAYLIST_MANAGER_ACTION_SAVE = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.action.SAVE";

	private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";
	
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	

	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.ERROR";

	private static final String MANAGER_PREFIX = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio7355.PlaylistManager";
	
	/**
	 * Holds the loader for the current load or save. It is volatile because onStartCommand and
	 * onDestroy flag it from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;	
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never reset, so it affects every later LOAD or EXPAND handled by
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by all service instances and stays available to getCurrentPlaylist
     * after the service stops, for as long as the process lives.
     */
    private static Playlist currentPlaylist;
	
	public Radio7355_PlaylistManager() 
	{
		super("Radio7355_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String resourcePath)
	{
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio7355_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME,resourcePath);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    public static String getPrefsName()
    {
        return MANAGER_PREFIX;
    }
	
	/**
	 * Reads the status that setStatus persisted, so callers can query progress without a reference
	 * to the running service; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
 		// The broadcast manager must exist before any intent is handled, because every result path
 		// sends through it.
 		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A loader that is saving is left alone, so destroying the service does not flag a write
		// in progress as cancelled; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
    		// Intents arrive here one at a time on the worker thread, so a LOAD, EXPAND or SAVE
    		// never overlaps another.
    		if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action))
    		{
    			setStatus(PlaylistStatus.LOADING);
    			
    			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
    			// The default of 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when
    			// the extra is absent; createLoadIntent always supplies 0.
    			long maxAgeInMillisecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
    			
    			if (filename == null || "".equals(filename))
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
    			}
    			else
    			{
    				Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

    				// Cancellation is checked before the result, so a playlist that was loaded
    				// while a CANCEL arrived is dropped and reported as CANCELLED_LOADING.
    				if (cancelled ||
    					(playlistFile != null && playlistFile.isCancelled()) ||
    					(playlistExpander != null && playlistExpander.isCancelled()))
    				{
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    				else if (playlist != null)
    				{
    					if (playlist != null)
    					{
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					
	    					// The static field is replaced only on success, so a failed load keeps
	    					// the previous playlist.
	    					currentPlaylist = playlist;
	    					
							broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
	    					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(broadcastIntent);
    					}
    				}
    				else
    				{
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status carries the reason that loadPlaylist set, such as STALE or
	    				// NOT_FOUND; it stays LOADING when the loader reported failure without
	    				// throwing.
	    				broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
	    				broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			}
    		}
    		else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// EXPAND works on whatever LOAD or an earlier EXPAND stored; without one it ends
    			// in ERROR_EXPANDING with no filename or id.
    			Playlist playlist = currentPlaylist;
    			Playlist expandedPlaylist = null;
    			
    			if (playlist != null)
    			{
	    			String playlistId=playlist.id; 
	    			// All four resource ids default to 0, and getStringArray throws
	    			// Resources.NotFoundException for an id that does not exist, so the caller
	    			// must supply every id.
	    			int resIdFiles = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
	    			int resIdTitles = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
	    			int resIdDescriptions = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			int resIdTrackTypes = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
	    			
	    			// A null filename also passes the empty-string test; savePlaylist then rejects
	    			// it with ERROR_SAVING.
	    			boolean saveAfterExpanding = 
	    				(!"".equals(filename) && 
	    				 intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));
	    			
	    			if (cancelled)
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			}
	    			else if (playlist != null)
	    			{
	    				Resources resources = getResources();
	    				
	    				if (resources != null) 
	    				{
	    					// The expander starts with the source playlist's id and title; image,
	    					// author, link and description are copied in next so the expanded
	    					// playlist keeps them.
	    					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	    					
	    					if (playlistExpander != null)  
	    					{
	    						String[] files = resources.getStringArray(resIdFiles);
	    						String[] titles = resources.getStringArray(resIdTitles);
	    						String[] descriptions = resources.getStringArray(resIdDescriptions);
	    						String[] trackTypes = resources.getStringArray(resIdTrackTypes);
	    	    				playlistExpander.imageUrl=playlist.imageUrl; 
	    	    				playlistExpander.author = playlist.author;
	    	    				playlistExpander.link = playlist.link;
	    	    				playlistExpander.description = playlist.description; 
	    	    				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    				}
	    					else
	    					{
	    						expandedPlaylist = null;
	    					}
	    				}
	    				else
	    				{
	    					expandedPlaylist = null;
	    				}
	    			}
	    			else
	    			{
	    				expandedPlaylist = null;
	    			}
	    				
    				// An expander cancelled during expand() wins over any result it returned.
    				if (playlistExpander != null && playlistExpander.isCancelled())
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				}
    				else
    				{
	    				if (expandedPlaylist != null)
	    				{
	    					setStatus(PlaylistStatus.EXPANDED);
	    					// AudioService is told before the broadcast and before the static
	    					// field is replaced.
	    					AudioService.onPlaylistExpanded(expandedPlaylist);
	    					
	    					if (expandedPlaylist != null)
	    					{
	        					Intent broadcastIntent = new Intent();
	        					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
	        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			    	currentPlaylist = expandedPlaylist;
	        					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        					broadcastManager.sendBroadcast(broadcastIntent);
	    					}
	    					
	    					// Saving runs after the EXPANDED broadcast, so status moves on to
	    					// SAVING and then SAVED or ERROR_SAVING.
	    					if (saveAfterExpanding)
	    					{
	    						savePlaylist(expandedPlaylist,filename);
	    					}
	    				}
	    				else
	    				{
	    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, playlistId);
	    				}
    				}
    			}
    			else
    			{
	   		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action))
    		{
    			setStatus(PlaylistStatus.SAVING);
    			
    			Playlist playlist = currentPlaylist; 
    			String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
    	    	
    	    	// A null current playlist or an empty filename is reported by savePlaylist as
    	    	// ERROR_SAVING.
    	    	savePlaylist(playlist, filename);
    		}
    		else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action))
    		{
    			// Cancelling is handled in onStartCommand.
    		}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{                
		if (intent != null &&
		    PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) 
		{
		    cancelled = true;

		    if (playlistFile != null)
		    {
		    	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		    
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

		    // The CANCEL intent is still passed to super and queued; its branch in onHandleIntent
		    // does nothing.
		    stopSelf();        
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String resourcePath, long maxAgeInMillisecs)
	{    
    	PlaylistStatus failedStatus = null;
    	Playlist playlist = null;

    	playlistFile = new Playlist.PlaylistLoader();
    	
		if (playlistFile != null)
		{    
			try
			{
				// The time is taken before loading, so a slow load does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, resourcePath);
   	    	
    			if (!playlistFile.isCancelled() && !playlistFile.isFailed())
    			{
    				long dateLoaded = playlistFile.timestamp;
    				long age = now - dateLoaded;
    				
    		    	// A max age of 0 or less accepts any timestamp. Example: a timestamp 1,000 ms
    		    	// before now with a max age of 86,400,000 gives age 1,000 and is accepted; a
    		    	// timestamp later than now gives a negative age and becomes STALE.
    		    	if (maxAgeInMillisecs <= 0 || 
    		    		(age >= 0 && age <= maxAgeInMillisecs)) 
    		    	{
					   	// The status becomes FRESH and AudioService gets the playlist before it is
					   	// returned to onHandleIntent.
					   	playlist = playlistFile.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	AudioService.onPlaylistLoaded(playlist);
    		    	}
    		    	else
    		    	{
    		    		failedStatus = PlaylistStatus.STALE;
    		    	}
    			}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than as the general
				// ERROR_LOADING.
				failedStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				failedStatus = PlaylistStatus.ERROR_LOADING;
			}
		}

		// Failure statuses are applied once at the end, so a cancelled or failed loader that did
		// not throw leaves the status at LOADING.
		if (failedStatus != null)
		{
			setStatus(failedStatus);
		}
		
		return playlist;
	} 
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
    	if (playlist == null || 
    		filename == null || 
    		"".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename,null);
    	}
    	else
    	{
			Intent broadcastIntent;
    		
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces playlistFile, so a CANCEL can flag it; onDestroy leaves it
			// alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
			{
				try 
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename,null);
				}
			}
    	}
	}
	
	private void setStatus(PlaylistStatus status)
	{
	    SharedPreferences prefs;
	    SharedPreferences.Editor editor;
		
		this.status = status;
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns; this runs on the worker thread, so the wait does not block the UI.
				editor.commit();
			}	
		}
	}

	/**
	 * All failures share one action, and receivers tell them apart by the status extra.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		
		// The filename and playlist id extras are added only when they are known, so receivers
		// must cope with either one being absent.
		if (filename != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
