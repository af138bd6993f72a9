/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * playlist is either built at once from four resource arrays or, when it can be expanded, loaded
 * or expanded in the background by Radio31889_PlaylistManager; the results come back as local
 * broadcasts. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them, so that state only holds between the two. Context-menu choices carry a
 * playlist position as the item id and an action as the group id: share, track info, cache
 * downloads, and setting a track as a ringtone, notification or alarm sound. Setting a sound goes
 * through the write-settings and storage-permission steps, using pendingRequestType and
 * pendingTrackIndex. Track info uses managed dialog 3 (progress) while a background task fetches
 * data, then dialog 2 (details), both filled from the trackInfo fields.
 */
package com.mivorio.dev130378.app146358;

import android.Manifest;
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

/**
 * Shows a list of items in a playlist and allows for playback of them.
 */
public class Radio31889 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; only isParentReachable reads it, to ask whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();


    /**
     * -1 means not resolved yet; onCreate fills it from AppResources.getThemeId, and the share
     * fallbacks pass it to AppResources.getAppName.
     */
    int themeColor = -1;
    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and then painted as the
     * background of the music_controls layout.
     */
    private int toolbarColor;

    /**
     * The pending sound request: 1 ringtone, 2 notification, 3 alarm, with -1 meaning none.
     * Together with pendingTrackIndex it carries the user's choice across the system
     * write-settings screen and the storage-permission prompt. Every exit path of those flows
     * (grant, denial, cancel, negative button) resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Track whose info is being fetched for the track info dialog.
     */
    AudioItem pendingTrackItem;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;


    /**
     * Created while the activity is being constructed on the main thread, so runnables that
     * background-task callbacks post here run on the UI thread, where dialogs and fields can be
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop. serviceBindRequested stops onStart from issuing a second bindService while a bind is
     * still pending; both are cleared together in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * With these starting values, onCreateItemContextMenu adds neither the ringtone, notification
     * nor alarm entries, and onContextItemSelected ignores groups 1 to 3, because each is guarded
     * by its flag.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The default display's rotation, read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * The blinker's runnable applies this value to the time label and then flips it, so successive
     * ticks alternate the label between visible and invisible.
     */
    private boolean blinkVisible = false;


    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
     * once, by whichever of onServiceConnected or setupPlaylistView first has both a playlist and
     * a service, and is then reset to -1. autoPlayPending, when true, asks for track 0 in the same
     * way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Replaced in every onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Returns analytics event name.
     */
    private static String getAnalyticsEventName() {
        // Lower-casing "Radio" and adding the suffix gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. So each start/stop pair registers it exactly once with
     * the in-process LocalBroadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Connection for the playback service. On connect it stores the service, refreshes the
     * controls, and reconciles which Playlist object both sides share before running any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference resolved; the null checks
            // below allow for that lookup yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service still holding this playlist makes the elapsed-time label blink, as
            // the Paused broadcast would.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that isSamePlaylist reports as
            // this one, the activity adopts the service's object so list highlighting and indices
            // follow what is playing. If the service holds nothing or an empty list, the
            // activity's playlist is handed over. A different non-empty service playlist is left
            // in place.
            if (playlist != null && audioService != null) {
                Playlist svc_playlist = audioService.getPlaylist();
                if (svc_playlist != null && svc_playlist.size() != 0) {
                    if (playlist.isSamePlaylist(svc_playlist)) {
                        playlist = svc_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svc_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play runs here only when a playlist exists; otherwise setupPlaylistView
                // consumes the request once the playlist arrives. Both paths clear the flags so a
                // track is never started twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Null until cacheConnection connects. The context-menu download cases fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents while it is null, and cachedFileExists
     * returns false.
     */
    private AudioCacheService audioCacheService;
    /**
     * On connect, "audio_cache.dat" is selected before "Radio31889_cache.dat" is merged into it,
     * so the merge targets the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio31889_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    private PlaylistLoadTask cacheLoadTask;
    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    /**
     * Blink callback for the paused state; it does nothing until setTimeText has looked up
     * currentTimeView.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has kept the refresh item.
     * startProgressWhenReady records a spinner request made before that, and needRefreshAction
     * decides whether the refresh item stays in the menu; the last two are saved and restored with
     * the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * showingTrackInfo is true while dialog 2 is meant to be visible; its OK button and cancel
     * listener clear it, and it is saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch (stream, asset or remote). It is cancelled by the progress dialog's
     * cancel listener and in onDestroy, and nulled by every completion path.
     */
    TrackInfoTask trackInfoTask;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Texts shown in the track-info dialog; onPrepareDialog(2) reads them, and empty or null
     * values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last stream whose info fetch failed. It is written from a handler runnable after
     * a background callback and read in isNewBadHtml, so a station that failed once shows its
     * dialog straight away without refetching.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll of the info dialog's ScrollView: captured in onSaveInstanceState, reset to 0
     * for each new fetch, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; each use checks for null so layouts
     * without these ids still work.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * currentTimeView and trackTitleView are resolved on first use by setTimeText and
     * setTrackTitle. onStop and playTrack null trackTitleView so that the next updatePlaybackUi
     * rewrites the title from the service.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * The activity's playlist. It is null until it is built in onCreate or delivered by the
     * playlist manager, and may later be replaced by the service's own object in
     * onServiceConnected.
     */
    private Playlist playlist;
    private AudioService audioService;

    /**
     * Set true when a non-configuration instance is being retained and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Set in onCreate and then dereferenced without checks by onServiceConnected, onClick,
     * playTrack and the receivers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built in place; it selects the load, save and expand paths in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * ARGB white with alpha 0xDF; these defaults hold until applyToolbarColor derives colours from
     * the toolbar theme.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;


    /**
     * One Toast is reused by showToast, so quick repeated messages replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Everything the track-info dialogs and refresh spinner need to survive recreation is written
     * here; onCreate reads the same keys back, including the literal "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // A non-null item here means a fetch was in flight; on restore onCreate treats that as
        // needing a fresh playlist load with a maximum age of 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing;
        // otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Recorded so other code can tell a configuration change apart from a real stop; onPause
        // clears it again.
        retainingInstance = true;

        return( super.onRetainCustomNonConfigurationInstance());
    }


    @Override
    protected void setContentView() {
        // Supplies this screen's layout to the base class, which calls this hook during its own
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs the base setup (which inflates audio_main through setContentView()) before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31889_activity_title);

        // The controls area is a ViewStub filled with radio_controls. With NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout instead of being given a
        // replacement.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip re-measuring itself when adapter contents
        // change, since only the rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppResources.getThemeId(this);
        }

        boolean needsExpansion = false;

        // Restores dialog, title and spinner state. needsExpansion becomes true when a track-info
        // fetch was pending, which forces the playlist load below to ignore its cache.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needsExpansion = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded through the manager with a
        // maximum cache age of 1000*60*1440 = 86,400,000 ms (24 hours), or 0 to force a reload
        // when a dialog was open; otherwise the playlist is built right here from the resource
        // arrays.
        if (!Radio31889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31889_track_types, R.array.Radio31889_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs;
                if (showingTrackInfo || needsExpansion) {
                    maxAgeMilliSecs = 0;
                } else {
                    maxAgeMilliSecs = 1000 * 60 * 1440;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Built from the files, titles, descriptions and types arrays at a fixed path. At
                // this point neither playlist nor audioService is set, so getPlaybackOrder yields
                // SEQUENTIAL. The class name serves as the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio31889/radio_playlist_146358_130378_31889";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Radio31889_track_files, R.array.Radio31889_track_titles, R.array.Radio31889_track_descriptions, R.array.Radio31889_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        } else {
            // The manager is busy: the expandable flag is recomputed only on a fresh start, and
            // the spinner is shown while it expands. The result arrives as a broadcast once
            // onStart has registered playlistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio31889_track_types, R.array.Radio31889_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio31889_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take its text colour from the toolbar theme.
        applyToolbarColor(-1);

    }

    /**
     * Resolves textColor and tintColor and tints the play, pause and stop icons and the title and
     * time labels. A colour of -1 means: read the text colour from the toolbar_theme attribute,
     * and if that theme is 0, keep the previous textColor. tintColor starts as textColor and
     * becomes the theme's accent when a toolbar theme exists.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), textColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape but replaces its pixels with textColor.
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same contentAdLayout container that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind and start service if not already started.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3, the same type this class
            // sets on the service everywhere else.
            Intent startIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback events: state, now-playing text, position, track change and error;
            // AudioServiceReceiver filters them by whether the service plays this playlist.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Result actions from SetRingtoneService, which setTrackAsSound starts.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Completion actions from the playlist manager for the LOAD, SAVE and EXPAND requests
            // this class sends.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService may still hold the reference from an earlier connection, because onStop
        // unbinds without clearing it, so the controls are refreshed right away.
        updatePlaybackUi();

    }

    /**
     * Updates controls and status message.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set from the service only when the view has not been looked up yet;
                // onStop and playTrack null trackTitleView to force this refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text;
                // A position of -1 means none is known and shows as "0:00"; otherwise
                // TimeFormatter formats the milliseconds.
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                setTimeText(text);

                // While playing, progressUpdater is scheduled one second out and keeps
                // rescheduling itself as long as playback continues.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {

        super.onResume();

	}

	@Override
	protected void onRestart() {

		super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio31889_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 1000 * 60 * 1440;
                loadPlaylist(maxAgeMilliSecs);
            }
        }

    }

	@Override
	protected void onPause() {

		super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
	}

	@Override
	protected void onStop() {

		super.onStop();

        if (playlistExpandable) {
            if (Radio31889_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner request does not carry over to the next
        // menu creation.
        stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

		super.onDestroy();

	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent is sent, so the
                    // TRACK_INDEX extra refers to that playlist; with no playlist the index sent
                    // is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // isPlaylistPlaying implies audioService is non-null, so the action getters below
                // are reached only with a service.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the effective mode (this playlist's, else the service's, else SEQUENTIAL)
                // and flips between SEQUENTIAL and SHUFFLE; any other mode turns shuffle off.
                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets shuffle mode for both player and for saved preference.
     *
     * @param shuffleMode the shuffle mode to set
     * @param message optional toast message
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svc_playlist = null;
        if (audioService != null) {
            svc_playlist = audioService.getPlaylist();
        }
        if (svc_playlist != null) {
            svc_playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && !message.isEmpty()) {
            showToast(message);
        }
    }

    /**
     * Sets repeat mode for both player and for saved preference.
     *
     * @param mode the repeat mode to set
     * @param message optional toast message
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && !message.isEmpty()) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is active and the
     * service holds this playlist, so playback of another playlist leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause = false;
        if (isPlaying && isPlaylistPlaying()) {
            showingPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the base class's three-argument overload rather than the standard one.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return( super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text wrapped in
                // listening_to (skipped when it equals no_track), plus the URI for a remote item;
                // else a label built from this playlist's current item; else the app name. For
                // example, now-playing "Jazz Hour" on a remote item with URI U gives the formatted
                // listening_to text, a space, then U.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && !title.isEmpty() && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (!text.isEmpty()) {
                            text = text + " ";
                        }
                        text = text + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    text = buildTrackLabel(currentTrack);
                }
                if (text.length() == 0) {
                    // Could not get current track name -- at least show app name.
                    text = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // setupPlaylistView can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return( true);
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends a
     * space and the URI for remote items. For example, title "Song" with artist "A", no album and
     * year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". Without a title
     * the URI alone is used. The label is always passed through the listening_to format, even when
     * it is empty.
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            boolean haveArtist = false;
            boolean haveAlbum = false;
            boolean haveYear = false;
            String title = track.title;
            if (title != null && !title.isEmpty()) {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;
                if (artist != null && !artist.isEmpty()) {
                    haveArtist = true;
                }
                if (album != null && !album.isEmpty()) {
                    haveAlbum = true;
                }
                if (year != null && !year.isEmpty()) {
                    haveYear = true;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (track.isRemote()) {
                    if (!title.isEmpty()) {
                        title += " ";
                    }
                    title += track.uri;
                }
                label = title;
            } else {
                title = track.uri;
                if (title != null && !title.isEmpty()) {
                    label = track.uri;
                }
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                boolean trackEvent = false;
                Intent intent = null;
                switch(groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, id);
                            } else {
                                requestWriteSettingsThenSet(1, id);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, id);
                            } else {
                                requestWriteSettingsThenSet(2, id);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, id);
                            } else {
                                requestWriteSettingsThenSet(3, id);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(id);
                                if (selectedItem != null) {
                                    String text = buildTrackLabel(selectedItem);
                                    // The selected item is wrapped the same way as the
                                    // options-menu share, with the app name as fallback.
                                    if (text.length() == 0) {
                                        // Could not get current track name -- at least show app name.
                                        text = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    case 11: {
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Two request codes are drawn from RequestCodes.next(), one per
                                // PendingIntent, so the play and reload PendingIntents do not
                                // replace each other.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = selectedItem.title;

                                // Once the download finishes, the service receives this play
                                // intent, carrying the track index, player type, playlist id,
                                // manager action prefix and title. It also carries a PendingIntent
                                // to reload "Radio31889_playlist.json" through the manager.
                                Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio31889_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio31889_PlaylistManager.createLoadIntent(this, "Radio31889_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (playPendingIntent != null) {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and
                                    // the same PendingIntent is started instead.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    trackEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12:
                        // The same download without auto-play; live streams and non-downloadable
                        // items are skipped.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; with none, the choice does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(id);
                        trackEvent = true;
                        break;
                    case 16:
                        // Pause and stop (groups 16 and 17) act only when the service holds this
                        // playlist and the chosen position is its current track.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18: {
                        // For the current track the service is reset and its cached progress
                        // zeroed. For any other track only the cached progress is zeroed, which
                        // needs a bound cache service. The list is redrawn only when something
                        // changed.
                        if (audioService != null && playlist != null) {
                            boolean updateUi = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    String url = playlist.getItemUri(id);
                                    audioCacheService.updateProgress(url, 0);
                                }
                                updateUi = true;
                            } else {
                                if (audioCacheService != null) {
                                    String url = playlist.getItemUri(id);
                                    audioCacheService.updateProgress(url, 0);
                                    updateUi = true;
                                }
                            }

                            // Update UI.
                            if (updateUi) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selectedItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return( super.onContextItemSelected(item));
                }

                if (trackEvent) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                // Remembering the item and showing dialog 3 makes onPrepareDialog(3) start the
                // fetch that matches the item's type.
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            // Any id other than -1 counts as handled once its group was processed, including group
            // 6 with no playlist.
            return( true);
        }

        return( super.onContextItemSelected(item));
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preference file name with mode 0 (MODE_PRIVATE); the shuffle and repeat keys
        // live here rather than in this activity's own preferences.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", 0);
        return( prefs);
    }

    /**
     * Determines playback order for new playlists.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (shuffleMode);
    }

    /**
     * Saves first visible item index in list, player state and current track.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Save list scroll position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings check, so the answer is always true
        // there.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return( canWriteSettings);
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is returned; false only when the phone type is
        // PHONE_TYPE_NONE.
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return( hasTelephony);
    }

    private boolean isPlaylistPlaying() {
        // Compares playlists, not playback state: it is true even while the service is paused or
        // stopped, as long as it holds a playlist isSamePlaylist accepts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String path) {
        // Needs a bound cache service and a non-empty path; the path is mapped to a local file
        // through getLocalPath before its existence is checked.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getLocalPath(path)).exists();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsThenSet(int requestType, int selectedIndex) {
        // The choice is stored before the system screen opens, because onActivityResult(50) reads
        // it to finish the request.
        pendingRequestType = requestType;
        pendingTrackIndex = selectedIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Request to grant write settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the system settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the selected track as a sound, asking for storage permission first if needed.
     *
     * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param selectedIndex index of the track in the playlist
     */
    private void setSoundWithPermission(int requestType, int selectedIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = selectedIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request to grant permission.
                                ActivityCompat.requestPermissions(Radio31889.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setTrackAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }


    private void stopRefreshAnimation() {
        // Clears the action view so the refresh icon returns, and drops any deferred spinner
        // request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, so it cannot stay hidden from an odd blink;
        // nothing happens before the label has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Zeroes the seek bar, looking it up first if needed, and shows "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Sets playlist item as ringtone, notification sound or alarm sound.
     *
     * @param ringtoneType one of {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION},
     * {@link RingtoneManager#TYPE_ALARM}
     */
    private void setTrackAsSound(int selectedIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    selectedItem = playlist.getItem(selectedIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony()) {
                            Intent bindIntent = new Intent(this, SetRingtoneService.class);
                            bindIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            bindIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            bindIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(bindIntent);
                        } else if (ringtoneType != RingtoneManager.TYPE_RINGTONE){
                            Intent bindIntent = new Intent(this, SetRingtoneService.class);
                            bindIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            bindIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            bindIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(bindIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int type) {
        // Only the three RingtoneManager types have labels; any other type throws
        // IllegalArgumentException.
        int labelId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return( getString(labelId));
    }


    private void loadPlaylist(long maxAgeMilliSecs) {
        // Request to load the playlist in the playlist manager.
        Intent bindIntent = new Intent("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.action.LOAD", null, this, Radio31889_PlaylistManager.class);
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31889_playlist.json");
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(bindIntent);
    }

    private void savePlaylist() {
        Intent bindIntent = new Intent("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.action.SAVE", null, this, Radio31889_PlaylistManager.class);
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31889_playlist.json");
        // The playlist is published through the manager's static slot before the SAVE request
        // starts, so the service finds it when it handles the action.
        Radio31889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(bindIntent);
    }

    private void expandPlaylist() {
        // Publishes a skeleton playlist with the same path, id and modes as the one onCreate
        // builds, and passes the resource array ids for the manager to fill it in and then save
        // it. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        Intent bindIntent = new Intent("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31889_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio31889/radio_playlist_146358_130378_31889";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio31889_PlaylistManager.setCurrentPlaylist(builder.build());
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31889_track_files);
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31889_track_titles);
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31889_track_descriptions);
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31889_track_types);
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31889_playlist.json");
        bindIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(bindIntent);
        startRefreshAnimation();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track where possible.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against the activity's own playlist field. When the service
                // already holds that object, no index needs carrying.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Get current track from service.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Get matching track from new playlist.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matches = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matches = true;
                }
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio31889_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupPlaylistView();
                    // A freshly loaded playlist is saved again, so the manager's status changes
                    // (onStop checks for SAVED).
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but with no extra save, since expandPlaylist asked the
                // manager to save after expanding.
                boolean matches = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matches = true;
                }
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio31889_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupPlaylistView();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev130378.app146358.Radio31889.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name the enum
                    // lacks. Only ERROR_EXPANDING changes anything here: it stops the spinner.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio31889.this.isPlaylistPlaying()) {
                if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; Enum.valueOf throws on a null or
                    // unknown value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch (state) {
                        // Preparing shows the new title and the pause button and zeroes progress;
                        // Stopped resets progress and blanks a real title; Playing refreshes from
                        // the service; Paused shows play and starts blinking. The list is redrawn
                        // afterwards in every case.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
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
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position is in milliseconds and drives both the seek bar and the
                    // formatted time; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                    }
                    String text = TimeFormatter.format(position);
                    setTimeText(text);

                } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, new text replaces
                    // an existing real title with an empty string instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);

                } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Event Receiver for SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it is still saved and restored
        // with the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows, or updates, toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && !message.isEmpty()) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                View trackInfoView = factory.inflate(layoutId, null);
                this.trackInfoView = trackInfoView;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes dialog 3, so
                // the next showDialog(3) creates and prepares it afresh.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = pdialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return( dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The title falls back to track_has_no_title. The artist, album, year, stream and
            // description sections each show their heading, separator line and text only when the
            // value is non-empty, and are otherwise hidden with GONE.
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                int textId = R.id.title_text;
                TextView textView = (TextView)trackInfoView.findViewById(textId);
                if (textView != null) {
                    if (trackInfoTitle != null && !trackInfoTitle.isEmpty()) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                int headerId = R.id.artist_heading;
                View headerView = trackInfoView.findViewById(headerId);
                int lineId = R.id.artist_line;
                View lineView = trackInfoView.findViewById(lineId);
                textId = R.id.artist_text;
                textView = (TextView)trackInfoView.findViewById(textId);
                if (trackInfoArtist != null && !trackInfoArtist.isEmpty()) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headerId = R.id.album_heading;
                headerView = trackInfoView.findViewById(headerId);
                lineId = R.id.album_line;
                lineView = trackInfoView.findViewById(lineId);
                textId = R.id.album_text;
                textView = (TextView)trackInfoView.findViewById(textId);
                if (trackInfoAlbum != null && !trackInfoAlbum.isEmpty()) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headerId = R.id.year_heading;
                headerView = trackInfoView.findViewById(headerId);
                lineId = R.id.year_line;
                lineView = trackInfoView.findViewById(lineId);
                textId = R.id.year_text;
                textView = (TextView)trackInfoView.findViewById(textId);
                if (trackInfoYear != null && !trackInfoYear.isEmpty()) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata
                headerId = R.id.shoutcast_heading;
                headerView = trackInfoView.findViewById(headerId);
                lineId = R.id.shoutcast_line;
                lineView = trackInfoView.findViewById(lineId);
                textId = R.id.shoutcast_text;
                textView = (TextView)trackInfoView.findViewById(textId);
                if (trackInfoShoutcast != null && !trackInfoShoutcast.isEmpty()) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                headerId = R.id.description_heading;
                headerView = trackInfoView.findViewById(headerId);
                lineId = R.id.description_line;
                lineView = trackInfoView.findViewById(lineId);
                textId = R.id.description_text;
                textView = (TextView)trackInfoView.findViewById(textId);
                if (trackInfoDescription != null && !trackInfoDescription.isEmpty()) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; only
                            // this description branch restores the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch StreamInfo unless their URI matches lastBadHtml, in which case
            // the dialog shows at once with empty info. Other tracks read tags from an asset or a
            // remote URI. With no pending item, the dialog is simply removed.
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.uri)) {
                        final AudioItem _pendingTrackItem = trackItem;
                        pendingTrackItem = trackItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.FetchListener() {
                            // A fetch error is handled like an empty result.
                            public void onError(String url, int code) {
                                onStreamInfo(null);
                            }

                            public void onStreamInfo(StreamInfo info) {
                                if (info != null) {
                                    showTrackInfoDialog(_pendingTrackItem, info);
                                } else {
                                    // After a failure the stream URI is remembered in lastBadHtml,
                                    // so the next request for it skips the network and opens the
                                    // dialog directly.
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                String html = _pendingTrackItem.uri;
                                                if (html != null && !html.isEmpty()) {
                                                    lastBadHtml = html;
                                                }
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfoDialog(trackItem, StreamInfo.empty());
                    }

                } else {
                    pendingTrackItem = trackItem;
                    final AudioItem trackItemFinal = trackItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Results are applied on the UI thread. The title falls back to the
                            // playlist item's title, the description to the item's description and
                            // then to an empty string, and artist, album and year become empty
                            // strings when missing.
                            if (info != null) {
                                final TrackInfo infoFinal = info;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            trackInfoTask = null;
                                            pendingTrackItem = null;
                                            removeDialog(3);
                                            String artist = infoFinal.artist;
                                            if (artist == null) {
                                                artist = "";
                                            }
                                            trackInfoArtist = artist;
                                            String album = infoFinal.album;
                                            if (album == null) {
                                                album = "";
                                            }
                                            trackInfoAlbum = album;
                                            String name = infoFinal.title;
                                            if (name == null || name.isEmpty()) {
                                                name = trackItemFinal.title;
                                            }
                                            trackInfoTitle = name;
                                            String description = infoFinal.description;
                                            if (description == null || description.isEmpty()) {
                                                description = trackItemFinal.description;
                                                if (description == null) {
                                                    description = "";
                                                }
                                            }
                                            trackInfoDescription = description;
                                            String year = infoFinal.year;
                                            if (year == null) {
                                                year = "";
                                            }
                                            trackInfoYear = year;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            } else {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = trackItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // A non-empty playlist folder is joined in front of the asset name;
                            // folder "radio" with "a.mp3" opens "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the progress
                            // dialog removed through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the 'getting info' dialog and shows the track info dialog for a stream, including its stream info if
     * any.
     *
     * @param track to show info about
     * @param streamInfo stream metadata to add to the info
     */
    void showTrackInfoDialog(final AudioItem track, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismiss the getting track info progress dialog.
                    removeDialog(3);

                    String info;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = track.title;
                        if (streamInfo.getSongTitle().length() > 0) {
                            title += newLine + newLine + streamInfo.getSongTitle();
                        }
                        trackInfoTitle = title;

                        info = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        info += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine;
                        info += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine;
                        info += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine;
                        info += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;

                    // Streams have no tag data, so artist, album and year are blanked to hide
                    // their sections, and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    // Used by the track info helpers (Radio31889TrackInfoLoadedListener, Radio31889ShowTrackInfoRunnable).
    void resetTrackInfo() {
        // Clears the same two fields every finished or failed fetch clears.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void refreshTrackInfoLabels() {
        // The labels are filled from the fields by onPrepareDialog(2) when the dialog is shown.
    }

    void prepareTrackInfoDialog() {
        // A new dialog opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    private boolean isNewBadHtml(String html) {
        // False for null; for example, a URI equal to lastBadHtml gives false, so onPrepareDialog
        // skips fetching it.
        return( html != null && !html.equals(lastBadHtml));
    }

    private void setTimeText(String text) {
        // The view is looked up on first use and then reused by later calls and by the blinker.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * This runnable provides progress feedback for current track by updating progress bar and elapsed time label.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                String time = null;
                if (seekBar != null) {
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        time = TimeFormatter.format(millis);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(millis);
                        time = "0:00";
                        setTimeText(time);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        time = TimeFormatter.format(millis);
                    } else {
                        time = "0:00";
                    }
                    setTimeText(time);
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts playback of the specified track.
     *
     * @param index zero-based index of the track, without regard to currently set repeat or shuffle modes
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            // Start or continue playback.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached view makes the next updatePlaybackUi take the title from the
            // service again.
            this.trackTitleView = null;
            if (!serviceBound) {
                // Bind to service.
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void setupPlaylistView() {
        // Creates the adapter once and afterwards only swaps its playlist; then scrolls to the
        // saved listIndex and consumes any auto-play request.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio31889;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist, so an ongoing session on this playlist is never interrupted. Example:
            // autoPlayTrack 2 with the service paused on this playlist plays nothing, but the
            // request is still cleared.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with local files and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Radio31889 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist svc_playlist = activity.playlist;
            boolean needsUiUpdate = false;
            if (svc_playlist != null && activity.audioCacheService != null) {
                boolean isWifi = NetworkState.isWifiConnected();
                boolean isNetworkAvailable = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem svc_currentItem = (matches ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean matchingItem = audioItem.matches(svc_currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag survives only on Wi-Fi with the file present.
                                // An item whose state is DOWNLOADED but whose flag is unset is
                                // promoted under the same condition and otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsUiUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUiUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when a network is available (live
                                // streams and non-downloadable items excepted). An item still
                                // marked PLAYING or STREAMING is marked STOPPED once it is no
                                // longer the service's current track of this playlist.
                                if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    // Start download of queued item.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !matchingItem)) {
                                    // Playlist or track has changed while this item was playing.
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    needsUiUpdate = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (matches && matchingItem) {
                                // Update the state of the current track.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUiUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                    needsUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the download reconciliation runs; continue skips
                    // items whose records are already consistent, so needsUiUpdate is set only
                    // when something changed.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUiUpdate = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(needsUiUpdate);
        }

        @Override
        protected final void onPostExecute(Boolean refreshUi) {
            if (!isCancelled()) {
                if (refreshUi && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
