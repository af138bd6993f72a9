/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * keeping the current playlist in a static field that other components read and write through
 * getLoadedPlaylist and setLoadedPlaylist. Every state change goes through setStatus, which also
 * writes the status name to private shared preferences, so the static isXxx queries can read it
 * from any context. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an
 * error carrying the status name and, when known, the filename or playlist id. EXPAND and SAVE
 * work on whatever playlist a previous LOAD or setLoadedPlaylist stored. CANCEL is handled in
 * onStartCommand on the main thread, which sets flags that the worker checks.
 */
package com.mivorio.dev130378.app146358;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app146358.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app146358.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app146358.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio3377_PlaylistManager extends IntentService
{
	private			LocalBroadcastManager					broadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance; EXPAND and SAVE read it, and
	 * successful LOAD and EXPAND replace it.
	 */
	private static	Playlist								loadedPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread cancels the loader and expander while
	 * onHandleIntent may still be using them on the worker thread.
	 */
	private volatile PlaylistLoader							loader;
	private volatile PlaylistExpander						expander;
	private volatile PlaylistStatus						status					= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so it affects the rest of this service
	 * instance's life.
	 */
	private volatile boolean								cancelled;

	public Radio3377_PlaylistManager()
	{
		super("Radio3377_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.action.LOAD", null, context, Radio3377_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
		// onHandleIntent would default to 86400000 ms, which is one day.
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only if the loader finished without being cancelled or failing and the
	 * file's timestamp is within maxAge; otherwise returns null, leaving the reason in status. For
	 * example, with maxAge 86400000 and a timestamp two days old, age is 172800000, so the status
	 * is STALE and the result is null. A timestamp in the future gives a negative age, which is
	 * also STALE. If the loader is cancelled or fails, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader			= new PlaylistLoader();
		Playlist ret	= null;
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						ret		= loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads only the persisted status, so it reports the last setStatus even from another
	 * instance; UNKNOWN if none was stored. Enum valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret	= PlaylistStatus.UNKNOWN;
		SharedPreferences prefs	= context.getSharedPreferences("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			ret					= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist			= playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
	 * and so does an IOException from save. Only success sends PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader				= new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent	= new Intent();
					intent.setAction("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the in-memory status, used for broadcast extras and onDestroy, and the
	 * preferences copy; commit writes synchronously, so static readers see the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs	= getSharedPreferences("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Matches the start of the action names, broadcast names and preferences file name, but not
	 * the extra keys, which lack the Radio3377 segment.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.";
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent	= new Intent();
		intent.setAction("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
		if (filename		!= null)
		{
			intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId		!= null)
		{
			intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus st	= getStatus(context);
		return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus st	= getStatus(context);
		return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class needs it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override public void onDestroy()
	{
		// While SAVING, the loader is left alone, so a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before validation, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename		= intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
				final long maxAge			= intent.getLongExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist		= loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a playlist loaded just before
					// CANCEL is not stored and an error is broadcast instead.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intent2	= new Intent();
								intent2.setAction("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers calling
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist	= playlist;
								intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
								intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						}
						else
						{
							Intent intent2	= new Intent();
							intent2.setAction("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader itself failed or was
							// cancelled.
							intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(intent2);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist left by an earlier LOAD or setLoadedPlaylist; if there is
				// none, expansion fails immediately.
				final Playlist playlist	= loadedPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId	= playlist.id;
				final int filesResId	= intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId	= intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResId	= intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId	= intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename	= intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean doSave	= !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist finalPlaylist	= null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources res			= getResources();
					if (res != null)
					{
						// The expander gets the playlist's id, title, folder, description, image
						// URL and author, then builds a new playlist from four string-array
						// resources.
						expander			= new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] files		= res.getStringArray(filesResId);
							String[] titles		= res.getStringArray(titlesResId);
							String[] descs		= res.getStringArray(descsResId);
							String[] types		= res.getStringArray(typesResId);
							expander.path		= playlist.folder;
							expander.description	= playlist.description;
							expander.imageUrl	= playlist.imageUrl;
							expander.author		= playlist.author;
							finalPlaylist		= expander.expand(files, titles, descs, types).build();
						}
					}
				}
				// A cancel from onStartCommand during expand takes priority over any result it
				// produced.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (finalPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Order: notify AudioService, replace loadedPlaylist and broadcast, then
					// optionally save, which moves the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					AudioService.onPlaylistExpanded(finalPlaylist);
					if (finalPlaylist != null)
					{
						Intent intent2	= new Intent();
						intent2.setAction("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist	= finalPlaylist;
						intent2.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					if (doSave)
					{
						savePlaylist(finalPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently stored; if none is stored, the result is
				// ERROR_SAVING.
				final Playlist playlist	= loadedPlaylist;
				final String filename	= intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so CANCEL
		// reaches an operation still in progress. The intent is still passed to super and queued,
		// where onHandleIntent ignores it.
		if (intent != null)
		{
			if ("com.mivorio.dev130378.app146358.Radio3377.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping here lets onDestroy cancel any loader or expander that is still running
				// or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
