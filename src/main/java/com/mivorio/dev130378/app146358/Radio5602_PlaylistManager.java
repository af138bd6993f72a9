/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a file
 * and keeps it only if it is fresh enough. EXPAND builds a fuller playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static helpers can
 * report progress without a service instance, and each ends with a local broadcast of success or
 * error. The static currentPlaylist carries results between intents: LOAD and EXPAND set it on
 * success, and EXPAND and SAVE read it.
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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Radio5602_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and writes these fields on the worker thread; status is also what every broadcast
	 * reports.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives each service instance and stays readable through
	 * getCurrentPlaylist; it is null until a successful LOAD, EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	private static final String LOAD_PLAYLIST=             "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST=           "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST=             "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.action.SAVE";	
	private static final String BROADCAST_CANCEL=          "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR=           "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.ERROR";
 	private static final String BROADCAST_SAVED= 		  "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED= 		  "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED= 	  "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED= 		  "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME=      	  "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS=   "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID=  	  "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=  	  "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=  "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS=  			  "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID=  		  "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

 	public Radio5602_PlaylistManager() {
		super("Radio5602_PlaylistManager");
	}

    /**
     * Matches the start of the action and broadcast strings above, but not the extra keys, which
     * use a shorter prefix.
     */
    public static String actionPrefix() {
        return "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.";
    }
	
	/**
	 * Reads the persisted status, so it answers even when no service instance is running; an
	 * EXPAND in progress counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status= readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving here, just as it counts as loading in isLoading.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status= readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status= readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio5602_PlaylistManager.currentPlaylist= playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status!=PlaylistStatus.SAVING) {	// Don't cancel the loader while saving
			// Ensure any work being done while closing is stopped
			if (loader!=null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state= LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander!=null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// An empty or missing filename fails at once with ERROR_LOADING; otherwise the loaded
			// playlist becomes currentPlaylist unless the run was cancelled or loadPlaylist
			// returned null.
			if (Radio5602_PlaylistManager.LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename= intent.getStringExtra(Radio5602_PlaylistManager.EXTRA_FILENAME);
				// The default maximum age of 86400000 ms is 24 hours; createLoadIntent passes 0,
				// which turns the age check off.
				final long maxAgeMillis= intent.getLongExtra(Radio5602_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist localPlaylist= loadPlaylist(filename, maxAgeMillis);
					// Checks the flag and both workers, since a cancel from onStartCommand may
					// have reached the loader or an expander kept from an earlier EXPAND in this
					// instance.
					if (cancelled || ((loader!=null) && loader.isCancelled()) || ((expander!=null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (localPlaylist==null) {
							// The status sent with this event gives the reason: STALE, NOT_FOUND
							// or ERROR_LOADING from loadPlaylist, or still LOADING when the loader
							// reported failure without throwing.
							final Intent playlistNotLoadedIntent= new Intent();
							playlistNotLoadedIntent.setAction(Radio5602_PlaylistManager.BROADCAST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Broadcast a playlist not loaded event
							playlistNotLoadedIntent.putExtra(Radio5602_PlaylistManager.EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(Radio5602_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
							return;
						}
						if (localPlaylist!=null) {
							final Intent playlistLoadedIntent= new Intent();
							playlistLoadedIntent.setAction(Radio5602_PlaylistManager.BROADCAST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist= localPlaylist;
							// Broadcast a playlist loaded event
							playlistLoadedIntent.putExtra(Radio5602_PlaylistManager.EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(Radio5602_PlaylistManager.EXTRA_PLAYLIST_ID, localPlaylist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			}
			else if (Radio5602_PlaylistManager.EXPAND_PLAYLIST.equals(action)) {
				// Works on a snapshot of currentPlaylist; without one it reports ERROR_EXPANDING
				// with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist= currentPlaylist;
				if (loadedPlaylist!=null) {
					// Kept so the error broadcasts below can still name the playlist that was
					// being expanded.
					final String saved_id= loadedPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId= intent.getIntExtra(Radio5602_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId= intent.getIntExtra(Radio5602_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId= intent.getIntExtra(Radio5602_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId= intent.getIntExtra(Radio5602_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename= intent.getStringExtra(Radio5602_PlaylistManager.EXTRA_FILENAME);
					// An empty filename disables the save, but a missing one does not, so with
					// SAVE_AFTER_EXPANDING true savePlaylist receives null and broadcasts
					// ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding= "".equals(filename) ? false : intent.getBooleanExtra(Radio5602_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist= null;
					// A cancel that arrived before expansion starts aborts without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, loadedPlaylist.id );
						return;
					}
					else {
						if (loadedPlaylist!=null) {
							Resources res= getResources();
							if (res!=null) {
								expander= new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
								if (expander!=null) {
									String[] files= res.getStringArray(filesResId);
									String[] titles= res.getStringArray(titlesResId);
									String[] descriptions= res.getStringArray(descriptionsResId);
									String[] trackTypes= res.getStringArray(trackTypesResId);

									expander.author= loadedPlaylist.author;
									expander.description= loadedPlaylist.description;
									expander.link= loadedPlaylist.link;
									expander.imageUrl= loadedPlaylist.imageUrl;

									expandedPlaylist= expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation takes precedence over a result: a playlist built before the
					// cancel landed is discarded.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, saved_id );
					}
					else {
						if (expandedPlaylist!=null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and the
							// broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist!=null) {
								final Intent expandedPlaylistIntent= new Intent();
								expandedPlaylistIntent.setAction(Radio5602_PlaylistManager.BROADCAST_EXPANDED);
								expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio5602_PlaylistManager.currentPlaylist= expandedPlaylist;
								expandedPlaylistIntent.putExtra(Radio5602_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedPlaylistIntent);
							}
							// Saving runs after the expanded broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING, each with its own
							// broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
			 				broadcastError( null, saved_id );
						}
					}
				}
				else {
	 				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
			}
 			else if (Radio5602_PlaylistManager.SAVE_PLAYLIST.equals(action)) {
				// Writes whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist= currentPlaylist;
				final String filename= intent.getStringExtra(Radio5602_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Radio5602_PlaylistManager.BROADCAST_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
    	}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action= intent.getAction();
			// onStartCommand runs on the main thread while the worker may be busy, so the cancel
			// takes effect at once instead of waiting behind queued intents.
			if (BROADCAST_CANCEL.equals(action)) {
				// Cancels the currently running task
				cancelled= true;
		        if (loader!=null) {
		        	loader.state= LoaderState.CANCELLED;
		        }
		        if (expander!=null) {
		        	expander.cancel();
		        }
	    		// Stopping the service leads to onDestroy, which repeats the cancellation of any
	    		// running worker.
	    		stopSelf();
			}
		}
	    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed, and only a
	 * fresh playlist is passed to AudioService. The new loader replaces the field so that cancel
	 * and onDestroy reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader= new PlaylistLoader();
		Playlist playlist= null;
		if (loader!=null) {
			PlaylistStatus ret;
			try {
				// The time is taken before loading, so the time spent reading does not count
				// towards the age.
				long localTimeStamp= System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long tooOldAge= localTimeStamp-loader.timestamp;
					// For example, now 100,000,000 and a loader timestamp of 10,000,000 give an
					// age of 90,000,000, which is over the 86,400,000 default, so the result is
					// STALE. A timestamp in the future gives a negative age and is also stale;
					// maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis > 0 && (tooOldAge<0 || tooOldAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;	// Don't use a playlist that is too stale
					}
					playlist= loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				return playlist;
			} catch (FileNotFoundException e) {
				ret= PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				ret= PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths reach here, leaving NOT_FOUND or ERROR_LOADING and a null
			// result.
			setStatus(ret);
		}
		return playlist;
	}

	private void savePlaylist(Playlist localPlaylist, String filename) {
		if (localPlaylist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field points onDestroy at this saving loader, which it leaves
			// running while the status is SAVING.
			loader= new PlaylistLoader( localPlaylist );
			if (loader!=null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSavedIntent= new Intent();
					playlistSavedIntent.setAction(Radio5602_PlaylistManager.BROADCAST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Broadcast a saved event
					playlistSavedIntent.putExtra(Radio5602_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
		 			setStatus(PlaylistStatus.ERROR_SAVING);
		 			broadcastError( filename, null );
					return;
				}
			}
		}
		else {
 			setStatus(PlaylistStatus.ERROR_SAVING);
 			broadcastError( filename, null );
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws on a stored name that
	 * is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret= PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref!=null && sharedPref.contains("STATUS")) {
			String status= sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ret= PlaylistStatus.valueOf(status);
        }
        return ret;
	}

	private void setStatus(PlaylistStatus status) {
		this.status= status;
		// Uses the same preferences file and key as readStatus; commit writes synchronously, so
		// readers see the new status once this returns.
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref!=null) {
			SharedPreferences.Editor ed= sharedPref.edit();
			if (ed!=null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, so callers set the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent errorIntent= new Intent();
		errorIntent.setAction(Radio5602_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Radio5602_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename!=null) {
			errorIntent.putExtra(Radio5602_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlist_id!=null) {
			errorIntent.putExtra(Radio5602_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	

	/**
	 * Creates an intent that loads the given playlist file without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component makes the intent start this service.
		final Intent serviceIntent= new Intent(LOAD_PLAYLIST, null, context, Radio5602_PlaylistManager.class);
		serviceIntent.putExtra(Radio5602_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check in loadPlaylist, so any file that is
		// read successfully is used.
		serviceIntent.putExtra(Radio5602_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return serviceIntent;
	}
}
