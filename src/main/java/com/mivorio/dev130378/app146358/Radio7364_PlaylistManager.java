/*
 * An IntentService that loads, expands and saves one process-wide current playlist on its worker
 * thread. Each step is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so other components can poll it through the static status helpers.
 * onHandleIntent dispatches on the intent action, replaces currentPlaylist on success, notifies
 * AudioService and reports the outcome through local broadcasts that carry the filename, the
 * playlist id or the status name. Cancel requests are acted on in onStartCommand, before the
 * worker's queue, through volatile flags that the worker checks; onDestroy also cancels unfinished
 * work.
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

public class Radio7364_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev130378.app146358.Radio7364.PlaylistManager";
	static final String STATUS = "STATUS";
	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";	
	public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors and
	 * with every request this service handles.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by loadPlaylist and also reused by savePlaylist, so while a save runs this holds the
	 * saving loader.
	 */
	private volatile Playlist.PlaylistLoader loadTask = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Reads the status persisted by setStatus; returns UNKNOWN when the preferences or the key are
	 * absent, and the stored string must be a PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));		
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when the
	 * age limit is above zero, so any readable file is accepted whatever its timestamp.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(Radio7364_PlaylistManager.ACTION_LOAD, null, context, Radio7364_PlaylistManager.class);
		loadIntent.putExtra(Radio7364_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Radio7364_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist without touching the status or sending any broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public Radio7364_PlaylistManager()
	{
		super("Radio7364_PlaylistManager");		
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result and error broadcast goes through this manager, so request handling depends
		// on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio7364_PlaylistManager.EXTRA_FILENAME);
				// When the extra is absent the limit defaults to one day, 86400 * 1000 =
				// 86,400,000 ms; newLoadIntent always supplies 0 instead.
				long maxAgeInMilliSecs = intent.getLongExtra(Radio7364_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400 * 1000);
				Playlist newPlaylist = null;
				if ((filename != null) && (!"".equals(filename)))
				{
					newPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation is checked after load returns, so a playlist read while a
					// cancel arrived is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}
				// A null result leaves the status as loadPlaylist set it (for example STALE,
				// NOT_FOUND or ERROR_LOADING), and the not-loaded broadcast carries that status
				// name.
				if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						Intent broadcastIntent;
						broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so
						// receivers that read getCurrentPlaylist see the new one.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;
					// The four string-array resource ids come from the caller and are read with
					// getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);				
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);				
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);				
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio7364_PlaylistManager.EXTRA_FILENAME);
					boolean shouldSave = false;
					// shouldSave is only taken from the intent when the filename is not empty;
					// savePlaylist then rejects a null filename with ERROR_SAVING.
					if (!"".equals(filename))
					{
						shouldSave = intent.getBooleanExtra(Radio7364_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is seeded with the old playlist's id and title, and the
							// remaining metadata is copied onto it before expanding.
							expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expandTask != null)
							{
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.description = oldPlaylist.description;
								expandTask.imageUrl = oldPlaylist.imageUrl;
								expandTask.author = oldPlaylist.author;
								expandTask.link = oldPlaylist.link;
								newPlaylist = expandTask.expand(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}				
					}
					// An expander cancelled from onStartCommand or onDestroy during expand makes
					// the result be dropped and CANCELLED_EXPANDING be reported.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null)
					{
						// When a save is requested after a successful expand, savePlaylist moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
						{
							Intent broadcastIntent;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (shouldSave)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// The playlist is read once; savePlaylist handles a null playlist or filename by
				// reporting ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is done in onStartCommand
			}
		}		
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The CANCEL intent is still passed to super, reaches onHandleIntent and
	 * does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Radio7364_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loadTask != null)
				{
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation of
				// unfinished tasks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving, because savePlaylist keeps its writer in loadTask
		// and cancelling it could cut a write short.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
			{
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and the data is fresh.
	 * A cancelled or failed load returns null and leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeInMilliSecs)
	{
		Playlist result = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
		{
			try
			{
				// The start time is taken before loading, so time spent reading does not count
				// toward the playlist's age.
				long startTime = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled())
				{
					if (!loadTask.isFailed())
					{
						long ageOfPlaylist = startTime - loadTask.timestamp;
						// Example: start 10,000, timestamp 4,000 and limit 5,000 give an age of
						// 6,000, which is over the limit, so the status is STALE and null is
						// returned. A timestamp later than the start gives a negative age and is
						// also STALE.
						if (maxAgeInMilliSecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeInMilliSecs))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							result = loadTask.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}		
		return result;
	}

	/**
	 * Status runs SAVING then SAVED with a saved broadcast that carries the filename, or
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null)
		{
			return;
		}
		try
		{
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status name comes from the field, so callers set the status before calling; the filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
