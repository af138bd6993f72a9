/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field that the static helpers expose.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static query helpers can read progress from any context without touching the service instance.
 * Results go out as local broadcasts, and successful loads and expansions are also passed to
 * AudioService. A CANCEL request is acted on in onStartCommand, ahead of the queued work, by
 * flagging the running loader or expander and stopping the service.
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

public class Radio7361_PlaylistManager extends IntentService {
    /**
     * Shared by every instance; a successful LOAD or EXPAND replaces it, setCurrentPlaylist can
     * install one, and SAVE and EXPAND both read it.
     */
    private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while onHandleIntent is still using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand, and nothing in this class clears it, so later LOAD
	 * or EXPAND requests on this instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read their STATUS extra
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Radio7361_PlaylistManager()
    {
        super("Radio7361_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
     * maxAgeMillis is above 0.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.action.LOAD", null, context, Radio7361_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	/**
	 * Returns null when the file is stale, missing, unreadable, or when the loader reports
	 * cancelled or failed; in that last case no status is set here, so the caller's LOADING
	 * remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null) {
			try {
				// The clock is read before loading. With a max age of 86400000 and a timestamp
				// 90000000 ms before now, the age is 90000000, which is over the limit, so the
				// result is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {

					if(maxAgeMillis > 0) {
						long age = now - loader.timestamp;
						// A negative age means the saved timestamp is later than now, and that is
						// treated as stale too.
						if(age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent sends its
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch(FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any ContextWrapper; it
	 * returns UNKNOWN when no STATUS key has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.";
	}

	/**
	 * Lets other code install the playlist that a later SAVE or EXPAND works on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Otherwise it saves through a new loader, sets SAVED, and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String newFilename) {
        if(playlist == null || newFilename == null || "".equals(newFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(newFilename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field. While status is SAVING, onDestroy leaves this
            // loader alone, so an unfinished save is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, newFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", newFilename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch(IOException e) {
					e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(newFilename, null);
                }
            }
        }
    }

	/**
	 * The field is set before the preferences so broadcastError sees the new value. commit writes
	 * synchronously, so getStatus callers see the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * Carries the current status so receivers can tell which failure happened; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding, this reads the persisted status and not the instance field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every path through onHandleIntent broadcasts, and IntentService calls onCreate before
        // any intent is handled, so this is always set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled unless a save is under way.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            final String action = intent.getAction();
			// The LOAD path sets LOADING first, so the status stays at LOADING if loadPlaylist
			// sets nothing.
			if ("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the max age is 86400000 ms, which is 24 hours;
				// createLoadIntent always passes 0.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist res = null;
				if (filename != null && !"".equals(filename)) {
					res = loadPlaylist(filename, maxAgeMilliSecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Any of three signals counts as cancellation: the service flag, the loader, or an
				// expander left over from an earlier EXPAND on this instance.
				if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
					if (res == null) {
						Intent broadcastError = new Intent();
						broadcastError.setAction("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why no playlist came back, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastError.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS", status.name());
						broadcastError.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastError);
					} else {
						if (res != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when a load succeeds and was
							// not cancelled.
							currentPlaylist = res;
							broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", res.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
            else if("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy, so a setCurrentPlaylist call during expansion cannot
                // switch playlists halfway through.
                Playlist currentPlaylist = Radio7361_PlaylistManager.currentPlaylist;
                if(currentPlaylist != null) {
                    Playlist expanded = null;
                    final String currentPlaylistId = currentPlaylist.id;
                    // All four array ids must be supplied, because getStringArray is called on
                    // each of them.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveAsFilename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if(currentPlaylist != null) {
                            Resources res = this.getResources();
                            if(res != null) {
                                // The expander is built from the current playlist's id and title,
                                // and the remaining metadata is copied over below so the expanded
                                // playlist keeps it.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if(expander != null) {
                                    String [] files = res.getStringArray(filesResId);
                                    String [] titles = res.getStringArray(titlesResId);
                                    String [] descriptions = res.getStringArray(descResId);
                                    String [] types = res.getStringArray(typesResId);
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    expander.author = currentPlaylist.author;
                                    expander.description = currentPlaylist.description;
                                    expander.link = currentPlaylist.link;
                                    expanded = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

					// Cancellation is checked again after expand returns, because onStartCommand
					// can cancel the expander while expand is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else {
						if (expanded != null) {
							// The order matters: status first, then AudioService, then the shared
							// playlist is replaced and the broadcast is sent, and last the
							// optional save of the expanded playlist.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio7361_PlaylistManager.currentPlaylist = expanded;
								broadcast.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							if (saveAfterExpanding) {
								savePlaylist(expanded, saveAsFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist may overwrite this SAVING status with ERROR_SAVING at once if there
                // is no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                String newFilename = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, newFilename);
            }
            else if("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.mivorio.dev130378.app146358.Radio7361.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
