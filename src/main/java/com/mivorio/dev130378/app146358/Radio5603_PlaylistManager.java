/*
 * Runs playlist loading, expanding, saving and cancelling as queued work on the IntentService's
 * background thread, chosen by the action of each incoming Intent. The current playlist lives in a
 * static field, so an expand or save acts on whatever an earlier load, expand or
 * setCurrentPlaylist left there, not on data in the Intent. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, which lets other components poll it
 * through the static readStatus helpers. Results go out as local broadcasts, and a cancel request
 * is acted on in onStartCommand on the main thread so it can reach work already running.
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

public class Radio5603_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist; it is not cleared when the service is destroyed.
	 */
	private static Playlist playlist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";
	/**
	 * 86,400,000 ms; used only when a load Intent carries no max-age extra.
	 */
	private static final long EXPIRATION_PERIOD_DEFAULT = 1000L * 60 * 60 * 24;  // one day
 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Other components read the status through these two names; setStatus writes the same values
	 * as literal strings, so the two must stay in step.
	 */
	static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio5603.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";
	
	/**
	 * These four fields are written or read by onStartCommand and onDestroy on the main thread
	 * while onHandleIntent uses them on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Create an Intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = null;
		
		// The explicit component makes the Intent start this service, and ACTION_LOAD selects the
		// load branch in onHandleIntent.
		intent = new Intent(ACTION_LOAD, null, context, Radio5603_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadPlaylist, so any cached copy is
		// accepted however old.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		
		return intent;
	}

	/**
	 * Reads the cached file and returns the playlist, or null when it is stale, missing,
	 * unreadable, cancelled or failed. Only a fresh result sets FRESH and is passed to
	 * AudioService; a cancelled or failed loader returns null without changing the status, which
	 * stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		PlaylistStatus newStatus;

		this.loader = new Playlist.PlaylistLoader();  
		if (loader != null) 
		{
			try
			{
			    // now is taken before the read, so the age is measured from when loading started.
			    long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() 
					&& !loader.isFailed() )
				{
					// check whether playlist has expired
					long ageMillis = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as expired. Example:
					// max age 86,400,000 and a file saved 25 hours ago gives age 90,000,000, so
					// the playlist is STALE.
					boolean expired = maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis);
					
					if (expired)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				
				return result;
			}
			catch (FileNotFoundException fnfe)  // no cached version exists
			{
				// Caught before IOException because it is a subclass; a missing cache file becomes
				// NOT_FOUND rather than a load error.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// update status
			setStatus(newStatus);
		}
		
		return result;
	}
		
	/**
	 * Broadcast the error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Callers set the failure status first, since the broadcast copies the current status name
		// into EXTRA_STATUS; a null filename or id is simply omitted.
		Intent intent = new Intent();	
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist()
	{
		return playlist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	
	/**
	 * Save the given playlist to filename, as an internal (cached) file. 
	 * Broadcasts PLAYLIST_SAVED if successful; otherwise ERROR.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlistToSave);  
			if (loader != null) 
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();	
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
					// Returning here keeps a successful save out of the error path below.
					return;
					 
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				
			}
		}
		
		// Otherwise, broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Keeps the status in memory for this instance and commits it synchronously to
	 * SharedPreferences, so other components see it at once through readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager", 
				Context.MODE_PRIVATE);  
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
		
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(Radio5603_PlaylistManager.PREFS_NAME, 
				Context.MODE_PRIVATE);  
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
		
	public Radio5603_PlaylistManager()
	{
		super("Radio5603_PlaylistManager");
	}
	

	/**
	 * Runs on the main thread before the Intent is queued, so a cancel can flag a load or expand
	 * already running on the worker thread. The cancel Intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{		
				this.cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If loading was in progress in another thread (e.g. because user cancelled), tell the loader 
		// to abort work and deliver no result.
		if (status != PlaylistStatus.SAVING
			&& loader != null 
		    && (loader.isPending() || loader.isRunning()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		
		// A pending or running expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Intents are handled one at a time in arrival order, so a queued expand or save sees the
	 * playlist left by the load before it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{			
				// Set before the filename is checked, so pollers see LOADING for the whole
				// attempt.
				setStatus(PlaylistStatus.LOADING); 

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRATION_PERIOD_DEFAULT);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading because a cancel from onStartCommand can land mid-load;
				// any result is discarded and reported as CANCELLED_LOADING.
				if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())
					)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The NOT_LOADED broadcast carries the status left by loadPlaylist, such as STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
				if (result == null)
				{
					Intent intent0 = new Intent();	
					intent0.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent0.addCategory(Intent.CATEGORY_DEFAULT);
					intent0.putExtra(EXTRA_STATUS, this.status.name());
					intent0.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent0);
					return;
				}

				if (result != null)
				{
					Intent intent0 = new Intent();	
					intent0.setAction(BROADCAST_PLAYLIST_LOADED);
					intent0.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before broadcasting, so a receiver calling
					// getCurrentPlaylist gets this result.
					playlist = result;
					intent0.putExtra(EXTRA_FILENAME, filename);
					intent0.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(intent0);
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING); 
				
				// Expands the stored playlist; the Intent only supplies resource ids and save
				// options.
				Playlist playlistToExpand = playlist; // not using intent
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				
				// Each id defaults to 0 when its extra is absent and must name a string-array
				// resource for getStringArray below.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveAsFilename =	intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename (null) still passes this test; savePlaylist then rejects it
				// and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist result = null;
								
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, playlistToExpand.id); 
					return;
				}
				else if (playlistToExpand != null)
				{  
					Resources res = getResources();
					
					if (res != null)
					{						
						this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null)
						{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.description = playlistToExpand.description;
						expander.author = playlistToExpand.author;
						expander.imageUrl = playlistToExpand.imageUrl;
						expander.link = playlistToExpand.link;
						
						// The expander receives the four arrays plus the header fields copied
						// above, and build() yields the expanded playlist.
						Playlist.PlaylistExpander playlistExpanded = expander.expand(files, titles, descriptions, trackTypes);
						
						result = playlistExpanded.build();
						}
					}
				}
				
				// A cancel from onStartCommand during expansion wins over any result that was
				// built.
				if (expander != null && expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
					return;
				}
				
				if (result == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId); 
				}
				else
				{
					// Order matters: AudioService is told first, then the static playlist is
					// replaced and EXPANDED broadcast, and only then does the optional save run,
					// moving the status on to SAVING and then SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);

					// For use by audio service
					AudioService.onPlaylistExpanded(result);
					
					if (result != null)
					{
						Intent intent0 = new Intent();	
						intent0.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent0.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = result;
						intent0.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(intent0);
					}
					
					if (saveAfterExpanding)
					{
						savePlaylist(result, saveAsFilename);			  
					}
				}
			}  // end expanding
			
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING); 			  

				// Saves the stored playlist under the Intent's filename; a null playlist or
				// filename ends in ERROR_SAVING.
				Playlist playlistToSave = playlist; // not using intent
				
				String saveAsFilename =	intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, saveAsFilename);
				
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	

}
