/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static getStatus
 * helpers can answer from any component without binding to the service. A successful load or
 * expand replaces the static currentPlaylist, which later EXPAND and SAVE requests work on, so a
 * LOAD has to come first. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * worker and cancels the active loader or expander.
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

public class Radio7366_PlaylistManager extends IntentService {

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * only runs for a positive limit; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,null, context, Radio7366_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes it on the worker thread; setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; inside the service it is replaced only after a successful load
     * or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio7366_PlaylistManager() {
        super("Radio7366_PlaylistManager");
    }


    /**
     * Holds whichever loader ran last, a load from loadPlaylist or a save from savePlaylist;
     * onStartCommand and onDestroy set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Returns null when the load was cancelled, failed, stale, missing or unreadable. Only the
     * stale, missing and unreadable cases set a status here, so a failed or cancelled load leaves
     * the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            PlaylistStatus errorStatus;
	        try {
                // The time is taken before loading, so a slow load does not add to the file's
                // measured age.
                final long now = System.currentTimeMillis();
	            loader.load(this,filename);
	            if(!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // Example: a limit of 86400000 ms and a timestamp two days old give an age of
                    // 172800000, so the status becomes STALE and null is returned.
                    if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
	            }
	            return playlist;
			} catch (FileNotFoundException fnf) {
				// This catch comes before IOException because FileNotFoundException is a subclass;
				// the order keeps NOT_FOUND distinct from ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		} 
		return playlist;
	}
    
    /**
     * Reads what setStatus stored, and returns UNKNOWN when no status was ever saved; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// Builds the same name as PREFS_NAME, the action prefix without its trailing dot.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result; 
    }

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
		return "com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.";
	}

	static final String EXTRA_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.PLAYLIST_ID";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    static final String EXTRA_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
    
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    static final String BROADCAST_PLAYLIST_NOT_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Drops the final dot of the prefix; getStatus builds the same string, so both sides read and
     * write one preferences file.
     */
    static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    static final String PREFS_STATUS = "STATUS";
    
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD, and every
     * EXPAND with a current playlist, handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing anything; a successful save sends BROADCAST_PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
    	if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the shared field, so a CANCEL arriving now marks this
			// save as cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				
			}
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
	}
    
    /**
     * Stores the status in the field and, through a synchronous commit, in the preferences that
     * getStatus reads, so other components see the new state once this returns.
     */
    private void setStatus(PlaylistStatus status){
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    	if(prefs != null){
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null){
    			editor.putString(PREFS_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The broadcast carries the current status name, so every caller sets the failing status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
    	return Radio7366_PlaylistManager.currentPlaylist;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio7366_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
    public void onCreate (){
        super.onCreate();
        // Every handler sends through this manager; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // make sure that any loading or expanding playlist is cancelled
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning() )) {
            // The status check above keeps a save in progress from being marked cancelled here.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches by action; a null intent or an unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction(); 
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Without this extra, a file older than one day is rejected as STALE.
    			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
    			if(filename != null && !"".equals(filename)) {
    				playlist = loadPlaylist(filename,maxAgeMillisecs);
    		    	// A CANCEL that arrived during the load, whether seen on the flag, the loader
    		    	// or the expander, ends the request as CANCELLED_LOADING even when a playlist
    		    	// was read.
    		    	if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
        				if(playlist != null) {
    						if(playlist != null){
    							final Intent broadcastIntent = new Intent();
    							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					        // currentPlaylist is replaced before the broadcast, so receivers
    					        // calling getCurrentPlaylist see the new playlist.
    					        Radio7366_PlaylistManager.currentPlaylist = playlist;
    							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
    							broadcastManager.sendBroadcast(broadcastIntent);
    						}
            				return;
        				}
    					// A null playlist without cancellation ends here; EXTRA_STATUS gives
    					// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
    					// reported failure.
    					final Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(broadcastIntent);
    					return;
        			} else {
    		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                        return;
        			}
    			} 
    			// Reached only for a null or empty filename.
    			setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expands the playlist last loaded or expanded; with none, the request ends as
    			// ERROR_EXPANDING and the error carries neither filename nor id.
    			final Playlist playlist = currentPlaylist;
    			if(playlist != null) {
	                final String playlistId = playlist.id;
	    			Playlist result = null;
	    			// get required parameters
	    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
	    			// Missing extras default to 0, which is not a valid resource id, so
	    			// getStringArray would throw Resources.NotFoundException.
	    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
	    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
	    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// optional parameter default save flag to false 
	    			boolean save = false;
	    			// A null filename passes this test, so save can be true with no file;
	    			// savePlaylist then reports ERROR_SAVING.
	    			if(!"".equals(filename)) {
	    				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			}
	    			if(cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null,playlist.id);
	                    return;
	                } else if(playlist != null) {
		            	final Resources res = getResources();
		            	if(res != null) {
			            	expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
			            	if(expander != null){
				    	    	final String[] files = res.getStringArray(filesResId);
				    	    	final String[] titles = res.getStringArray(titlesResId);
				    	    	final String[] descriptions = res.getStringArray(descriptionsResId);
				    	    	final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
				    	    	result = expander.expand(files, titles, descriptions, trackTypes).build();
			            	}
		            	}
	    			}
	    	    	// An expander cancelled during expand is checked before the result is used, so
	    	    	// a cancelled expansion never replaces currentPlaylist.
	    	    	if(expander != null && expander.isCancelled()){
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null,playlistId);
	    	    		return;
	    	    	}
					if(result != null){
						setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(result);
				    	if(result != null){
				    		final Intent broadCastIntent = new Intent();
				    		broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaced before the broadcast, as for a load, so receivers see the
				    		// expanded playlist.
				    		Radio7366_PlaylistManager.currentPlaylist = result;
				    		broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadCastIntent);
				    	}
				    	// The save runs after the expanded broadcast and moves the final status on
				    	// to SAVED or ERROR_SAVING.
				    	if(save){
				    		savePlaylist(result, filename);
				    	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null,playlistId);
					}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null,null);
    			}
    		}  else if (ACTION_SAVE.equals(action)) {
    			// Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
    			// reports ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			final Playlist playlist = currentPlaylist;
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// cancelling is handled in onStartCommand
    		} 
    	}
    }
    
    /**
     * Runs on the main thread for each arriving intent before super queues it, so a CANCEL reaches
     * a load or expand already running on the worker instead of waiting behind it; the CANCEL
     * intent is still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
            	expander.cancel();
            }
            stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
}
