/*
 * Runs playlist jobs one at a time on a worker thread. The jobs are loading a stored playlist and
 * rejecting it when it is older than a maximum age, expanding the current playlist from four
 * string-array resources, and saving the current playlist to a named file. Each job records its
 * status in a volatile field and in private shared preferences, where the static helpers read it,
 * and reports its outcome by local broadcast. The static current playlist links the jobs: load and
 * expand set it, and expand and save read it. Cancel intents act in onStartCommand, ahead of the
 * worker queue, by flagging the running loader or expander.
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

public class Radio3375_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app146358.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String SHARED_PREF_NAME_KEY = "com.mivorio.dev130378.app146358.Radio3375.PlaylistManager";

	private static final String SHARED_PREF_STATUS_KEY = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Shared by every instance of the service in the process. It is set after a successful load or
	 * expand and read by the expand and save jobs, so an expand with nothing loaded ends in
	 * ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status this instance set, which is put into error and not-loaded
	 * broadcasts. It is volatile because onDestroy and onStartCommand run on the main thread while
	 * jobs run on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the current load or save job; onStartCommand and onDestroy mark it cancelled from
	 * the main thread.
	 */
	private volatile PlaylistLoader playlistLoader;

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so any stored playlist that
	 * loads is accepted. Without this extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String audioFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio3375_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, audioFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component and see the last status committed by any instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set only by a cancel intent in onStartCommand and never reset in this class. It is checked
	 * after loading and before expanding starts.
	 */
	private volatile boolean cancelled;

	public Radio3375_PlaylistManager() {
		super("Radio3375_PlaylistManager");
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the loaded playlist or null. A cancelled or failed loader leaves the status at
	 * LOADING and returns null; otherwise the age check chooses between STALE and FRESH, and on
	 * FRESH AudioService is told before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String audioFileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = null;
			try {
				long startTicks = System.currentTimeMillis();
				playlistLoader.load(this, audioFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long loadTicks = playlistLoader.timestamp;
					// Age of the stored playlist. For example, a start of 1,000,000 and a
					// timestamp of 400,000 give 600,000 ms, which exceeds a 300,000 ms limit and
					// yields STALE; a negative age, meaning a timestamp later than now, is stale
					// too.
					long loadMillis = startTicks - loadTicks;
					if (maxAgeMillis > 0L && (loadMillis < 0L || loadMillis > maxAgeMillis)) {
						errorStatus = PlaylistStatus.STALE;
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * errorSaving stays true unless save returns normally. A null playlist, a null or empty file
	 * name, or an IOException therefore all end in ERROR_SAVING and an error broadcast with the
	 * file name.
	 */
	private void savePlaylist(Playlist playlist, String audioFileName) {
		boolean errorSaving = true;
		if (playlist != null && audioFileName != null && !"".equals(audioFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, audioFileName);
				errorSaving = false;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, audioFileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(audioFileName, null);
		}
	}

	/**
	 * commit writes synchronously, so the status is already stored when the broadcast that follows
	 * reaches a receiver that calls getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME_KEY, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREF_NAME_KEY, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(SHARED_PREF_STATUS_KEY)) {
				String statusName = pref.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so only receivers in this app process
		// get them; it is created before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled; otherwise any pending or running loader
		// or expander is stopped when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so a null or empty name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String audioFileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (audioFileName != null && !"".equals(audioFileName)) {
					Playlist loadedPlaylist = loadPlaylist(audioFileName, maxAgeMillis);
					// Cancellation takes priority over a result: even a loaded playlist is
					// discarded and CANCELLED_LOADING is broadcast as an error. The expander check
					// also catches one left cancelled by an earlier expand job on this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(audioFileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, audioFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, audioFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(audioFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so the whole job works on one playlist even if setCurrentPlaylist
				// replaces the static field meanwhile.
				final Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist != null) {
					final String playlistId = existingPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check, so a save is then attempted and
					// savePlaylist reports ERROR_SAVING.
					boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander keeps the existing playlist's id and title. The
							// four arrays plus the copied metadata are then expanded and built
							// into a new playlist.
							playlistExpander = new PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
							if (playlistExpander != null) {
								String[] allFiles = res.getStringArray(filesResid);
								String[] allTitles = res.getStringArray(titlesResId);
								String[] allDescriptions = res.getStringArray(descriptionsResId);
								String[] allTrackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = existingPlaylist.description;
								playlistExpander.imageUrl = existingPlaylist.imageUrl;
								playlistExpander.author = existingPlaylist.author;
								playlistExpander.link = existingPlaylist.link;
								expandedPlaylist = playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}
					// A cancel that arrived during expansion wins over any playlist that was
					// built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService is told first, then currentPlaylist is replaced and
						// receivers get the new id. Saving runs last, so its SAVED or ERROR_SAVING
						// status follows EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (isSaveAfterExpanding) {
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
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist; with no current playlist the job ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker, so the
			// cancel reaches a running job instead of waiting in the queue behind it. The intent
			// is still passed to super and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
