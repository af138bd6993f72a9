/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and reports each
 * outcome with a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND builds a new playlist from the loaded one
 * plus four string-array resources (optionally saving it), and SAVE writes the loaded playlist.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so static helpers
 * such as isLoading can query progress without a service instance. The loaded playlist lives in a
 * static field shared across service instances. Cancel intents are caught in onStartCommand on the
 * main thread and set flags that the worker checks after loading and after expanding.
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

public class Radio7368_PlaylistManager
		extends IntentService
{
	private static final String		_pkgPrefix	= "com.mivorio.dev130378.app146358.Radio7368.";

	private static final String		SHARED_PREFS_NAME					= _pkgPrefix + "PlaylistManager";

	private static final String		ACTION_PREFIX_LOAD					= _pkgPrefix + "PlaylistManager.action.";
	private static final String		ACTION_LOAD							= ACTION_PREFIX_LOAD + "LOAD";
	private static final String		ACTION_EXPAND						= ACTION_PREFIX_LOAD + "EXPAND";
	private static final String		ACTION_SAVE							= ACTION_PREFIX_LOAD + "SAVE";
	private static final String		ACTION_CANCEL						= ACTION_PREFIX_LOAD + "CANCEL";

	private static final String		BROADCAST_PREFIX					= _pkgPrefix + "PlaylistManager.broadcast.";
	private static final String		BROADCAST_PLAYLIST_LOADED			= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String		BROADCAST_PLAYLIST_NOT_LOADED		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String		BROADCAST_PLAYLIST_EXPANDED			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String		BROADCAST_ERROR						= BROADCAST_PREFIX + "ERROR";
	private static final String		BROADCAST_PLAYLIST_SAVED			= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Extra keys use their own literal prefix rather than _pkgPrefix, so they do not share the
	 * prefix of the action and broadcast names.
	 */
	private static final String		EXTRA_PREFIX_LOAD					= "com.mivorio.dev130378.app146358.PlaylistManager.extra.";
	private static final String		EXTRA_FILENAME						= EXTRA_PREFIX_LOAD + "FILENAME";
	private static final String		EXTRA_FILES_RES_ID					= EXTRA_PREFIX_LOAD + "FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID					= EXTRA_PREFIX_LOAD + "TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX_LOAD + "DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX_LOAD + "TRACK_TYPES_RES_ID";
	private static final String		EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX_LOAD + "MAX_AGE_MILLISECS";
	private static final String		EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX_LOAD + "SAVE_AFTER_EXPANDING";

	/**
	 * Package-visible so broadcast receivers can read the playlist id and status from the intents
	 * sent here.
	 */
	static final String		EXTRA_PLAYLIST_ID					= EXTRA_PREFIX_LOAD + "PLAYLIST_ID";
	static final String		EXTRA_STATUS						= EXTRA_PREFIX_LOAD + "STATUS";

	private static final String		SHARED_PREF_KEY_STATUS				= "STATUS";

	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy, on the
	 * main thread, read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Static, so the playlist outlives each service instance and is what EXPAND and SAVE operate
	 * on.
	 */
	private static Playlist				loadedPlaylist;
	private volatile PlaylistStatus		status		= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager		broadcastManager;
	/**
	 * Set only by a cancel intent and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean			cancelled;

	public Radio7368_PlaylistManager()
	{
		super("Radio7368_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist with any timestamp is
	 * accepted; a LOAD intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio7368_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error, and
	 * sets the matching status on every path except cancel/failure, where the status stays
	 * LOADING. Example: maxAge 86400000 (one day) and a timestamp two days old give an age of
	 * 172800000, which is too old, so STALE and null are the result.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds)
	{
		Playlist newlyLoadedPlaylist = null;
		PlaylistStatus loadStatus = PlaylistStatus.FRESH;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from the moment the load began.
				long currentDate = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return newlyLoadedPlaylist;
				} else {
					long playListAge = currentDate - playlistLoader.timestamp;
					if (maxAgeMilliSeconds > 0) {
						// A negative age means the stored timestamp is later than now; it is
						// treated as stale too.
						if ((playListAge < 0) || (playListAge > maxAgeMilliSeconds)) {
							loadStatus = PlaylistStatus.STALE;
							setStatus(loadStatus);
							return newlyLoadedPlaylist;
						}
					}
				}
				newlyLoadedPlaylist = playlistLoader.getPlaylist(this);
				loadStatus = PlaylistStatus.FRESH;
				setStatus(loadStatus);

				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// loadedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(newlyLoadedPlaylist);

			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
				setStatus(loadStatus);
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadStatus);
			}
		}
		return newlyLoadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if ((sharedPreferences != null) && (sharedPreferences.contains(SHARED_PREF_KEY_STATUS))) {
			String statusName = sharedPreferences.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * The prefix shared by every action and broadcast name, letting callers match both kinds.
	 */
	public static String getActionPrefix() {
		return _pkgPrefix + "PlaylistManager.";
	}

	/**
	 * A playlist set here becomes the input to later EXPAND and SAVE intents.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Only the success path broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null
	 * or empty filename and an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		PlaylistStatus stat = PlaylistStatus.SAVED;
		if (playlist != null) {
			if ((filename != null) && (!"".equals(filename))) {
				// While the status is SAVING, onDestroy leaves the loader alone, so a save in
				// progress is not cancelled.
				setStatus(PlaylistStatus.SAVING);
				// Replaces the shared playlistLoader field, so a cancel arriving now acts on this
				// save.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					stat = PlaylistStatus.SAVED;
					setStatus(stat);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		stat = PlaylistStatus.ERROR_SAVING;
		setStatus(stat);

		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus statusValue) {
		status = statusValue;
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_KEY_STATUS, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name goes with every error, so callers set the failure status before calling;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Get the last loaded playlist.
	 * 
	 * @return the playlist most recently loaded, expanded or set, or null if there is none.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * All three checks read the stored status; EXPANDING makes isExpanding, isLoading and isSaving
	 * all return true.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path relies on this manager, so nothing can be handled before onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader whose status is SAVING is left to finish; otherwise a pending or running loader
		// is marked cancelled by setting its state directly. The expander is cancelled in either
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent argIntent)
	{
		if (argIntent != null) {
			String action = argIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = argIntent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is one day.
				long maxAge = argIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist newlyLoadedPlaylist = loadPlaylist(filename, maxAge);
					// Any of three cancellation signals (the service flag, a cancelled loader or a
					// cancelled expander) gives CANCELLED_LOADING and an error broadcast.
					if (!cancelled) {
						if ((playlistLoader == null) || (!playlistLoader.isCancelled())) {
							if ((playlistExpander == null) || (!playlistExpander.isCancelled())) {
								if (newlyLoadedPlaylist != null) {
									if (newlyLoadedPlaylist != null) {
										Intent broadcastIntent = new Intent();

										broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

										// Assigned only on success, so a failed load keeps the
										// previous playlist.
										loadedPlaylist = newlyLoadedPlaylist;
										broadcastIntent.putExtra(EXTRA_FILENAME, filename);
										broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newlyLoadedPlaylist.id);

										broadcastManager.sendBroadcast(broadcastIntent);
									}
								} else {
									Intent broadcastIntent = new Intent();

									broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									// The status here is whatever loadPlaylist left: STALE,
									// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
									// failed without throwing.
									broadcastIntent.putExtra(EXTRA_STATUS, status.name());
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);

									broadcastManager.sendBroadcast(broadcastIntent);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String loadedPlaylistId = null;
				// A local copy keeps the input fixed even if setLoadedPlaylist replaces the static
				// field during expansion.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					loadedPlaylistId = currentPlaylist.id;
					// Callers must supply all four ids: the default 0 is not a valid resource id,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = argIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = argIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = argIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = argIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = argIntent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here; a null one does not, and then
					// savePlaylist rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename)) ? false : argIntent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);
							if (playlistExpander != null) {
								String filesArray[] = resources.getStringArray(filesResId);
								String titlesArray[] = resources.getStringArray(titlesResId);
								String descriptionsArray[] = resources.getStringArray(descriptionsResId);
								String trackTypesArray[] = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist onto the expander,
								// so the built playlist keeps it.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander
										.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
					// A cancellation seen after expanding takes precedence, so a successfully
					// built playlist is dropped and loadedPlaylist is unchanged.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs only after the EXPANDED broadcast, so the status moves on
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// Reached when no playlist is loaded, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = argIntent.getStringExtra(EXTRA_FILENAME);
				// Saves the static loadedPlaylist, which may come from a load, an expansion or
				// setLoadedPlaylist.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
	 * expander that the worker is busy with. The cancel intent is still passed to super and
	 * queued, where onHandleIntent ignores it; stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(final Intent argIntent, final int flags, final int startId) {
		if (argIntent != null) {
			if (ACTION_CANCEL.equals(argIntent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(argIntent, flags, startId);
	}
}
