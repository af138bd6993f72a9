package com.mivorio.dev130378.app146358;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio52292 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
    
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen keyed as "material" can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    
    /**
     * Text for track info dialog 2. showTrackInfo or the tag listener in onPrepareDialog fills
     * these fields, onSaveInstanceState writes them out and onCreate reads them back, so an open
     * dialog shows the same text after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical offset of the dialog's description ScrollView. It is reset to 0 for each newly
     * fetched track, read from the live view in onSaveInstanceState, and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int scrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. If it is non-null in the
     * saved Bundle, onCreate treats a fetch as in progress and asks the playlist manager for a
     * fresh load (max age 0).
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling dialog 3 and onDestroy both cancel it with interruption
     * and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live stream URL whose info fetch reported an error. isNewUrl rejects it, so asking
     * again for that stream's info shows empty info at once instead of fetching. Being volatile, a
     * write from a fetch callback is seen by readers on any thread.
     */
    volatile String lastBadUrl;
    /**
     * Set true when the framework asks for a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the refresh menu item stays in the menu; it is true only for an expandable playlist,
     * and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Set by startRefreshSpinner when the refresh item does not exist yet, so onCreateOptionsMenu
     * can start the spinner once the menu is built; saved across recreation for the same reason.
     */
    private boolean progressWhenReady;
    /**
     * True while track info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * A sound request waiting on a permission. Type 1, 2 and 3 mean ringtone, notification and
     * alarm, matching the context menu group ids and the permission request codes; the index is
     * the track position. Both are -1 when nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

	private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Filled by cacheConnection; when it is null, the download and delete actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

    private PlaylistLoadTask playlistLoadTask;
	private boolean playlistExpandable;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioService audioService;
	private ServiceConnection playbackConnection;
	/**
	 * When set, the first track is played once the playback service connects or the track list is
	 * refreshed, unless autoPlayTrack asks for a specific track.
	 */
	private boolean playFirstOnConnect;
	private CacheSyncTask cacheSyncTask;
	private ServiceConnection cacheConnection;

    /**
     * -1 means the theme id has not been looked up yet; onCreate fills it once, and the share
     * actions use it to name the app in the fallback text.
     */
    int appNameResId = -1;
    
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested stops onStart from
     * calling bindService again before the first connection arrives; onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    
    /**
     * Phase of the paused-time blink: the next tick shows the time view when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio52292.this.currentTimeView != null) {
                if (Radio52292.this.blinkVisible) {
                    Radio52292.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio52292.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio52292.this.blinkVisible = !Radio52292.this.blinkVisible;
            }
        }
    });

    private Toast toast = null;
    
    /**
     * Display rotation read in onCreate; -1 until it is read or if no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title line survives
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio52292_activity_title);	
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Builds the event name by lowercasing "Radio" and appending "_event", giving "radio_event".
	 */
	private static String getEventName() {
		String name = "Radio";
		name = name.toLowerCase();
		name += "_event";
		return name;
	}
    
    @Override
    public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means none.
	 * onServiceConnected or refreshTrackList plays it and then resets it to -1, so it is played at
	 * most once.
	 */
	private int autoPlayTrack = -1;

	@Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.localBroadcast = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio52292_activity_title);
		
		// The transport controls come from a ViewStub. Passing -1 (View.NO_ID) as the inflated id
		// keeps the id declared in radio_controls instead of overriding it, and the stub is hidden
		// if inflation returns nothing.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up only if not already cached and wired only if found, so a layout
		// without a given button is tolerated.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);	
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);	
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);	
		}
		
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip some layout passes
		// when the adapter is updated.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (this.appNameResId == -1) {
	        this.appNameResId = AppResources.getThemeId(this);
		}
		
		boolean startProgress = false;
		// Restore what onSaveInstanceState wrote, using the same keys; a restored pendingItem
		// marks a fetch as in progress so the playlist load below uses max age 0.
		if (savedInstanceState != null) {
	        this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
	        this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	        if (this.pendingItem != null) {
	        	startProgress = true;
	        }
	        this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
	        this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
	        this.trackYear = savedInstanceState.getString("TrackInfoYear");
	        this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
	        this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        this.statusText = savedInstanceState.getString("StatusText");
	        // Re-applies the saved title to the control bar, since the restored views would
	        // otherwise start empty.
	        if (this.statusText != null) {
		        this.setTrackTitle(this.statusText);
	        }
	        this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	        this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
	    
    	// Callbacks for the AudioService binding; the binder carries the service through
    	// serviceReference, whose get() may return null, so later steps test audioService before
    	// use.
    	this.playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                serviceBound = true;
                
                // Brings the title, time and buttons up to date as soon as the service is
                // reachable, before any playlist handover below.
                syncPlaybackUi();
                
                // A service that is already paused on this playlist when the screen binds starts
                // the time text blinking, as the Paused broadcast would have done.
                if ((
                		(audioService != null) &&
                		isPlaybackActive() &&
                		(audioService.getState() == AudioService.PlaybackState.Paused)
                )) {
                    startBlinking();
                }
                
                // If the service has no playlist, it gets this one without auto-play. If it
                // already holds the same playlist, the activity adopts the service's instance so
                // the current index and state shown in the list match what is playing; a different
                // playlist is left alone.
                if ((playlist != null) && (audioService != null)) {
                	Playlist audioPlaylist = audioService.getPlaylist();
                	if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 3;
						audioService.setAutoPlay(false);
                	}
                	else {
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            playlist = audioPlaylist;
                    		audioService.playerType = 3;
   						 	audioService.setAutoPlay(false);

                    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    		if (adapter != null) {
                    			adapter.setPlaylist(audioPlaylist);
                    		}
                        }
                	}
                	
                    // A track requested through the launch intent wins over playFirstOnConnect,
                    // and both flags are cleared so the request is not replayed on a later
                    // connection.
                    if (autoPlayTrack >= 0) {
                    	playTrack(autoPlayTrack);
                    	autoPlayTrack = -1;
                    	playFirstOnConnect = false;
                    }
                    else if (playFirstOnConnect) {
                    	playTrack(0);
                    	playFirstOnConnect = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            	serviceBound = false;
            }
        };

        // Callbacks for the cache service binding. selectFile runs before mergeCache so the
        // per-screen cache file is merged into the shared one just selected.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeCache("Radio52292_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Losing the cache service also drops the reference to any playlist load task.
                playlistLoadTask = null;
            }
        };
        
        // The auto-play extra is read only when there is no saved state, so a rotation does not
        // start the same track again.
        Intent intent = getIntent();
	    if (intent != null) {
		    if (savedInstanceState == null) {
		    	this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    }
	        intent.getBooleanExtra("fromNotification", false);
	    }
	    this.playFirstOnConnect = false;

	    // When the playlist manager is idle, an expandable playlist is loaded from its saved file
	    // and the refresh action is enabled; otherwise the playlist is built directly from the
	    // resource arrays and shown at once.
	    if (!Radio52292_PlaylistManager.isLoadingOrExpanding(this)) {
	        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52292_track_types, R.array.Radio52292_track_files);
	        if (this.playlistExpandable) {
        		this.needRefresh = true;
        		// Max age is 0 when the track info dialog or a fetch is being restored, forcing a
        		// fresh load, and otherwise 86,400,000 ms (24 × 60 × 60 × 1000, one day), so a
        		// saved playlist up to a day old is reused.
        		this.loadPlaylist(((this.showingTrackInfo || startProgress) ? 0L : 86400000L));
	        }
	        else {
	        	// Non-expandable path: titles, descriptions, types and files come from parallel
	        	// resource arrays, and the playlist id is this class's name, which the
	        	// isSamePlaylist checks compare elsewhere.
	        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	expander.path = "Radio52292/radio_playlist_146358_130378_52292";
	        	Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio52292_track_files, R.array.Radio52292_track_titles, R.array.Radio52292_track_descriptions, R.array.Radio52292_track_types);
	        	tracks.source = Playlist.PlaylistSource.AUTOMATIC;
	        	tracks.shuffleMode = this.getShuffleMode();
	        	tracks.repeatMode = Playlist.RepeatMode.OFF;
	        	tracks.id = this.getClass().getName();
	    		this.playlist = tracks.build();
	    		this.refreshTrackList();
	        }
	    }
	    else {
	    	// The manager is already busy, so nothing new is started here; expandability is
	    	// recomputed only on a fresh start because otherwise it was restored from the Bundle,
	    	// and the spinner is shown if an expansion is underway.
	    	if (savedInstanceState == null) {
		        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52292_track_types, R.array.Radio52292_track_files);
	    		this.needRefresh = this.playlistExpandable;
	    	}
	    	if (Radio52292_PlaylistManager.isExpanding(this)) {
	    		this.startRefreshSpinner();
	    	}
	    }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));        
	    
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
    		this.rotation = display.getRotation(); 
        }
        
		// -1 tells applyColors to take the text color from the toolbar theme instead of a toolbar
		// swatch.
		this.applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));        
	}
    
	@Override
     protected void setContentView() {
        this.setContentView(R.layout.audio_main);
     }

	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
    	MenuInflater inflater = this.getMenuInflater(); 
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
                
        if (this.showShare) {
           	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	    	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        if (this.needRefresh) {
        	this.refreshItem = menu.findItem(R.id.refresh);
        	// A spinner requested before the menu existed (progressWhenReady) is started now that
        	// the refresh item exists.
        	if (this.progressWhenReady) {
        		this.startRefreshSpinner();
        	}
        }
        else {
        	this.refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
                
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
	@Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
        	// The list position is saved before expanding so refreshTrackList can scroll back to
        	// it when the expanded playlist arrives.
        	this.savePosition();
        	this.expandPlaylist();
    		getEventName();
    		getActivityTitleForAnalytics();
    		handled = true;
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                this.setRepeat(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // Share text comes from the service's now-playing text if it has a current track,
        // otherwise from the playlist's current item via buildNowPlaying. For example, now-playing
        // "Song" on a remote item gives the listening_to text for "Song" followed by a space and
        // the item's uri.
        case R.id.share:
        	String status = "";
            if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
            	String title = this.audioService.getNowPlayingText();
            	// The placeholder no_track text is not worth sharing, so it leaves the status
            	// empty.
            	if ((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track))) {
            		status = this.getString(R.string.listening_to, title);
            	}
            	AudioItem item2 = this.audioService.getCurrentItem();
                if ((item2 != null) && item2.isRemote()) {
                	if (status.length() > 0) {
                		status += " ";
                	}
                	status += item2.uri;
                }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
            	AudioItem audioItem = this.playlist.getCurrentItem();
            	status = this.buildNowPlaying(audioItem);
            }
                
            // Nothing to describe, so the text names the app instead, through appNameResId.
            if (status.length() == 0) {
            	status = this.getString(R.string.listening_to, AppResources.getAppName(this, this.appNameResId));
            }
            Intent msg = new Intent(Intent.ACTION_SEND);
        	msg.setType("text/plain");
        	msg.putExtra(Intent.EXTRA_TEXT, status);
        	this.startActivity(msg);
        	handled = true;
            break;
        // The shuffle items leave handled false, so the superclass also receives them after the
        // mode is changed.
        case R.id.shuffle_mode_off:
            this.setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            this.setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            // Stopping goes through startService with the service's own stop action rather than a
            // direct call.
            if (this.audioService != null) {
            	Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	this.startService(stopIntent);
            }
            handled = true;
            break;
        }

        if (!handled) {
            boolean retval = super.onOptionsItemSelected(item);
            if (!retval) {
                handled = false;
            }
            else {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Builds a one-line description of an item: the title, then album, artist and year in
     * parentheses, each added only if non-empty, then the uri for remote items, wrapped in the
     * listening_to string. For example title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)". An item without a title uses its uri alone.
     */
    private String buildNowPlaying(AudioItem item){
    	String status = "";

        if (item != null) {
        	if ((item.title != null) && (item.title.length() > 0)) {
        		status = item.title;
            	
            	boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
            	boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
            	boolean hasYear = (item.year != null) && (item.year.length() > 0);
            	if (hasAlbum || hasArtist || hasYear) {
                	status += " (";
            		if (hasAlbum) {
            			status += item.album;
            			if (hasArtist) {
                			status += ", " + item.artist;
            			}
            			if (hasYear) {
            				status += ", " + item.year;
            			}
            		}
            		else if (hasArtist) {
            			status += item.artist;
            			if (hasYear) {
            				status += ", " + item.year;
            			}
            		}
            		else if (hasYear) {
            			status += item.year;
            		}
                	status += ")";
            	}
            	if (item.isRemote()) {
            		if (status.length() > 0) {
            			status += " ";
            		}
            		status += item.uri;
            	}
        	}
        	else if ((item.uri != null) && (item.uri.length() > 0)) {
        		status = item.uri;
        	}
        }

    	return this.getString(R.string.listening_to, status);

    }

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int position) {
		if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
	    		menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	        // The ringtone action needs both the ringtoneAllowed flag and a phone radio.
	        if (this.ringtoneAllowed) {
		        if (this.hasTelephony()) {
		            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		        }
	        }
	        if (this.notificationAllowed) {
	            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (this.alarmAllowed) {
	            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (this.shareAllowed) {
	            menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
		}
    }
    
    private boolean hasTelephony() {
        
    	TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        
    	return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @SuppressWarnings("deprecation")
	@Override
    public boolean onContextItemSelected (MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId(); 
        switch (groupId) {
        case 1:
            // Setting a system sound needs write-settings access first; without it the request is
            // parked and the settings screen is offered, and requestSetAs later checks storage
            // permission too.
            if (this.ringtoneAllowed) {
            	if (this.canWriteSettings()) {
            		this.requestSetAs(1, itemId);
            	}
            	else {
            		this.requestWriteSettings(1, itemId);
            	}
            	return true;
            }
            break;
        case 2:
            if (this.notificationAllowed) {
            	if (this.canWriteSettings()) {
            		this.requestSetAs(2, itemId);
            	}
            	else {
            		this.requestWriteSettings(2, itemId);
            	}
            	return true;
            }
            break;
        case 3:
            if (this.alarmAllowed) {
            	if (this.canWriteSettings()) {
            		this.requestSetAs(3, itemId);
            	}
            	else {
            		this.requestWriteSettings(3, itemId);
            	}
            	return true;
            }
            break;
        case 4:
            // Builds a plain-text share for the chosen track, or shows a toast when the playlist
            // or item is missing; the item is consumed only when an intent was started.
            if (this.shareAllowed) {
            	Intent intent = null;
                if (this.playlist != null) {
                	AudioItem item2 = this.playlist.getItem(itemId);
                	if (item2 != null) {
                        String status = buildNowPlaying(item2);
                        if (status.length() == 0) {
                        	status = this.getString(R.string.listening_to, AppResources.getAppName(this, this.appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                    	intent.setType("text/plain");
                    	intent.putExtra(Intent.EXTRA_TEXT, status);
                	}
                    else {
                    	int messageId = R.string.error_could_not_get_selected_item;
                    	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                	int messageId = R.string.error_no_playlist;
            		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                	this.startActivity(intent);
                	return true;
                }
            }
            break;
        case 6:
            // Opening progress dialog 3 starts the fetch: onPrepareDialog reads pendingItem and
            // runs the task suited to the item's type.
            if (this.playlist != null) {
            	AudioItem trackInfoItem = this.playlist.getItem(itemId);
            	if (trackInfoItem != null) {
            		trackInfoItem.type.isLiveStream();
                    this.pendingItem = trackInfoItem;
                    this.showDialog(3);
	            }
            }
            break;
        case 11:
            // Downloads a track and then plays it. The play request is wrapped in a PendingIntent
            // for AudioService with the track index, player type, playlist id, manager prefix,
            // title and a second PendingIntent that reloads the playlist. Each PendingIntent gets
            // its own RequestCodes.next() code so the two do not replace each other. Live streams
            // and non-downloadable items are skipped.
            if (this.playlist != null) {
            	AudioItem playItem = this.playlist.getItem(itemId);
            	if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
            		int requestCode = RequestCodes.next();
    	            Playlist temp = this.playlist;
    	            String title = playItem.title;
    				Intent startServiceIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
    	            startServiceIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", itemId);
    
    	            startServiceIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);

    	            if (temp != null) {
    	            	startServiceIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", temp.id);
    	            }
		            startServiceIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio52292_PlaylistManager.getPrefix());
					if ((title != null) && !title.isEmpty()) {
						startServiceIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
					}
		            Intent loadIntent = Radio52292_PlaylistManager.createLoadIntent(this, Radio52292.FILENAME);
		            startServiceIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
		            		PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
		            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);
		            if (pendingIntent != null) {
		            	// With the cache service bound the download is asked for directly;
		            	// otherwise the same request is sent as a DOWNLOAD intent with autoplay
		            	// on.
		            	if (this.audioCacheService != null) {
		            		this.audioCacheService.download(playItem.uri, false, true, pendingIntent);
		            	}
		            	else {
		            		Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		            		intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", playItem.uri);
		            		intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
		            		intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingIntent);
		            		this.startService(intent);
		            	}

		            	getEventName();
		            	getActivityTitleForAnalytics();
		            	return true;
		            }
		            else {
                    	int messageId = R.string.error_unable_to_start_audio_service;
                		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
		            	return true;
		            }
            	}
            }
            break;
        case 12:
            // Download without playing; like the case above it uses the bound service if present
            // and a DOWNLOAD intent with autoplay off otherwise.
            if (this.playlist != null) {
            	AudioItem downloadItem = this.playlist.getItem(itemId);
            	if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                	if (this.audioCacheService != null) {
                		this.audioCacheService.startDownload(downloadItem.uri);
                		return true;
                	}
                	else {
                		Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                		intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", downloadItem.uri);
                		intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                		this.startService(intent);
                		return true;
                	}
            	}
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it the choice falls through to the
            // shared return at the end.
            if ((this.playlist != null) && (this.audioCacheService != null)) {
            	AudioItem cancelItem = this.playlist.getItem(itemId);
            	if (cancelItem != null) {
            		this.audioCacheService.cancelDownload(cancelItem.uri);
            		return true;
            	}
            }
            break;
        case 14:
        case 15:
            this.playTrack(itemId);

    		getEventName();
    		getActivityTitleForAnalytics();
    		
            return true;
        case 16:
        	// Pause and stop act only when the service holds this playlist and the chosen row is
        	// its current track, so they never interrupt a different track.
        	if ((this.audioService != null) &&
        			(this.playlist != null) &&
        			(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        	) {
        		this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
		        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            	this.startService(pauseIntent);
        		return true;
        	}
            break;
        case 17:
        	if ((this.audioService != null) &&
        			(this.playlist != null) &&
        			(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        	) {
        		this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
		        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	this.startService(stopIntent);
        		return true;
        	}
            break;
        case 18:
        	// Resets the player if the chosen row is the one playing, and in either case sets that
        	// track's cache progress to 0. The list is redrawn and the choice consumed only when
        	// something changed and an adapter exists.
        	if ((this.audioService != null) && (this.playlist != null)) {
        		boolean stop;
        		boolean cancel;
        		if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
            		this.audioService.playerType = 3;
    				this.audioService.setAutoPlay(false);
                	this.audioService.reset();
                	stop = true;
                	cancel = false;
                	if (this.audioCacheService != null) {
                		this.audioCacheService.updateProgress(this.playlist.getItemUri(itemId), 0);
                		cancel = true;
                	}
        		}
        		else {
                	stop = false;
                	cancel = false;
                	if (this.audioCacheService != null) {
                		this.audioCacheService.updateProgress(this.playlist.getItemUri(itemId), 0);
                		cancel = true;
                	}
        		}
            	if (stop || cancel) {
                	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                		return true;
                	}
            	}
        	}
            break;
        case 19:
            // Deletes the cached file for the track, directly or through a DELETE intent when the
            // cache service is not bound.
            if (this.playlist != null) {
            	AudioItem deleteItem = this.playlist.getItem(itemId);
            	if (deleteItem != null) {
                	if (this.audioCacheService != null) {
                		this.audioCacheService.deleteCachedFile(deleteItem.uri);
                		return true;
                	}
                	else {
                		Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                		intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", deleteItem.uri);
                		this.startService(intent);
                		return true;
                	}
            	}
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        
        // Cases that break without acting still report the choice as consumed.
        return true;
    }

    // The track info helpers' steps (Radio52292TrackInfoLoadedListener,
    // Radio52292ShowTrackInfoRunnable), as the inline listener does them: the finished task and
    // item are dropped and the dialog's scroll restarts at the top.
    void removeLastDialog() {
        this.trackInfoTask = null;
    }

    void stopHandlerTrackInfo() {
        this.pendingItem = null;
    }

    void setAmazonUrl() {
        this.scrollY = 0;
    }

    /**
     * Clears the fetch state right away, then on the handler's thread closes progress dialog 3,
     * fills the track info fields from the item and any stream info, and opens dialog 2. Used for
     * live streams, on success and with empty info after an error.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
    	
        if (this.handler != null) {
	        this.handler.post(new Runnable() {
	            @Override
	            public void run() {
	            	Radio52292.this.removeDialog(3);
		            	            	
	            	String shoutcast;
	            	// The comparison uses != on the reference, so info equal to the object
	            	// returned by StreamInfo.empty() goes to the branch with no station details.
	            	if ((info != null) && (info != StreamInfo.empty())) {
	            		String nl = System.getProperty("line.separator");
	            		// With a song title the text is the item title, two line separators and
	            		// the song, e.g. "Station", blank line, "Song"; without one it is the item
	            		// title alone.
	            		Radio52292.this.trackTitle = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;
	                    // Five lines: online or offline by whether status is non-zero, current and
	                    // unique listeners, peak, maximum and bitrate, each from its string
	                    // resource.
	                    shoutcast = 
	                    	Radio52292.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
	                    	+ nl +
	                    	Radio52292.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
	                    	+ nl +
	                    	Radio52292.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
	                    	+ nl +
	                    	Radio52292.this.getString(R.string.metadata_max_listeners, info.maxListeners)
	                    	+ nl +
	                    	Radio52292.this.getString(R.string.metadata_bitrate, info.bitrate);
	            	}
	            	else {
	            		Radio52292.this.trackTitle = item.title;
	                    shoutcast = "";
	            	}
	                Radio52292.this.trackShoutcast = shoutcast;
	            	// Live streams have no artist, album or year, so these are blanked and dialog
	            	// 2 hides their sections.
	            	Radio52292.this.trackArtist = "";
	            	Radio52292.this.trackAlbum = "";
	            	Radio52292.this.trackYear = "";
	            	Radio52292.this.trackDescription = item.description;
	        		Radio52292.this.scrollY = 0;
	            	Radio52292.this.showingTrackInfo = true;
	                Radio52292.this.showDialog(2);
	                Radio52292.this.isNewUrl(item.uri);
	            }
	        });
        }
    }

    /**
     * Shows an OK/Cancel dialog; both buttons share one listener, which tells them apart by the
     * which argument, and back or outside-touch cancels go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    	new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.ok, clickListener)
    		.setNegativeButton(android.R.string.cancel, clickListener)
    		.setOnCancelListener(cancelListener)
    		.create()
    		.show();
    }

    /**
     * From API 23 writing system settings needs a separate grant checked with
     * Settings.System.canWrite; earlier versions grant it with the app, so true is returned.
     */
    private boolean canWriteSettings() {
    	if (Build.VERSION.SDK_INT >= 23) {
    		return Settings.System.canWrite(this);
    	}
    	
    	return true;
    }
    
    /**
     * Parks the request and, on OK, opens the system screen for granting write-settings access to
     * this package. The answer comes back to onActivityResult under request code 50, which retries
     * requestSetAs; cancel and back clear the parked request.
     */
    private void requestWriteSettings(final int type, final int index) {
    	this.pendingType = type;
    	this.pendingIndex = index;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
	   		   @Override
	   		   public void onClick(DialogInterface dialog, int which) {
	   			   switch(which) {
	   			   case DialogInterface.BUTTON_POSITIVE:
                      Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      myIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                      startActivityForResult(myIntent, 50);
                      break;
	   			   case DialogInterface.BUTTON_NEGATIVE:
        		       Radio52292.this.pendingType = -1;
        		       Radio52292.this.pendingIndex = -1;
                       break;
	   			   default:
        		       Radio52292.this.pendingType = -1;
        		       Radio52292.this.pendingIndex = -1;
                       break;
	   			   }
	           }}, new DialogInterface.OnCancelListener() {
	               @Override
	               public void onCancel(DialogInterface dialog) {
        		       Radio52292.this.pendingType = -1;
        		       Radio52292.this.pendingIndex = -1;
	               }});
    }
    
    /**
     * Sets a track as a system sound once storage write permission is held. Without it, permission
     * is requested (after a rationale dialog if the system asks for one) using the sound type as
     * request code, so onRequestPermissionsResult maps the answer back to the same type. The
     * parked type and index are cleared once the sound is set.
     */
    private void requestSetAs(final int type, final int index) {
    	this.pendingType = type;
    	this.pendingIndex = index;
    	
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			!= PackageManager.PERMISSION_GRANTED) 
	    {
	        // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            		android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
        		   @Override
        		   public void onClick(DialogInterface dialog, int which) {
        			   switch(which) {
        			   case DialogInterface.BUTTON_POSITIVE:
                          ActivityCompat.requestPermissions(Radio52292.this,
                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  Radio52292.this.pendingType);
                          break;
        			   case DialogInterface.BUTTON_NEGATIVE:
                		   Radio52292.this.pendingType = -1;
                		   Radio52292.this.pendingIndex = -1;
                           break;
        			   default:
            		       Radio52292.this.pendingType = -1;
            		       Radio52292.this.pendingIndex = -1;
                           break;
        			   }
	            }}, new DialogInterface.OnCancelListener() {
	               @Override
	               public void onCancel(DialogInterface dialog) {
	                   Radio52292.this.pendingType = -1;
	                   Radio52292.this.pendingIndex = -1;
	               }});
                
            } 
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
	    }
    	
		// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types; any
		// other value sets nothing.
		switch (type) {
		case 1:
			this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			this.setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}

		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))  {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))  {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))  {
				this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (this.canWriteSettings()) {
				if ((this.pendingType != -1) && (this.pendingIndex != -1)) {
					this.requestSetAs(this.pendingType, this.pendingIndex);
				}
			}
			else {
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
			break;
		default:
			break;
		}
	
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play hands this screen's playlist to the service first, then asks for the
				// playlist's current index, or 0 with no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
				this.startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this playlist it steps itself; otherwise only the local
			// cursor moves and the list is redrawn to show the new current row.
			if (this.isPlaybackActive()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (this.isPlaybackActive()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle and announces the new mode in a toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffle(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffle(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, taking OFF as the current mode when there
			// is no playlist.
			Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				this.setRepeat(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeat(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeat(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	@Override 
	protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
		ProgressDialog progressDialog;
        
        switch (id) {
        
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in dialogView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            this.dialogView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = 
            	new android.support.v7.app.AlertDialog.Builder(this)
            		.setTitle(R.string.track_info_dialog_title)
                    .setView(dialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	Radio52292.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        	Radio52292.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling the wait cancels the running fetch, clears the pending item and
                // removes dialog 3 so it is rebuilt next time; with no task running it does
                // nothing more.
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Radio52292.this.trackInfoTask != null) {
                        Radio52292.this.trackInfoTask.cancel(true);
                        Radio52292.this.trackInfoTask = null;
                        Radio52292.this.pendingItem = null;
                        Radio52292.this.removeDialog(3);
                    }
                }
                }
            );
            dialog = progressDialog;
            break;            
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        // Each section's heading, separator line and text are shown only when its field is
        // non-empty and set to GONE otherwise, so empty sections take no space.
        if (id == 2) {
            if (this.showingTrackInfo && (dialogView != null)) {
                tv = (TextView)dialogView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    tv.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ?
                    	this.trackTitle :
                    	this.getString(R.string.track_has_no_title)
                    );
                }
                View artistHeading = dialogView.findViewById(R.id.artist_heading);
                View artistLine = dialogView.findViewById(R.id.artist_line);
                tv = (TextView)dialogView.findViewById(R.id.artist_text);
                if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumHeading = dialogView.findViewById(R.id.album_heading);
                View albumLine = dialogView.findViewById(R.id.album_line);
                tv = (TextView)dialogView.findViewById(R.id.album_text);
                if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View yearHeading = dialogView.findViewById(R.id.year_heading);
                View yearLine = dialogView.findViewById(R.id.year_line);
                tv = (TextView)dialogView.findViewById(R.id.year_text);
                if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastView = dialogView.findViewById(R.id.shoutcast_line);
                tv = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                View descriptionView = dialogView.findViewById(R.id.description_line);
                tv = (TextView)dialogView.findViewById(R.id.description_text);
                if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // before layout would have no content height to move through.
                        final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                        			scrollView.post(new Runnable() {
                        				@Override
                        				public void run() {
                        					scrollView.scrollTo(0, Radio52292.this.scrollY);
                        				}
                        			});
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3){
            // Dialog 3 is opening, so the fetch for the pending item starts here; every path ends
            // by showing dialog 2 or removing dialog 3.
            final AudioItem item = this.pendingItem;
        	if (item != null) {
    			// A live stream is queried for station info unless its URL already failed, in
    			// which case empty info is shown straight away.
    			if (item.type.isLiveStream()) {
        			if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(
                        	new StreamInfoTask.FetchListener() {
                        		@Override
                        		public void onStreamInfo(StreamInfo info) {
                        			Radio52292.this.showTrackInfo(item, info);
                        		}
                        		
                        		@Override
                        		public void onError(String url, int code) {
                        			// Records the failing URL so the next request for this stream
                        			// skips the network.
                        			Radio52292.this.lastBadUrl = item.uri;
                        			Radio52292.this.showTrackInfo(item, StreamInfo.empty());
                        		}
                        	}
                        );
               			this.trackInfoTask = streamTask;
               			streamTask.execute(new String[]{item.uri});
               			return;
        			}
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
    			}

                this.pendingItem = item;
                // Shared by the asset and remote fetches: success fills the dialog fields with the
                // read tags on the handler's thread and swaps dialog 3 for dialog 2; a null result
                // or an error only removes dialog 3.
                TrackInfoListener listener = new TrackInfoListener() {
                	@Override
                	public void onTrackInfo(final TrackInfo info) {
                		// No tags read take the error path.
                		if (info == null) {
                			onTrackInfoError(null);
                			return;
                		}
                		// UI steps go through the handler, which was created with the activity and
                		// so runs them on its thread.
                		if (Radio52292.this.handler != null) {
                			Radio52292.this.handler.post(new Runnable() {
                				@Override
                				public void run() {
                					Radio52292.this.trackInfoTask = null;
                					Radio52292.this.pendingItem = null;
                					Radio52292.this.removeDialog(3);
                					Radio52292.this.trackTitle = info.title;
                					Radio52292.this.trackAlbum = info.album;
                					Radio52292.this.trackArtist = info.artist;
                					Radio52292.this.trackYear = info.year;
                					Radio52292.this.trackShoutcast = "";
                					Radio52292.this.trackDescription = item.description;
                					Radio52292.this.scrollY = 0;
                					Radio52292.this.showingTrackInfo = true;
                					Radio52292.this.showDialog(2);
                				}
                			});
                		}
                	}

                	public void onTrackInfoError(String message) {
                		Radio52292.this.trackInfoTask = null;
                		Radio52292.this.pendingItem = null;
                		if (Radio52292.this.handler != null) {
                			Radio52292.this.handler.post(new Runnable() {
                				@Override
                				public void run() {
                					Radio52292.this.removeDialog(3);
                				}
                			});
                		}
                	}
                };

    			// Assets are opened relative to the playlist folder when there is one, e.g. folder
    			// "radio" and file "a.mp3" give "radio/a.mp3". If the asset cannot be opened, the
    			// fetch state is cleared and dialog 3 removed.
    			if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
           			this.trackInfoTask = assetTask;
           			try {
                   		String fileName = item.uri;
                   		String folderName = this.playlist != null ? this.playlist.folder : null;
                   		String path = (folderName != null) && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
               			assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
               			return;
           			}
           			catch (IOException e) {
           				e.printStackTrace();
                       	this.trackInfoTask = null;
                       	this.pendingItem = null;
                        if (this.handler != null) {
                           	this.handler.post(new Runnable() {
                           		@Override
                           		public void run() {
    			                    removeDialog(3);
                           		}
                           	});
                        }
                        return;
           			}
    			}

			    // Any item that is neither a live stream nor an asset is read remotely from its
			    // uri.
			    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
       			this.trackInfoTask = remoteTask;
       			remoteTask.execute(new String[]{item.uri});
       			return;
        	}

            // With no pending item there is nothing to fetch, so the wait dialog is removed.
            if (this.handler != null) {
              	this.handler.post(new Runnable() {
              		@Override
              		public void run() {
              			removeDialog(3);
              		}
              	});
            }
        }
    }
    
   @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
        	AdHelper.reset();
        	PlaylistStatus status = Radio52292_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		this.expandPlaylist();
        	}
        	else if (status == PlaylistStatus.SAVED) {
        		this.loadPlaylist(86400000L);
        	}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindService runs only once per start; serviceBindRequested blocks a second request until
        // the connection arrives or onStop resets it.
        if (!this.serviceBound) {
        	if (!this.serviceBindRequested) {
        		this.serviceBindRequested = true;
	            Intent startServiceIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
	            startServiceIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
	            this.bindService(startServiceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        	}
        }
        
        // Each receiver is created and registered only if absent, so repeated starts do not
        // register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT); // for broadcast intents
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT); // for broadcast intents
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT); // for broadcast intents
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        
    	this.syncPlaybackUi();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && (this.dialogView != null)) {
			View scrollView = this.dialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.scrollY = scrollView.getScrollY();
		        outState.putInt("TrackInfoScrollY", this.scrollY);
			}
		}
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
	    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
	    outState.putBoolean("NeedRefreshAction", this.needRefresh);
	    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }    

	@Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the first fully visible row and playback cursor so refreshTrackList can restore
		// the list position.
		this.savePosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
    protected void onStop() {
        super.onStop();
        
        if (this.playlistExpandable) {
            if (!Radio52292_PlaylistManager.isSavingOrExpanding(this)) {
        		this.savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

		if (this.serviceBound) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			// Clearing the request flag lets the next onStart bind again.
			this.serviceBindRequested = false;
		}
		
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and resetSeekBar look them up again, and
        // lets the next syncPlaybackUi rewrite the title, since it writes it only when
        // trackTitleView is null.
        this.trackTitleView = null;
		this.seekBar = null;

    	this.stopRefreshSpinner();
	}
	
    @Override
	protected void onDestroy() {
		// A running fetch is cancelled so it cannot post dialog updates to a destroyed activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
    	this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	            
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchTextColor, int primaryTextColor) {
		if (swatchTextColor != -1) {
			this.toolbarColor = swatchTextColor;
        	LinearLayout view = (LinearLayout)this.findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(this.toolbarColor);
			}	
		}
        this.applyColors(primaryTextColor);
	}	

	/**
	 * Sets primaryColor from the argument, or from the toolbar theme's text color when given -1,
	 * and derives secondaryColor from the theme's accent with primaryColor as fallback. Play,
	 * pause, stop, title and time are tinted with primaryColor.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				textColor = this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
			}
		}
		else {
			this.primaryColor = textColor;
		}

		this.secondaryColor = this.primaryColor;
    	int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), this.primaryColor);
		}

		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}
		ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}	

	private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to read the saved playlist if it is no older than maxAge; the
        // answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.action.LOAD", null, this, Radio52292_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	private void expandPlaylist() {
        // Gives the manager an empty shell playlist with this screen's path, modes and id, plus
        // the resource array ids to fill it from, and asks it to save after expanding. The result
        // arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio52292_PlaylistManager.class);
		Playlist.PlaylistExpander audioList = new Playlist.PlaylistExpander(this);
		audioList.path = "Radio52292/radio_playlist_146358_130378_52292";
		audioList.source = Playlist.PlaylistSource.AUTOMATIC;
		audioList.shuffleMode = this.getShuffleMode();
		audioList.repeatMode = Playlist.RepeatMode.OFF;
		audioList.id = this.getClass().getName();
		Radio52292_PlaylistManager.setCurrentPlaylist(audioList.build());
    	intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52292_track_files);
    	intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52292_track_titles);
    	intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52292_track_descriptions);
    	intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52292_track_types);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", FILENAME);
    	intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	private void savePlaylist() {
        // The manager saves whatever is set as its current playlist, so this screen's playlist is
        // handed over before the service starts.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.action.SAVE", null, this, Radio52292_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", FILENAME);
        Radio52292_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	private void showToast(final String message) {
        // One Toast is reused, so quick mode toggles replace the text on screen instead of queuing
        // several toasts; empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
        	if (this.toast == null) {
            	this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (this.toast != null) {
	        	this.toast.setText(message);
	        	this.toast.show();
        	}
        }
	}

	@Override
	public void onItemClick (int position) {
		if (position < 0) {
			return;
		}

		this.playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	private void startRefreshSpinner() {
		// Without a refresh menu item yet, progressWhenReady is set so onCreateOptionsMenu starts
		// the spinner later; with one, the flag is cleared because the spinner is already showing.
		boolean skipStartProgress = false;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
		else {
			skipStartProgress = true;
		}
		
		this.progressWhenReady = skipStartProgress;
	}
	
	private void stopRefreshSpinner() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}

		this.progressWhenReady = false;
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time text visible, so a blink that stopped mid-phase does not
		// leave it hidden.
		if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// Resets the seek bar and time text to the start, looking up the seek bar if onStop
		// dropped it.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}
			
	//--------------------------------------------------------------------------------------------------

	private boolean isNewUrl(String url) {

        // A null URL or the one that last failed is not new, so no stream fetch runs for it.
        return (url != null) && !url.equals(this.lastBadUrl);
	}
    
	/**
	 * Playlist file name the manager loads and saves under, also passed in the download-then-play
	 * reload intent.
	 */
	private static final String FILENAME = "Radio52292_playlist.json";

	private View dialogView;
    /**
     * The playlist this screen shows; it is replaced by manager broadcasts and by the service's
     * instance on connect, and most actions check it for null.
     */
    private Playlist playlist;

	//--------------------------------------------------------------------------------------------------
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
        	// Broadcasts about another playlist are ignored, so this screen's controls never show
        	// a different list's progress.
        	if (!isPlaybackActive()) {
        		return;
        	}

            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant for valueOf to accept it.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows the new title, switches to the pause button, stops blinking and
                // resets the time to 0:00.
                case Preparing:
                	if (audioService != null) {
	                    setTrackTitle(audioService.getNowPlayingText());
                	}
            		updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                	break;
                case Stopped:
                	resetSeekBar();
            		updatePlayPauseButtons(false);
                    stopBlinking();
                    // A stopped player blanks the title unless it already shows the no_track text.
                    if ((statusText != null) && !statusText.equals(Radio52292.this.getString(R.string.no_track))) {
	                    setTrackTitle("");
                    }
                    break;
                case Playing:
                	Radio52292.this.syncPlaybackUi();
            		updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
            		updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                	break;
                }
                // Every state change redraws the list so the row for the playing track reflects
                // the new state.
                RecyclerView.Adapter adapter = Radio52292.this.recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time text both take the broadcast position; without a seek bar
                // only the text is updated.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; new text while the service is stopped and the title
                // shows something else is blanked, matching the Stopped handling above.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                }
                else if ((audioService != null) && 
                		(audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(Radio52292.this.getString(R.string.no_track))
                ) {
                	status = "";
                }
                setTrackTitle(status);
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                	setTrackTitle(errorMessage);
                }
            }
        }
    }

	//--------------------------------------------------------------------------------------------------
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	//--------------------------------------------------------------------------------------------------
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	//--------------------------------------------------------------------------------------------------
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results: a loaded or expanded playlist replaces the
         * current one, a failed load falls back to expanding, and an expansion error stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
            	// Computed before the swap so the check uses the old playlist: the service is
            	// updated afterwards if it has no playlist or holds this one.
            	boolean refreshPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        		// Repeat and shuffle are read from the outgoing playlist so the incoming one keeps
        		// the user's modes.
        		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio52292_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // A loaded playlist keeps the current repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // stagePlaylist runs before the list is refreshed so the new playlist already
                    // carries the service's current index and state when the rows are drawn.
                    Radio52292.this.stagePlaylist(playlist);

    	            Radio52292.this.refreshTrackList();
    	            // A loaded playlist is saved again here; the expanded path below does not,
    	            // because expandPlaylist asked the manager to save after expanding.
    	            Radio52292.this.savePlaylist();

    	            if (refreshPlaying) {
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 3;
    	            }

					Radio52292.this.syncPlaybackUi();
            		
	                // Restarts the blink if the service is paused on the new playlist, since the
	                // swap redrew the controls.
	                if ((audioService != null) &&
	                		Radio52292.this.isPlaybackActive() &&
	                		(audioService.getState() == AudioService.PlaybackState.Paused)
	                ) {
	                    startBlinking();
	                }
                }
            }
            else if ("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
            	// No saved playlist could be used, so it is rebuilt from the resource arrays.
            	Radio52292.this.expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
            	boolean refreshPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Radio52292_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    Radio52292.this.stagePlaylist(playlist);

    	            Radio52292.this.refreshTrackList();

    	            if (refreshPlaying) {
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 3;
    	            }

                }
                // The spinner stops even when the manager supplied no playlist.
                Radio52292.this.stopRefreshSpinner();
            }
            else if ("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            	// Ignore.
            }
            else if ("com.mivorio.dev130378.app146358.Radio52292.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // changes the screen.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        			switch (status) {
        			case ERROR_EXPANDING:
        				Radio52292.this.stopRefreshSpinner();
        				break;
	            	case ERROR_LOADING:
	            		break;
	            	case ERROR_SAVING:
	            		break;
	            	default:
	            		break;
        			}
                }
            }
        }
    }

	//--------------------------------------------------------------------------------------------------

    // Keeps the cache state of every track in step with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	
        @Override
        protected Object doInBackground(Object... params) {
        	boolean changed = false;
        	
        	if ((playlist != null) && (audioCacheService != null)) {
        		int count;
        		// Network state is read once per pass and used for every track.
        		boolean connected = NetworkState.isAvailable();
        		boolean wifi = NetworkState.isWifiConnected();
        		if (audioService != null) {
            		boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            		// Only when the service plays this playlist is its current item compared with
            		// each track.
            		AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
            		count = playlist.size();
			    	for (int index = 0; (index < count) && !isCancelled(); index++) {
			    		AudioItem item = playlist.getItem(index);
			    		if (item != null) {
			    			String uri = item.uri;
			    			boolean currentItemsMatch = item.matches(currentItem);
			    			if (audioCacheService.isTracked(uri)) {
			    				CacheItem cacheItem = audioCacheService.getCacheItem(uri);
			    				// A track flagged downloaded keeps the flag only if there is a
			    				// connection, a file name, and the local file exists; e.g. a
			    				// deleted file clears the flag and marks a change.
			    				if (cacheItem.downloaded) {
            			        	boolean fileGood = connected && 
            			        			(audioCacheService != null) && 
            			        			(cacheItem.fileName != null) && 
            			        			(cacheItem.fileName.length() > 0) &&
            			        			(new File(audioCacheService.getLocalPath(uri))).exists();
            			        	if (!fileGood) {
            				    		audioCacheService.setDownloaded(uri, false);
            							changed = true;
            			        	}
	            			    }
			    				else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            			        	boolean fileGood = connected && 
            			        			(audioCacheService != null) && 
            			        			(cacheItem.fileName != null) && 
            			        			(cacheItem.fileName.length() > 0) &&
            			        			(new File(audioCacheService.getLocalPath(uri))).exists();
            			        	if (fileGood) {
                				    	audioCacheService.setDownloaded(uri, true);
            				    	}
            				    	else {
    				    				audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
    				    			}
            						changed = true;
			    				}
			    				CacheItem.CacheState state = cacheItem.state; 
		    					// Queued downloads start only on Wi-Fi, and never for live streams
		    					// or non-downloadable items.
		    					if (wifi && (state == CacheItem.CacheState.QUEUED)) {
        			        		if (item.isDownloadable() && !item.type.isLiveStream()) {
            				    		audioCacheService.startDownload(item.uri);
        			        		}
	    						}
		    					else if (((state == CacheItem.CacheState.PLAYING) || 
		    							(state == CacheItem.CacheState.STREAMING)) &&
		    							(!isPlaylist || !currentItemsMatch)
		    					) {
				        			audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
		    					}
			    			}
			    			// The current track gets STREAMING or PLAYING by how the service plays
			    			// it, or PAUSED; if the service is neither playing nor paused, its
			    			// status is left as it is.
			    			if (isPlaylist && currentItemsMatch) {
			    				CacheItem.CacheState newState;
				            	if (audioService.isPlaying()) {
					            	newState = audioService.isStreaming() ? 
					            		CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
				            	}
				            	else {
				            		if (!audioService.isPaused()) {
				        				continue;
				            		}
					            	newState = CacheItem.CacheState.PAUSED;
				            	}
			            		audioCacheService.updateStatus(uri, newState);
								changed = true;
			            	}
			    		}
			    	}
        		}
        		else {
            		// Without the playback service only the download state is reconciled.
            		count = playlist.size();
    		    	for (int index = 0; (index < count) && !isCancelled(); index++) {
    		    		AudioItem item = playlist.getItem(index);
    		    		if (item != null) {
    		    			String uri = item.uri;
    		    			if (audioCacheService.isTracked(uri)) {
    		    				CacheItem cacheItem = audioCacheService.getCacheItem(uri);
    		    				if (cacheItem.downloaded) {
        			        	boolean fileGood = connected && 
        			        			(audioCacheService != null) && 
        			        			(cacheItem.fileName != null) && 
        			        			(cacheItem.fileName.length() > 0) &&
        			        			(new File(audioCacheService.getLocalPath(uri))).exists();
        			        	if (!fileGood) {
        			        		audioCacheService.setDownloaded(uri, false);
        			        		changed = true;
        			        	}
        			        }
    		    				else {
    			    				CacheItem.CacheState state = cacheItem.state; 
    			    				if (state == CacheItem.CacheState.DOWNLOADED) {
                		        	boolean fileGood = connected && 
                		        			(audioCacheService != null) && 
                		        			(cacheItem.fileName != null) && 
                		        			(cacheItem.fileName.length() > 0) &&
                		        			(new File(audioCacheService.getLocalPath(uri))).exists();
                		        	if (fileGood) {
                                		audioCacheService.setDownloaded(uri, true);
                    				}
                    				else {
        			    				audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
        			    			}
    	            						changed = true;
    			    				}
    		    				}
    		    			}
    		    		}
    		    	}
        		}
        	}

        	return new Boolean(changed);
        }

        @Override
        protected void onPostExecute (Object result) {
        	Boolean changed = (Boolean)result;
        	
        	if (!this.isCancelled() && changed && (Radio52292.this.recyclerView != null)) {
            	RecyclerView.Adapter adapter = Radio52292.this.recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	}
        }

        @Override
        protected void onCancelled () {

        }
    }

	//--------------------------------------------------------------------------------------------------

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			AudioService audioService = Radio52292.this.audioService;
			if (audioService != null) {
				if (Radio52292.this.seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
    };
		
	private void updatePlayPauseButtons(boolean playing) {
		// Play and pause are shown exclusively: pause only when playing is true and the service
		// holds this playlist, play otherwise. Buttons are looked up again if onStop or onCreate
		// left them null.
		boolean isPlaying = playing && this.isPlaybackActive();

    	if (this.playButton == null) {
    		this.playButton = (ImageButton)this.findViewById(R.id.play);
    	}
		if (this.playButton != null) {
		    if (isPlaying) {
		    	this.playButton.setVisibility(View.GONE);
		    }
		    else {
		    	this.playButton.setVisibility(View.VISIBLE);
		    }
		}
		
		boolean showPause = isPlaying;

    	if (this.pauseButton == null) {
    		this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    	}
		if (this.pauseButton != null) {
			if (showPause) {
		    	this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
		    	this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText (String time) {
		// Caches the time view on first use and skips the update when the layout has none.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
			
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}
	
	private void playTrack (int trackIndex) {
        // Moves the playlist cursor, then, if the adapter has an item there and the service is
        // known, hands the playlist to the service with auto-play off and asks it to play that
        // index. If the binding was lost, it binds again and lets the connection callback update
        // the controls.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		// The item comes from the adapter, so a call before refreshTrackList has set one plays
		// nothing.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if ((item != null) && (this.audioService != null)) {
       		this.audioService.setPlaylist(playlist);
       		this.audioService.playerType = 3;
       		this.audioService.setAutoPlay(false);
				
			Intent startServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startServiceIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
            this.startService(startServiceIntent);

			// Clearing the cached title view makes the syncPlaybackUi call below write the
			// now-playing title.
			this.trackTitleView = null;
			
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
	            this.bindService(startServiceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
	            return;
			}
	        this.syncPlaybackUi();
		}
	}
	
	private void setTrackTitle (String title) {
		// The text is stored before the view is looked up, so it is kept for saving even when the
		// view is missing.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

    private void setRingtone(int trackIndex, int type) {
    	
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	int messageId = R.string.unable_to_set_no_external_storage;
        	Toast.makeText(this, this.getString(messageId, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist pl = this.playlist;
        if (pl != null) {
        	AudioItem item = (pl.isValidIndex(trackIndex)) ? pl.getItem(trackIndex) : null;
        	if (item != null) {
	        	if (item.type.isLiveStream()) {
	            	int messageId = R.string.unable_to_set_live_stream;
	            	Toast.makeText(this, this.getString(messageId, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	                return;
	        	}
	        	if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
	            	int messageId = R.string.unable_to_set_ringtone_on_wifi;
	            	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	                return;
	        	}
	            Intent intent = new Intent(this, SetRingtoneService.class);
	            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
	            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", pl.folder);
	            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
	            this.startService(intent);
        	}
        	else {
            	int messageId = R.string.error_could_not_get_selected_item;
            	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            	return;
        	}
        }
        else {
        	int messageId = R.string.error_no_playlist;
        	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }        
    }
    
    private String getSoundTypeName(int type) {
    	
		int resourceId;
	    switch (type) {
	    case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
	    }

        return this.getString(resourceId);
    }
    
    private Playlist.ShuffleMode getShuffleMode() {

    	Playlist.ShuffleMode retval = null;
    	if (retval == null) {
    		if (this.playlist != null) {
    			retval = this.playlist.shuffleMode;
    		}
    		else if (this.audioService != null) {
    			retval = this.audioService.getShuffleMode();
    		}
    		else {
    			retval = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
    	return retval;
    }
    
    private void setShuffle(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
        	audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();
        	}
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
        	showToast(toastMessage);
        }
    }
    
    private void setRepeat(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (this.audioService != null) {
        	this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
        	this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", repeatMode.name());
        		editor.commit();
        	}
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
        	showToast(toastMessage);
        }
    }
                    
	private void savePosition() {
	
    	if (this.layoutManager != null) {
    		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (position == RecyclerView.NO_POSITION) {
    			position = 0;
    		}
	        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
	        if (sharedPreferences != null) {
	            SharedPreferences.Editor editor = sharedPreferences.edit();
	            if (editor != null) {
	                editor.putInt("listIndex", position);
	            	if (this.playlist != null) {
	            		editor.putString("playerState", this.playlist.playerState.name());
	            		editor.putInt("currentTrack", this.playlist.getCurrentIndex());
	            	}
                    editor.commit();
	            }
	        }
    	}
	}
	
	private boolean isPlaybackActive() {
    	// True only when the service is known, there is a playlist, and the service holds the same
    	// playlist; most receivers and button logic use it to ignore other playlists.
    	return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	// Hands the freshly loaded playlist to the service, keeping the current track where possible.
	private void stagePlaylist(Playlist replacementPlaylist) {
    	if ((this.audioService != null) && (replacementPlaylist != null)) {
        	Playlist audioPlaylist = this.audioService.getPlaylist();
        	if (audioPlaylist != null) {
        		Playlist.prepare();
            	// If the service already holds something other than this screen's playlist and
            	// other than the replacement, it is left untouched.
            	if (!audioPlaylist.matches(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(replacementPlaylist)) {
                    	return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the current item is looked up in the replacement, first as
                    // an item and then by uri. For example, if a reload moved the playing track
                    // from row 3 to row 5, the item search finds 5.
                    int audioIndex = audioPlaylist.getCurrentIndex();
                    if ((audioIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(audioIndex), this.audioService.getCurrentItem())) {
                    	AudioItem item = this.audioService.getCurrentItem();
                    	if (item != null) {
                    		audioIndex = replacementPlaylist.indexOf(item);
                    		if (audioIndex == -1) {
                    			audioIndex = replacementPlaylist.indexOfUri(item.uri);
                    		}
                    	}
                    	else {
                    		audioIndex = -1;
                    	}
                    }
        			// An index that is -1 or out of range leaves the replacement's own current
        			// index.
        			if (replacementPlaylist.isValidIndex(audioIndex)) {
            			replacementPlaylist.setCurrentIndex(audioIndex);
        			}
            	}
        		// The replacement takes the service's playback state so the list draws the playing
        		// row correctly.
        		replacementPlaylist.playerState = this.audioService.getState();
        	}
        	this.audioService.setPlaylist(replacementPlaylist);
    		this.audioService.playerType = 3;
    	}
	}
	
	private void refreshTrackList() {
		
        if (this.recyclerView == null) {
        	return;
        }
        
        if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, Radio52292.this.playlist, R.layout.audio_list_row_radio52292));
		}
		else {
        	PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
		}

        final SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	// Restores the row stored by savePosition, or the top if none was saved.
        	int index = sharedPreferences.getInt("listIndex", 0);
	        if (this.layoutManager != null) {
		        this.layoutManager.scrollToPosition(index);
	        }
        }
        
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean onQueue = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            	// A requested track starts only when the service is stopped, or paused on a
            	// different playlist, so a paused session of this playlist is not replaced.
            	if (this.audioService.isStopped() || (this.audioService.isPaused() && !onQueue)) {
	            	this.playTrack(this.autoPlayTrack);
            	}
            	// The requested track is consumed even when it was not played.
            	this.autoPlayTrack = -1;
            }
            else if (this.playFirstOnConnect) {
                boolean onQueue = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            	if (this.audioService.isStopped() || (this.audioService.isPaused() && !onQueue)) {
	            	this.playTrack(0);
            	}
            }
            else {
            	// Nothing was requested, so there is no flag to clear.
            	return;
            }
        	this.playFirstOnConnect = false;
        }
	}
	
	private SharedPreferences getPrefs() {
        // Shared preferences file for the playback modes written by setShuffle and setRepeat.
        return this.getSharedPreferences(
        	"com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
	}
	
	private void syncPlaybackUi() {
    	// Updates the controls bar from the service, only when it holds this playlist: the title
    	// if the view was dropped, the elapsed time (0:00 when unknown or no track), the
    	// one-second progress loop while playing, and the play/pause buttons.
    	if ((this.audioService != null) && this.isPlaybackActive()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
    			this.setTrackTitle(audioService.getNowPlayingText());
                }
                
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                	this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
        			this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying()) {
                	if (this.currentTimeView != null) {
                    	this.currentTimeView.postDelayed(this.progressRunnable, 1000);
                	}
                }
            }
            else {
	            this.setCurrentTimeText("0:00");
            }
    		this.updatePlayPauseButtons(this.audioService.isPlaying());
    	}
	}
}
