/*
 * An IntentService that loads a playlist from a named file, expands the current playlist from
 * string-array resources, and saves a playlist to a file, taking queued requests one at a time on
 * its worker thread. Progress is kept both in the volatile status field and under the "STATUS" key
 * of a private SharedPreferences file, so the static helpers can query it from other components.
 * The static currentPlaylist is what expand and save read and what a successful load or expand
 * replaces, so an expand needs a prior load or setCurrentPlaylist. Outcomes are reported as local
 * broadcasts, and cancel requests are acted on in onStartCommand before they are queued.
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

public class Radio52290_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras read from incoming request intents.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extras written into outgoing broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.ERROR";

	private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app146358.Radio52290.PlaylistManager";
	
	public static String getPackagePrefix()  {
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Shared by every instance of the service and by callers of the static accessors, so it
	 * outlives any single request.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because onStartCommand on the main thread cancels these while onHandleIntent on the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by ACTION_CANCEL in onStartCommand; the load and expand paths check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the value last written by updateStatus; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
	 * age limit is above zero; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio52290_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
    }

	public Radio52290_PlaylistManager() {
		super("Radio52290_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches the load or
	 * expand already running instead of waiting behind it in the queue; the cancel intent still
	 * goes to super and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	  if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
	    	cancelled = true;
	    	
			if (playlistLoader != null) {
				// The loader is cancelled by setting its state directly, the expander through
				// cancel().
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
	    	
	    	stopSelf();
	    }
	  }
	  return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted: the loader is left alone while status is SAVING,
		// but a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
    			editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	// Ignore any intents other than ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, or ACTION_CANCEL  
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME); 
				// With the extra absent, playlists older than one day are treated as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
				
				Playlist loadedPlaylist = null;
				
				// A null or empty filename ends the request as ERROR_LOADING; the error broadcast
				// carries the filename only when it is non-null.
				if (filename != null && !("".equals(filename))) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel, by the flag or on either worker, turns the request into
				// CANCELLED_LOADING even when the load returned a playlist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				        // currentPlaylist is replaced before sending, so receivers that call
				        // getCurrentPlaylist see the new playlist.
				        currentPlaylist = loadedPlaylist;

				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				        localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// status here holds the reason loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reported failure.
					Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			        broadcast.putExtra(EXTRA_STATUS, status.name());
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        localBroadcastManager.sendBroadcast(broadcast);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					
					// Resource ids default to 0; an id that does not exist, such as 0, makes
					// getStringArray throw Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string disables saving here; for example a null filename with
					// the flag true still calls savePlaylist, which rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// mid-expansion.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null) {
								// The four arrays are passed to expand together.
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// The expander is built from id and title only, so the remaining
								// metadata is copied from the source playlist.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					
					// A cancel during expansion wins over any result the expander produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told of the expanded playlist before the broadcast goes
						// out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					        currentPlaylist = expandedPlaylist;
					        
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        localBroadcastManager.sendBroadcast(broadcast);
						}
				         
						// If requested save the file after expanding it 
						if (saveAfterExpanding) {
							// Runs on the same worker thread and moves status on to SAVED or
							// ERROR_SAVING, so after an expand-and-save the final status is not
							// EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Returns the loaded playlist, or null after setting status to explain why; a cancelled or
	 * failed loader returns null without changing status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
			try {
				// Taken before the load so the time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return loadedPlaylist;
				}
				
				final long ageMillisecs = now - playlistLoader.timestamp;
				// A negative age, meaning a timestamp in the future, also counts as stale. For
				// example, with a one-day limit of 86,400,000 ms and a timestamp 25 hours before
				// now, the age is 90,000,000 ms, which is over the limit, so the result is STALE.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}

				loadedPlaylist = playlistLoader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(loadedPlaylist);
				
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		return loadedPlaylist;
	}

	/**
	 * Every failure path, whether a null playlist, a null or empty filename, or an IOException
	 * from save, ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		boolean savedOk = false;
		
		if (playlistToSave != null && filenameToSave != null && !("".equals(filenameToSave))) {
			updateStatus(PlaylistStatus.SAVING); 

			// The loader field is replaced by one wrapping the playlist to save; onDestroy leaves
			// it running while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filenameToSave);
					savedOk  = true;
					updateStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filenameToSave);
					localBroadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!savedOk) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, so callers set it with updateStatus before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

}
