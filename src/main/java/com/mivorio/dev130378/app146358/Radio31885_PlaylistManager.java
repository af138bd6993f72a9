/*
 * An IntentService that loads, expands and saves a playlist on its worker thread in response to
 * action intents, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll progress through the static getStatus, isLoading, isExpanding and isSaving helpers. A
 * successful load or expand stores its result in the static currentPlaylist, which a later expand
 * or save reads, so a load has to succeed before those actions have anything to work on. Cancel
 * intents are handled on the calling thread in onStartCommand by flagging the loader and expander
 * that the worker thread may be using.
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

public class Radio31885_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names share this prefix, but extra keys below use a different prefix,
	 * so receivers must read extras through these constants rather than build keys from
	 * getActionPrefix.
	 */
	private static final String _ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.";
	private static final String ACTION_LOAD    = _ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND  = _ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE    = _ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL  = _ACTION_PREFIX + "action.CANCEL";
	
	private static final String _BROADCAST_PREFIX         = _ACTION_PREFIX + "broadcast.";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = _BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_BROADCAST  = _BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST  = _BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST   = _BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST            = _BROADCAST_PREFIX + "ERROR";

	private static final String _EXTRA_PREFIX             = "com.mivorio.dev130378.app146358.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME				  = _EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID			  = _EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID		      = _EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = _EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = _EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS       = _EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID             = _EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING   = _EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS			      = _EXTRA_PREFIX + "STATUS";
	
	/**
	 * The status is persisted as the enum constant's name under this key, which lets getStatus
	 * answer from any context without a service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES       = "com.mivorio.dev130378.app146358.Radio31885.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_PREFERENCE = "STATUS";
	
	/**
	 * Twenty-four hours in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in int
	 * arithmetic. It applies only when a load intent carries no max-age extra.
	 */
	private static final long   DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader  loader;
	private volatile Playlist.PlaylistExpander  expander;
	private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
	private volatile boolean                    cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance and can be picked up by a later
	 * expand or save intent.
	 */
	private static Playlist                     currentPlaylist;
	
	private LocalBroadcastManager    broadcastManager;
	

	/**
	 * Returns a playlist only when the load finished and the file is fresh enough; every other
	 * path returns null and leaves a status that explains why, or leaves the status untouched if
	 * the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file is not
				// counted in the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
		
				if(!loader.isCancelled() && !loader.isFailed())
				{
					long ageMilliSecs = now - loader.timestamp;
			
					// A max age of zero or less accepts any age. Otherwise, with the default
					// 86,400,000 and a file saved two hours earlier, the age is 7,200,000 and the
					// playlist counts as fresh; a timestamp later than now gives a negative age
					// and counts as stale.
					if(maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs))
					{
		
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// hand the freshly loaded playlist to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
						
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// A missing file gets its own status without a stack trace, so callers can tell
				// "nothing saved yet" from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{

		// error starts true so that a null playlist or a null or empty filename falls through to
		// the error branch without any save being attempted.
		boolean error = true;

		if(playlist != null && filename != null && !"".equals(filename))
		{
			error = false;

			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces the field, so a cancel or onDestroy arriving during the save
			// sees this loader and not an earlier one.
			loader = new Playlist.PlaylistLoader(playlist);
	
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					error = true;
				}
			}
		}

		if(error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}

	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value; the blocking write runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		
		if(sp != null)
		{
			SharedPreferences.Editor edit = sp.edit();
			
			if(edit != null)
			{
				edit.putString(PLAYLIST_MANAGER_STATUS_PREFERENCE, status.name());
				edit.commit();
			}
		}
	}
	
	
	/**
	 * The broadcast carries the current status name so receivers can tell which failure or
	 * cancellation occurred; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		
		if(sp != null && sp.contains(PLAYLIST_MANAGER_STATUS_PREFERENCE))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	
	public static String getActionPrefix()
	{
		return _ACTION_PREFIX;
	}

	
	static boolean isLoading(ContextWrapper context)
	{
		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		
		// EXPANDING counts as loading here and also as saving in isSaving, so both helpers report
		// true during an expansion.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}

	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean result = false;
		
		PlaylistStatus status = getStatus(context);
		
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}	
	
	
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio31885_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the age check in loadPlaylist, so a file loaded through this
		// intent is accepted however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return result;
	}
	
	
	public Radio31885_PlaylistManager()
	{
		super("Radio31885_PlaylistManager");
	}
	
	
    @Override
    public void onCreate()
    {
    	
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
    }
    
    
    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy. cancelled is not reset afterwards, so later loads handled by
     * the same instance report cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if(intent != null)
    	{
        	String action = intent.getAction();
        	
    		if(ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			
    			if(loader != null)
    			{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if(expander != null)
    			{
    				expander.cancel();
    			}

    			stopSelf();
    		}
    	}
    	
    	// The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
    	// it comes up.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				
				// LOADING is recorded before the filename is checked, so an empty filename moves
				// the status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
					
				if(filename != null && !"".equals(filename))
				{
					
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);    
					
					// report a cancellation instead of the result if cancelled during loading
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{

						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// save the playlist in the static member so that we can use it
								currentPlaylist = playlist;
								
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// we weren't cancelled but didn't actually load a playlist either, so broadcast that nothing was loaded
							
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader reported a failure.
							broadcast.putExtra(EXTRA_STATUS, status.name());

							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			}
			else if(ACTION_EXPAND.equals(action))
			{
				
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				
				if(playlist != null)
				{
					Playlist expandedPlaylist = null;
					
					String playlistId = playlist.id;
					
					// A missing resource id extra defaults to 0, which is never a valid resource,
					// so getStringArray would throw Resources.NotFoundException.
					final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, which passes the empty-string test;
					// saveToFile can then be true, and savePlaylist rejects the null name with
					// ERROR_SAVING.
					final boolean saveToFile = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{

						if(playlist != null)
						{
							
							Resources res = getResources();

							if(res != null)
							{
								
								// The local variable shadows the field, and it is copied into the
								// field at once so that onStartCommand and onDestroy can cancel
								// this expander.
								Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								this.expander = expander;
								
								if(expander != null)
								{
				
									String[] fileNames = res.getStringArray(fileRes);
									String[] titles = res.getStringArray(titleRes);
									String[] descriptions = res.getStringArray(descriptionRes);
									String[] trackTypeStrngs = res.getStringArray(trackTypeRes);

									// carry the previously loaded playlist's properties over to the expanded one
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;
									
									// The four arrays are passed in the same order as the resource
									// ids, files, titles, descriptions and track types, and are
									// expected to line up entry by entry.
									expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypeStrngs).build();

								} // end if(expander != null)

							} // end if(res != null)
							
						} // end if(playlist != null)
					} // end if(cancelled)
					
					// The field is checked here, so a cancel delivered during expand() is reported
					// as CANCELLED_EXPANDING even if a playlist was built.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						
						if(expandedPlaylist != null)
						{
							
							// EXPANDED is overwritten by SAVING and then SAVED or ERROR_SAVING
							// when saveToFile is set, so pollers may never observe it.
							setStatus(PlaylistStatus.EXPANDED);
							
							// notify the AudioService about the expanded playlist
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if(expandedPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// save the playlist in the static member so that we can use it
								currentPlaylist = expandedPlaylist;
								
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcast);
							}
							
							if(saveToFile)
							{
								savePlaylist(expandedPlaylist, filename);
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
					// Reached when no playlist has been loaded or expanded yet, so the error
					// broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if(ACTION_SAVE.equals(action))
			{
				
				// savePlaylist sets SAVING again for valid input, and for a null playlist or
				// filename it moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);				
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// nothing to do here, cancelling is handled in onStartCommand
			}
		} // end if(intent != null)
	} // end onHandleIntent
	
	
    @Override
    public void onDestroy()
    {
    	// leave the loader alone while a save is in progress
    	if(status != PlaylistStatus.SAVING)
    	{
	    	if(loader != null && (loader.isRunning() || loader.isPending()))
	    	{
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	
		// The expander is cancelled whatever the status, as long as it is still running or
		// pending.
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
    	
    	super.onDestroy();
    }
			

}
