/*
 * Runs the radio screen. It shows a playlist of stations in a RecyclerView, binds to AudioService
 * from onStart to onStop, and turns button taps, row taps and context-menu choices into service
 * intents or direct service calls. The playlist is either built from resource arrays or loaded,
 * expanded and saved by Radio71079_PlaylistManager. That manager reports back through local
 * broadcasts, and setPlaylistFromService reconciles its results with the service's own playlist.
 * Service broadcasts update the title, the elapsed time, the blinking time display and the
 * play/pause buttons, but only while the service holds this screen's playlist. Track details go
 * from a context-menu choice through a progress dialog and a background lookup into fields that
 * the info dialog reads. Setting a ringtone chains the write-settings screen, the storage
 * permission and SetRingtoneService, and two pending fields carry the request across those
 * callbacks.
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

/**
 * Radio screen: lists the station streams and controls playback through {@link AudioService}.
 */
public class Radio71079 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background colour of the music controls, taken from the first argument of
     * onToolbarSwatchReady when that argument is not -1.
     */
    private int toolbarColor;
    private static boolean initialized = true;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and shown again on
     * recreation. The Stopped and text-changed handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it outlives
     * onStop and a restart can still use the earlier reference before the new binding connects.
     * Most controls do nothing while it is null.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. The cache menu groups call it directly when it is non-null,
     * and otherwise send AudioCacheService an intent with the same URI.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cancelled and dropped in onStop so its background pass stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Layout of the info dialog. onCreateDialog(2) inflates it; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. It stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;

    /**
     * Static helper shared by every instance; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not resolved yet. onCreate fills it from AppResources.getThemeId, and it is passed
     * to AppResources.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Sound type (one of the WRITE_PERMISSION_FOR_* codes) of a ringtone request waiting on a
     * permission step; -1 means none. Every grant, refusal or cancel path resets it together with
     * pendingTrackPosition.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row of the waiting sound request; used by onRequestPermissionsResult and
     * onActivityResult after the permission dialogs return.
     */
    private int pendingTrackPosition = -1;

    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start; -1 means none. Whichever of
     * onServiceConnected or updatePlaylistView first has both a playlist and a service consumes it
     * and resets it to -1, so it is used at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the same two paths start track 0 instead. onCreate sets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Refresh action item while the menu keeps it, null otherwise. The refresh-animation methods
     * swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Colour for the control icons and texts, ARGB white with alpha 0xdf until applyToolbarColor
     * replaces it.
     */
    private int textColor = 0xdfffffff;
    /**
     * Accent derived from the toolbar theme in applyToolbarColor; starts equal to the text colour.
     */
    private int tintColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True only between onServiceConnected and unbind or disconnect. Together with serviceBinding
     * it keeps onStart from binding twice while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These capability flags gate both the context-menu entries and the handling of their groups;
     * while they are false those entries are not added and their selections fall through to return
     * true without action.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Controls the share entry in the row context menu and the MENUGROUP_SHARE_TRACK handling.
     */
    private boolean canShare = true;
    /**
     * When true the options-menu share item is forced into the action bar with an icon; when false
     * it is removed.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the time-display blink; the blinkTimer runnable flips it on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * there and may touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheLoadTask;

    /**
     * Looked up lazily by resetProgress. onStop clears it, and the progress code then updates only
     * the time text until it is found again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cached title view. refreshPlaybackUi rewrites the title only while this is null, so onStop
     * and playTrack clear it to force a fresh title.
     */
    private TextView trackTitleView;

    /**
     * Scroll offset of the info dialog's text, saved while the dialog shows and reapplied in
     * onPrepareDialog; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what onPrepareDialog shows in the info dialog; each is stored in
     * the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be open; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Item whose details are being fetched, non-null from the menu choice until the lookup
     * finishes or its progress dialog is cancelled. It is saved as a Parcelable, and a restored
     * non-null value makes onCreate treat the screen as busy with track info.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Running details lookup; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream URL of the last lookup that ended with error code -3 or -1. isNewFailedUrl checks it,
     * so the same stream then opens the dialog with empty details instead of fetching again. It is
     * saved under "LastBad7Html".
     */
    volatile String lastMailByInfoUrl;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether onStop
     * saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Remembers a refresh-animation request made before the menu existed, so onCreateOptionsMenu
     * can start the animation once the item is there.
     */
    private boolean progressPending;

    /**
     * Asks the shared helper with the key "material" whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio71079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a request is still pending, the flow continues to the storage-permission step; if not,
     * the pending request is dropped. Every request code is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case WRITE_SETTINGS_TO_SET:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1  &&  pendingTrackPosition != -1) {
                        requestSetSound(pendingRingtoneType, pendingTrackPosition);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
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

    /**
     * Saves the list scroll position each time the screen leaves the foreground, so
     * updatePlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        configurationChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents and need a
     * bound service. Previous and next go to the service only while it holds this playlist;
     * otherwise they just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the index sent
                    // next refers to these rows. With no playlist the index falls back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlaylistPlaying implies audioService is non-null, so the dereference below
                // only runs once the service is bound.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL is the advance mode for a user's next tap, as opposed to automatic
                    // advance at the end of a track.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, and the toast tells the user which one is
                // now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or null mode counts as OFF, so the first tap turns on ONE_TRACK.
                switch (playlist != null  &&  playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen and chooses how the playlist arrives. If the manager is idle and a saved
     * playlist can be used, it asks for a load; if not, it builds the list from resource arrays at
     * once. If the manager is already busy, it only restores flags and the spinner. The service is
     * not bound yet here; that happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio71079_activity_title);

        // Swaps the controls stub for the radio_controls layout. With the inflated id set to
        // NO_ID, the inflated root keeps the id from its own layout.
        ViewStub playerViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerViewStub != null) {
            playerViewStub.setLayoutResource(R.layout.radio_controls);
            playerViewStub.setInflatedId(View.NO_ID);
            View inflatedView = playerViewStub.inflate();
            if (inflatedView == null) {
                playerViewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; a missing view is skipped.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved when still at -1, so a value set before onCreate is kept.
        if (accentColor == -1) {
            accentColor = AppResources.getThemeId(this);
        }

        // True when the info dialog was showing, or a lookup was running, before recreation. It
        // makes the load below ask for a maximum age of 0 instead of 86400000 ms, which is 24
        // hours.
        boolean hadTrackInfo;
        // Restore state on configuration change.
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            lastMailByInfoUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                hadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status line is shown straight away rather than waiting for the next
            // service broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            hadTrackInfo = false;
        }

        // Data intents to be handled
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not start the track again.
        if (intent != null  &&  savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        if (!Radio71079_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean fileExists = Playlist.isExpandable(this,
                    R.array.Radio71079_track_types, R.array.Radio71079_track_files);
            playlistExpandable = fileExists;
            if (fileExists) {
                // An expandable list keeps the refresh menu item.
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo  &&  !hadTrackInfo ? 86400000L : 0L);
            }
            else {
                // Playlist built in place from the resource arrays. Here both playlist and
                // audioService are still null, so getShuffleMode yields SEQUENTIAL on a first
                // start.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio71079/radio_playlist_146358_130378_71079";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio71079_track_files,
                        R.array.Radio71079_track_titles,
                        R.array.Radio71079_track_descriptions,
                        R.array.Radio71079_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                updatePlaylistView();
            }
        }
        else {
            // The manager is busy: a fresh start recomputes the flags, while a recreation keeps
            // the restored ones.
            if (savedInstanceState == null) {
                boolean fileExists = Playlist.isExpandable(this,
                    R.array.Radio71079_track_types, R.array.Radio71079_track_files);
                playlistExpandable = fileExists;
                refreshNeeded = fileExists;
            }
            // The menu does not exist yet, so this only sets progressPending, and
            // onCreateOptionsMenu starts the spinner later.
            if (Radio71079_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the info dialog, with a freshly inflated view; OK
     * and cancel both clear showingTrackInfo so it is not reopened after recreation. Id 3 is the
     * indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            // Cancelling the progress dialog stops the lookup and forgets the item. removeDialog
            // drops the cached dialog, so a later showDialog(3) creates a new one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2, copies the trackInfo* fields into the dialog. For id 3, starts the details lookup
     * for gettingTrackInfoItem; this runs on every showDialog(3), which is what launches each
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the artist, album, year, shoutcast and description sections below shows its
            // heading, divider and text only when its string is non-empty. For example, an empty
            // album with year "1999" hides the three album views and shows the year views with
            // "1999".
            if (showingTrackInfo  &&  trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL equals lastMailByInfoUrl is not fetched again; the dialog
                    // opens at once with empty stream details.
                    if (isNewFailedUrl(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask.FetchListener streamInfoListener = new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 record the URL. For example, if a stream
                                // fails with -1, the next details request for that same URL skips
                                // the network; any other code lets the next request try again.
                                if (code == -3 || code == -1) {
                                    lastMailByInfoUrl = url;
                                }
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Tag lookups report through this listener. Its result is posted to the
                // main-thread handler because it closes one dialog, fills the fields and opens
                // another.
                gettingTrackInfoItem = item;
                TrackInfoListener tagInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // The tag title wins when non-empty, otherwise the playlist
                                    // title. A null result leaves artist, album and year empty,
                                    // and the shoutcast section is always blank for tag lookups.
                                    trackInfoTitle = info != null  &&  info.title != null  &&  info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // The asset path is the playlist folder plus "/" plus the item's file name when
                // the folder is set. For example, folder "music" and uri "song.mp3" open
                // "music/song.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTagTask = new AssetInfoTask(tagInfoListener);
                    trackInfoTask = assetTagTask;
                    try {
                        String fileName = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String path = audioFolder != null  &&  !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetTagTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTagTask = new RemoteInfoTask(tagInfoListener);
                trackInfoTask = remoteTagTask;
                remoteTagTask.execute(new String[]{item.uri});
                return;
            }

            // No item to look up, so the progress dialog is closed; the removal is posted so it
            // runs after the current showDialog call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Stores everything needed to rebuild the info dialog and the menu state. The scroll offset is
     * written only while the dialog shows, so otherwise a restore reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastMailByInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo  &&  trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On returning from stopped with an expandable list, ads are reset and the playlist is synced
     * with the manager's status: EXPANDED expands again, SAVED loads with a maximum age of
     * 86400000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio71079_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the service and registers the three local receivers. Each reference is nulled in
     * onStop, so every start/stop pair registers and unregisters exactly once. BIND_AUTO_CREATE
     * creates the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound  &&  !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the first bind completes this returns at once; after a restart it can redraw from
        // the service reference kept from the earlier binding.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds and unregisters. It clears the cached title and seek bar so the next refresh
     * writes them again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio71079_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running lookup so it cannot touch the destroyed screen, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the options menu. The share item is shown in the action bar or removed, according
     * to showShareAction. The refresh item is kept only when refreshNeeded, and its reference is
     * stored so a pending spinner request can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem menuItem;
        if (showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            menuItem = menu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles repeat and shuffle choices, refresh, stop and share. Repeat choices count as handled
     * only when a playlist exists. Shuffle choices apply the mode but leave handled false, so
     * super also sees them.
     */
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list returns to the same rows.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This choice always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, followed by a space and the
                // URI for a remote item. With no current service track it uses the playlist's
                // current item. For example, now-playing "Song X" on a remote item gives
                // listening_to("Song X") then a space and its URI.
                String nowPlayingText = "";
                if (audioService != null  &&  audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null  &&  titleText.length() > 0) {
                        if (!titleText.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, titleText);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null  &&  nowPlayingItem.isRemote()) {
                        String urlText = nowPlayingItem.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += urlText;
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                // Nothing to describe, so the text falls back to listening_to with the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(
                            this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;
            }
            default:
                break;
        }

        if (handled) {
            return true;
        }

        if ( super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    /**
     * The item id carries the playlist row, set in onCreateItemContextMenu; -1 means the item is
     * not one of ours. The group id picks the action. Groups that break out of the switch still
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound actions first need write-settings access. If it is granted, they continue to
            // the storage-permission step; if not, an explanation dialog leads to the settings
            // screen and onActivityResult resumes the request.
            case MENUGROUP_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetSound(WRITE_PERMISSION_FOR_RINGTONE, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_FOR_RINGTONE, position);
                        return true;
                    }
                }
                break;
            case MENUGROUP_SET_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestSetSound(WRITE_PERMISSION_FOR_NOTIFICATION, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_FOR_NOTIFICATION, position);
                        return true;
                    }
                }
                break;
            case MENUGROUP_SET_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestSetSound(WRITE_PERMISSION_FOR_ALARM, position);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_FOR_ALARM, position);
                        return true;
                    }
                }
                break;
            case MENUGROUP_SHARE_TRACK:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackInfo = buildNowPlayingText(audioItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                                        AppResources.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else {
                            Toast.makeText(
                                this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case MENUGROUP_SHOW_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Remembering the item and showing dialog 3 is enough: onPrepareDialog of
                        // that dialog starts the lookup.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the row for caching, then plays it. Live streams and items that are not
            // downloadable are skipped. The play request travels as a PendingIntent handed to the
            // cache service, together with a PendingIntent that reloads the saved playlist file.
            // This group always returns true.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean canCache = true;
                        if (audioItem.type.isLiveStream()) {
                            canCache = false;
                        }
                        else if (!audioItem.isDownloadable()) {
                            canCache = false;
                        }

                        if (canCache) {
                            // PendingIntent matching ignores extras, so a fresh request code keeps
                            // this track's PLAY intent from reusing an earlier one that holds
                            // another TRACK_INDEX.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio71079_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio71079_PlaylistManager.createLoadIntent(this, "Radio71079_playlist.json");
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntentObject =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntentObject != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntentObject);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", autoplayIntentObject);
                                    startService(intent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            // Queues a download of the row without autoplay, through the bound cache service or
            // else a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    boolean canCache = true;
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            canCache = false;
                        }
                        else if (!audioItem.isDownloadable()) {
                            canCache = false;
                        }

                        if (canCache) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the choice falls through.
                if (playlist != null  &&  audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop (17) act only when the service holds this playlist and the row is its
            // current track; otherwise they fall through without action.
            case 16:
                if (audioService != null  &&  playlist != null) {
                    boolean blnEnabled = true;
                    if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                        blnEnabled = false;
                    }
                    else if (!playlist.isCurrentIndex(position)) {
                        blnEnabled = false;
                    }

                    if (blnEnabled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null  &&  playlist != null) {
                    boolean blnEnabled = true;
                    if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                        blnEnabled = false;
                    }
                    else if (!playlist.isCurrentIndex(position)) {
                        blnEnabled = false;
                    }

                    if (blnEnabled) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets the row's saved progress to 0. When the row is the service's current track
            // the service is reset first. The rows are redrawn only if the cache service recorded
            // the change.
            case 18:
                if (audioService != null  &&  playlist != null) {
                    boolean audioCacheUpdated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        audioCacheUpdated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        audioCacheUpdated = true;
                    }

                    if (audioCacheUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                break;
            // Deletes the row's cached file directly through the bound service, or else through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Connects the screen to AudioService. On connect it refreshes the controls and restarts the
     * blink if the service is paused on this playlist. It then reconciles playlists and runs any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder hands over a reference whose get() may yield null, so later uses check
            // audioService.
            audioService = (AudioService)((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                // we were playing, but now it's paused
                if (isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service gets this playlist if it has none or an empty one. If it already
                // holds the same playlist, the screen adopts the service's instance so both share
                // one current index. A different playlist in the service is left playing.
                if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs here when the service connects after the playlist is ready;
                // updatePlaylistView covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Reacts to AudioService broadcasts, but returns early unless the service holds this screen's
     * playlist, so playback from another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title on stop unless it already shows the no_track text.
                        if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // While the next track prepares, the title shows the service text, the pause
                    // button is shown and progress restarts at 0:00.
                    case Preparing: {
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
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the highlight of the playing row
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked unless the title currently shows no_track; for example, after a stop
                // that set the title to "", new text arrives and is shown as "" again.
                if (titleText == null  ||  titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }

                setTrackTitle(titleText);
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

    /**
     * Receives the manager's results. A load or expansion replaces the local playlist while
     * keeping the screen's repeat and shuffle modes. The service is switched to the new list only
     * if it held no playlist or the old one. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is tested against the old local playlist, before it is replaced below.
                boolean servicePlaylistMatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null  ||  servicePlaylist.isSamePlaylist(playlist)) {
                        servicePlaylistMatch = true;
                    }
                }

                // A loaded playlist takes the screen's current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio71079_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);

                    updatePlaylistView();
                    // A freshly loaded list is written back at once through the manager.
                    savePlaylist();

                    if (servicePlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        // we were playing, but now it's paused
                        if (isPlaylistPlaying() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistMatch = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null  ||  servicePlaylist.isSamePlaylist(playlist)) {
                        servicePlaylistMatch = true;
                    }
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio71079_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);

                    updatePlaylistView();

                    if (servicePlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, the cache service selects the shared cache file and merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio71079_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Builds a row's context menu. The row index becomes each entry's item id, which
     * onContextItemSelected reads back as the position. An invalid index or a missing playlist
     * adds nothing. Every entry uses order 0, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuInfo) {
        Playlist playlist = this.playlist;
        if (playlist == null) {
            return;
        }
        AudioItem audioItem = null;
        if (!playlist.isValidIndex(menuInfo)) {
            return;
        }

        audioItem = playlist.getItem(menuInfo);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENUGROUP_SHOW_INFO, menuInfo, MENUORDER_SHOW_INFO, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone  &&  hasTelephony()) {
            menu.add(MENUGROUP_SET_RINGTONE, menuInfo, MENUORDER_SET_RINGTONE, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(MENUGROUP_SET_NOTIFICATION_SOUND, menuInfo, MENUORDER_SET_NOTIFICATION_SOUND, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(MENUGROUP_SET_ALARM_SOUND, menuInfo, MENUORDER_SET_ALARM_SOUND, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(MENUGROUP_SHARE_TRACK, menuInfo, MENUORDER_SHARE_TRACK, R.string.audio_context_menu_share);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    // Brings the cache flags of the playlist items in line with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Radio71079 activity;

        /**
         * Walks every row off the main thread and brings the cache service's records in line with
         * the files and the playback state, stopping early when cancelled. The returned Boolean
         * says whether any record changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changedCache = false;

            if (playlist != null  &&  activity.audioCacheService != null) {
                // Downloaded flags survive only when NetworkState.isAvailable() is true and the
                // file exists; queued downloads start only when NetworkState.isWifiConnected() is
                // true.
                boolean bWifiConnected = NetworkState.isAvailable();
                boolean bQueueEnabled = NetworkState.isWifiConnected();

                if (activity.audioService != null) {
                    boolean synched = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track so no row matches it.
                    AudioItem audioItem = synched ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count  &&  !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isTrackCurrent = item.matches(audioItem);

                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            // A downloaded record whose file is gone, or checked while
                            // isAvailable() is false, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                if (!(bWifiConnected  &&  activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    changedCache = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (bWifiConnected  &&  activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changedCache = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (bQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()  &&  !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    &&
                                    (!synched || !isTrackCurrent)) {
                                activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changedCache = true;
                            }
                        }

                        // The current row's state is then overwritten with STREAMING, PLAYING or
                        // PAUSED from the service, even if the block above just changed it.
                        if (synched && isTrackCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changedCache = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changedCache = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count  &&  !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (activity.audioCacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.downloaded) {
                                if (bWifiConnected  &&  activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(fromUri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (bWifiConnected  &&  activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                }
                                else {
                                    activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }

                            changedCache = true;
                        }
                    }
                }
            }

            return new Boolean(changedCache);
        }

        /**
         * Rows are redrawn only when the pass was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changedCache = (Boolean)result;

            if (!isCancelled()  &&  changedCache  &&  activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Negative indices, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Shuffle mode comes from the local playlist first, then from the service, then defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and persists it as "PLAYLIST_MODE" with a synchronous commit. A null or empty
     * message, as the menu paths pass, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, and persists it as
     * "REPEAT_MODE". A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shared preferences file that holds the persisted shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
        if (message != null  &&  message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Attaches the playlist to the list. The adapter is created once and later only receives the
     * new playlist. The list then scrolls to the saved "listIndex", and a pending autoplay runs
     * when both playlist and service exist.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio71079));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null  ||  audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean synched = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||: autoplay runs when the service is stopped, or is paused on
            // a different playlist. For example, a service paused on this same playlist is left
            // alone.
            if (audioService.isStopped()  ||  audioService.isPaused()  &&  !synched) {
                playTrack(autoPlayTrack);
            }

            // The index is dropped even when playback did not start, so it never fires twice.
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean synched = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()  ||  audioService.isPaused()  &&  !synched) {
                playTrack(0);
            }
        }
        else {
            // With nothing pending, autoPlayPending keeps its value.
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Colours the control icons and texts. -1 takes the text colour from the toolbar theme; if
     * that attribute is missing, the previous text colour stays. The tint becomes the theme's
     * accent colour for the text colour, or the text colour itself.
     */
    private void applyToolbarColor(int color) {
        int textColor = color;

        if (textColor == -1) {
            int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        this.tintColor = this.textColor;

        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), this.textColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The first argument becomes the controls' background when it is not -1. The second goes to
     * applyToolbarColor as the foreground colour, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int windowColor) {
        if (textColor != -1) {
            toolbarColor = textColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(windowColor);
    }

    /**
     * Updates the seek bar and time once, and posts itself again after 1000 ms only while the
     * service is playing, so the loop ends on pause or stop. A position of -1 shows 0:00, and the
     * seek bar clamps -1 to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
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
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // This branch relies on setCurrentTimeText having found timeCurrentView
                        // just before.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time view is looked up on first use and kept; a missing view is skipped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar, found lazily, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Starts playback of the given track in the audio service
    private void playTrack(int index) {
        // The local cursor moves first, so the highlight follows even when the item or the service
        // is missing. The service receives the playlist before the play intent, so TRACK_INDEX
        // refers to these rows.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem == null  ||  audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so refreshPlaybackUi writes the new track's title. If no binding exists, the
        // play intent is reused to bind, and the connection callback refreshes instead.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        refreshPlaybackUi();
    }

    /**
     * Stores the text for the instance state and shows it when the title view can be found.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Builds share text for one item. For example, title "T" with artist "A" and year "Y" but no
     * album gives "T (A, Y)"; a remote item adds a space and its URI. With no title only the URI
     * is used. The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null  &&  title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null  &&  artist.length() > 0;
                boolean hasAlbum = album != null  &&  album.length() > 0;
                boolean hasYear = year != null  &&  year.length() > 0;

                if (hasArtist  ||  hasAlbum  ||  hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null  &&  uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Only acts while the service holds this playlist. It writes the title only when the cached
     * title view is null, sets the time, starts the progress loop while playing, and matches the
     * play/pause buttons to the service.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isPlaylistPlaying()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()  && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static setter, which must be set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.action.SAVE", null, this, Radio71079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio71079_playlist.json");

        Radio71079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age; the result
     * comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long ageMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.action.LOAD", null, this, Radio71079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio71079_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty template playlist carrying the path, id and modes, and sends
     * the resource array ids so it can fill the list in the background. It asks the manager to
     * save afterwards and starts the spinner until EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio71079.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio71079_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio71079/radio_playlist_146358_130378_71079";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio71079_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio71079_track_files);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio71079_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio71079_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio71079_track_types);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio71079_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending= false;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible, or an empty list) becoming
     * 0. With a playlist it also stores the player state name and the current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Used by the track info helpers: drops the finished lookup, as showTrackInfo does. */
    void dismissLoadingDialog() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** Used by the track info helpers: a new info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Used by the track info helpers; onPrepareDialog fills the dialog from the fields when it is shown. */
    void refreshTrackInfoView() {
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the main thread. Dialog 3 is
     * removed before dialog 2 is shown, so the progress dialog never stays behind the details.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * With real stream details, the title gets a blank line and the current song, and the
     * shoutcast block lists five lines. Status reads online for any non-zero status. For
     * StreamInfo.empty(), compared by reference, only the playlist title is kept. Tag fields are
     * cleared for streams.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null  &&  info != StreamInfo.empty()) {
            final String NEWLINE = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + NEWLINE + NEWLINE + info.getSongTitle()) : item.title;
            int statusStringId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(statusStringId) + NEWLINE
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEWLINE
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null URL different from lastMailByInfoUrl. For example, with "a"
     * recorded, "b" gives true while "a" or null gives false.
     */
    private boolean isNewFailedUrl(String url) {
        if (url != null) {
            if (!url.equals(this.lastMailByInfoUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts a file as present only with a bound cache service and a non-empty path that exists on
     * disk.
     */
    private boolean cachedFileExists(String localFile) {
        return audioCacheService != null  &&  localFile != null  &&  localFile.length() > 0
                &&  new File(localFile).exists();
    }

    // Hands the newly loaded playlist to the service, carrying over the service's current track.
    void setPlaylistFromService(Playlist newPlaylist) {
        // Moves the service's current track into the new playlist. If the service's list does not
        // match the screen's list, it continues only when that list is the same playlist as the
        // new one. The index is found again from the service's current item, by item and then by
        // URI. The new list then takes the service's player state and replaces the service's
        // playlist; the early return leaves the service untouched.
        if (audioService != null  &&  newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // A stale index, or one pointing at a different item than the service plays,
                    // is recomputed; for example, a current item moved from row 2 to row 5 in the
                    // new list gives index 5.
                    if (index == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null  ||  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The three WRITE_PERMISSION_FOR_* codes are both pendingRingtoneType values and
     * runtime-permission request codes, so onRequestPermissionsResult maps a grant back to the
     * sound type.
     */
    private static final int WRITE_PERMISSION_FOR_RINGTONE = 1;
    private static final int WRITE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_FOR_ALARM = 3;
    /**
     * Activity request code of the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_TO_SET = 50;
    /**
     * Context-menu group ids; onContextItemSelected switches on them, while the numbered groups 11
     * to 19 are handled there directly.
     */
    private static final int MENUGROUP_SET_RINGTONE = 1;
    private static final int MENUGROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENUGROUP_SET_ALARM_SOUND = 3;
    private static final int MENUGROUP_SHARE_TRACK = 4;
    private static final int MENUGROUP_SHOW_INFO = 6;
    /**
     * All entries share order 0, so they appear in the order they are added.
     */
    private static final int MENUORDER_SET_RINGTONE = 0;
    private static final int MENUORDER_SET_NOTIFICATION_SOUND = 0;
    private static final int MENUORDER_SET_ALARM_SOUND = 0;
    private static final int MENUORDER_SHARE_TRACK = 0;
    private static final int MENUORDER_SHOW_INFO = 0;

    /**
     * Hands a row to SetRingtoneService as a ringtone, notification or alarm sound. It needs
     * mounted external storage, a valid row, a track that is not a live stream, and telephony when
     * the type is a ringtone; each failure shows its own toast. The result comes back through the
     * actions SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromTrack(final int index, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony()  &&  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioItem);

                        String audioFolder = playlist.folder;
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", audioFolder);

                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Write-settings access is a runtime check from API 23 on; earlier versions grant it by
     * default.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound. If storage permission is missing, it either explains first
     * or requests it directly, using the sound type as the request code. If the permission is
     * already held, it dispatches at once and clears the pending request.
     */
    private void requestSetSound(final int type, final int i) {
        this.pendingRingtoneType = type;
        this.pendingTrackPosition = i;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int resId) {
                        switch (resId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so the grant is routed
                                // back to the same sound type.
                                ActivityCompat.requestPermissions(Radio71079.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            case WRITE_PERMISSION_FOR_RINGTONE:
                setRingtoneFromTrack(i, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_PERMISSION_FOR_NOTIFICATION:
                setRingtoneFromTrack(i, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_PERMISSION_FOR_ALARM:
                setRingtoneFromTrack(i, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Records the request and offers to open the system write-settings page for this package;
     * onActivityResult continues once the user returns.
     */
    private void requestWriteSettingsPermission(int ringtonePickerType, int rowIndex) {
        this.pendingRingtoneType = ringtonePickerType;
        this.pendingTrackPosition = rowIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int resId) {
                        switch (resId) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(intent, WRITE_SETTINGS_TO_SET);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Only the first grant result is checked. The pending request is cleared on every path,
     * including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing  &&  isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as the screen, whatever its playback
     * state; false when either side is missing.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null  &&  playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The time view is made visible again so a blink does not leave it hidden; nothing happens
     * before the view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null  &&  timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time view between visible and invisible to mark paused playback.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
}
