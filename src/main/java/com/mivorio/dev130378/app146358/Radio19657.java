/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService. onCreate either builds the list straight from resource
 * arrays or asks Radio19657_PlaylistManager to load or expand it. The manager answers through
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist field, a sync with the
 * service and a call to setupList. onStart binds the service and registers the three receivers,
 * and onStop undoes both and saves an expandable list, so the receivers only see broadcasts
 * between those two calls. The per-track context menu leads to the track info dialogs, ringtone
 * setting through a permission chain that keeps its request in pendingRequestCode and
 * pendingRequestArg, sharing, and cache actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * row context menus, so setupList passes this three times to PlaylistAdapter, and the callbacks
 * land in onClick, onItemClick and onCreateItemContextMenu.
 */
public class Radio19657 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Playlist file name handed to the playlist manager for load, save and expand.
     */
    private static final String savePlaylistFile = "Radio19657_playlist.json";

    /**
     * SharedPreferences file for the shuffle and repeat modes, read through getPrefs().
     */
    private static final String savePrefFile =
        "com.mivorio.dev130378.app146358.AudioActivity";

    /**
     * Keys in this activity's getPreferences file, written by savePosition.
     */
    private static final String saveListIndex = "listIndex";

    /**
     * Stores playlist.playerState as its enum name, so reading it back needs valueOf with the same
     * constant names.
     */
    private static final String savePlaybackStateName = "playerState";

    /**
     * Stores playlist.getCurrentIndex() as an int next to the list position, in the same commit.
     */
    private static final String saveCurrentTrack = "currentTrack";

    /**
     * Key given to every playlist built here, both the resource list and the expanded one.
     */
    private static final String savePlaylistKey = "Radio19657/radio_playlist_146358_130378_19657";

    /**
     * Each RC_ value has three roles at once: context menu group id, runtime permission request
     * code, and the value kept in pendingRequestCode. Changing one of them changes all three, and
     * they must stay distinct from the other group ids 4, 6 and 11 to 19 used in
     * onContextItemSelected.
     */
    private static final int RC_RINGTONE = 1;
    private static final int RC_NOTIFICATION = 2;
    private static final int RC_ALARM = 3;

    /**
     * Activity request code for the write-settings screen. onActivityResult checks for this value
     * alone.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog. They are kept apart from the permission and activity request codes, so
     * sharing the numbers 2 and 3 with RC_NOTIFICATION and RC_ALARM causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog for this id is removed with removeDialog whenever a lookup ends, so the
     * next showDialog builds a fresh one and onPrepareDialog starts a new lookup.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Null until onCreate builds it or a manager broadcast delivers one, so every user checks it.
     * onServiceConnected may replace it with the service's own object, and PlaylistManagerReceiver
     * replaces it with the manager's result.
     */
    Playlist playlist;

    /**
     * -1 marks the accent color as not yet read; onCreate fetches it once.
     */
    int accentColor = -1;
    /**
     * Holds the last swatch background given to onToolbarSwatchReady; it stays 0 until a value
     * other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Together with pendingRequestArg this carries one ringtone request, an RC_ code and a
     * playlist position, across the permission dialog and the write-settings screen. -1 in either
     * means nothing is pending, and every path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy. It keeps its
     * value after onStop unbinds, so code that runs after a restart may see the previous service
     * before the new connection arrives.
     */
    private AudioService audioService;
    /**
     * Null while the cache service is not connected. Most cache actions in onContextItemSelected
     * then fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Vertical scroll of the info dialog's scroll view. It is reset to 0 for each new result, read
     * back in onSaveInstanceState, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Created on first use by showToast and then reused with setText.
     */
    private Toast toast = null;
    private boolean cacheBound;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean isRetained;

    // colors
    private int textColor = -536870913;
    /**
     * Set by applyTheme to the toolbar theme's accent color, with textColor as the fallback when
     * the theme yields none.
     */
    private int themeTint = -536870913;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or onStop.
     * serviceBinding is set before each bindService call and is reset only by onStop together with
     * serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a selected entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * Non-null only while the menu keeps the refresh item. showRefreshAction and hideRefreshAction
     * swap its action view between the refresh_progress layout and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * later; saved with the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask statusLoader;

    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A non-null receiver field means that receiver is registered with broadcastManager; onStop
     * unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * A LocalBroadcastManager, so only broadcasts sent inside this app's process reach the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The visibility the next blink tick gives the time view, flipped after every tick.
     */
    private boolean blinkState = false;
    /**
     * A Handler built with no Looper argument binds to the thread that creates the activity, which
     * is the main thread, so everything posted to it may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * These view references are looked up lazily with findViewById. A null value only means "look
     * it up again", which onStop forces for the title and the seek bar.
     */
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;

    /**
     * Cached by onCreate and updateControls, each looked up only while still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The display rotation read in onCreate, -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 when none. onServiceConnected
     * or setupList plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service is connected; onCreate always resets it to
     * false.
     */
    private boolean autoPlayPending;

    /**
     * True while the info dialog is meant to be up. OK and cancel clear it, and it is saved so a
     * recreated activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Inflated anew in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The dialog's field values, written by setTrackInfo and by the lookup listener, and saved and
     * restored with the instance state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is kept across recreation so the lookup starts
     * again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, or null. It is cancelled by onDestroy and by cancelling the
     * progress dialog, and cleared whenever a result or an error arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URL equal to this is not queried again; it is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors the last text given to setTitleText, so the title survives recreation and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handling can compare against it.
     */
    private String statusText;

    /**
     * Whether the resource arrays describe an expandable list. It chooses between the manager path
     * and the direct build in onCreate, and whether onStop and onRestart involve the manager at
     * all.
     */
    private boolean playlistExpandable;

    /**
     * Found and configured in onCreate; setupList attaches the adapter later, once a playlist
     * exists.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Looks at the playlist's shuffle mode first, then at the service's, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Reads only the playlist's field; with no playlist the result is OFF, and the service's
     * repeat setting is not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and this playlist, and stores it under REPEAT_MODE in
     * getPrefs(); commit() writes before returning. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The mode is stored by its enum name, so reading it back needs RepeatMode.valueOf with
        // unchanged constant names.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is taken from the service only
     * when the title view reference has been dropped, as playTrack and onStop do.
     */
    private void refreshPlayback() {
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            if (titleText == null) {
                setTitleText(audioService.getNowPlayingText());
            }

            // A position of -1 is shown as "0:00" instead of being formatted.
            int newTime = audioService.getPosition();
            setTimeText((newTime != -1) ? TimeFormatter.format(newTime) : "0:00");

            // The progress loop is started only while playing; progressRunnable keeps it going
            // after that.
            if (audioService.isPlaying() && timeText != null) {
                timeText.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setTimeText("0:00");
        }

        // toggle play/pause button pairs
        updateControls(audioService.isPlaying());
    }

    /**
     * Builds the share text: the title followed by the non-empty album, artist and year in
     * brackets. Title "Song", album "Live" and year "1999" give "Song (Live, 1999)". A remote item
     * gets its URL appended after a space. Without a title the URL alone is used; with neither, an
     * empty title still goes into listening_to.
     */
    private String buildTrackLabel(AudioItem item) {

        // listening to {title} (album, artist, year)

        String title = "";
        // The branch is chosen by the title: a non-empty title builds the full label, otherwise
        // only the URL is used. With artist "Band" and year "1999" but no album, "Song" becomes
        // "Song (Band, 1999)".
        if (item != null
                && item.title != null && item.title.length() > 0) {

            String album = item.album, artist = item.artist, year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                String metadata = " (";
                if (hasAlbum) {
                    metadata += album;
                    if (hasArtist) {
                        metadata += ", " + artist;
                    }
                    if (hasYear) {
                        metadata += ", " + year;
                    }
                } else if (hasArtist) {
                    metadata += artist;
                    if (hasYear) {
                        metadata += ", " + year;
                    }
                } else if (hasYear) {
                    metadata += year;
                }
                metadata += ")";
                title = item.title + metadata;
            } else {
                title = item.title;
            }

            // A remote item named "Song" with uri U gives "Song U"; a local item never gets its
            // URL appended.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null
                && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks for storage permission when it is missing; if already granted, the sound is set and the
     * request cleared. The rationale dialog appears only when the system says to show one.
     * Otherwise the system request goes out directly, keyed by reqCode.
     */
    private void requestRingtoneSave(final int reqCode, final int fromPosition) {

        // Stored first, because onRequestPermissionsResult receives only the request code and
        // takes the track position from pendingRequestArg.
        pendingRequestCode = reqCode;
        pendingRequestArg = fromPosition;

        // Shared by the rationale dialog, so dismissing it without a button also clears the
        // pending request.
        final DialogInterface.OnCancelListener onCancel =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            };

        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingRequestCode still holds reqCode at this point, set at
                                    // the top of the method, so onRequestPermissionsResult gets
                                    // the same RC_ value that chose the ringtone type.
                                    ActivityCompat.requestPermissions(Radio19657.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }
                            }
                        }
                    }, onCancel);

            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        } else {
            // With the permission already granted, the RC_ code maps straight to a RingtoneManager
            // type. Any other code sets nothing, but the pending request is still cleared below.
            switch (reqCode) {
                case RC_RINGTONE: {
                    setAsRingtone(fromPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RC_NOTIFICATION: {
                    setAsRingtone(fromPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RC_ALARM: {
                    setAsRingtone(fromPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to read savePlaylistFile. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The explicit component targets the manager service, and the action string selects its
        // load operation. onCreate passes 24 hours as the maximum age, or 0 while track info is
        // being shown or restored.
        Intent msg = new Intent("com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.action.LOAD",
            null, this, Radio19657_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", savePlaylistFile);
        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msg);
    }

    /**
     * Any non-null URL other than the last failed one counts as new, so with lastBadHtml U only U
     * itself is skipped. A null URL is never new, so it is never queried.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Each call asks for the same MODE_PRIVATE file by name; setRepeatMode and setPlaylistMode
     * both write to it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(savePrefFile, MODE_PRIVATE);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules out
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * WRITE_SETTINGS became a runtime grant in API 23. Earlier versions grant it at install, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same listener is passed for both buttons, so callers tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Returns false while the cache service is unbound or the name is empty, so such entries count
     * as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
            && fileName != null && fileName.length() > 0
            && new File(fileName).exists();
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main to the superclass. onCreate calls setHasFixedSize on R.id.recycler
        // without a null check, so this layout must contain that view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById lookups below need the content view to be in place once super.onCreate
        // returns.
        super.onCreate(savedInstanceState);
        // Assigned here, before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio19657_activity_title);

        // The stub is replaced by radio_controls, which provides the play, pause and stop buttons
        // looked up next. If the stub is missing, those lookups simply return null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls instead of taking the
            // stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not yet cached, and each one found gets this activity
        // as its click listener; onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from AppResources.getThemeId and later passed to AppResources.getAppName for
        // the share fallback text.
        if (accentColor == -1) {
            accentColor = AppResources.getThemeId(this);
        }

        // Becomes true when the info dialog was showing or a lookup was in progress, which changes
        // the load age below.
        boolean restoringTrackInfo;
        // These keys must match the ones written in onSaveInstanceState, including the literal
        // "LastBad7Html".
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pendingItem that comes back means a lookup was cut off by recreation;
            // onPrepareDialog for DIALOG_GET_TRACK_INFO starts it again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before the service reconnects and refreshes it.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Extras are read only on a fresh start. On recreation autoPlayTrack stays -1, so rotating
        // the screen does not start the track a second time.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is busy, no new request is sent; its broadcast delivers the
        // list. Here only the refresh spinner is restored.
        if (!Radio19657_PlaylistManager.isLoading(this)) {
            // Checked against the track type and file arrays; the result picks between the manager
            // path and the direct build below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19657_track_types,
                R.array.Radio19657_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to 86,400,000 ms (24 hours) old. 0 is passed while
                // the track info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built right away from the resource arrays
                // and shown without going through the manager.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = savePlaylistKey;
                Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Radio19657_track_files,
                    R.array.Radio19657_track_titles,
                    R.array.Radio19657_track_descriptions,
                    R.array.Radio19657_track_types);
                // Both this build and expandPlaylist use savePlaylistKey as path and the class
                // name as id, so lists built either way carry the same identity fields.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // audioService is still null on a fresh start, because binding happens in onStart.
                // setupList therefore skips auto-play, and onServiceConnected handles it instead.
                setupList();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                // A single chained assignment, so both flags take the same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio19657_track_types, R.array.Radio19657_track_files);
            }
            // An expansion already under way shows the spinner, or arms it through
            // startProgressWhenReady if the menu is not built yet.
            if (Radio19657_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyTheme(-1);
    }

    /**
     * The request codes are the RC_ values passed to requestPermissions, so each maps to one
     * ringtone type. The position is not part of the result and is read from pendingRequestArg. An
     * empty grantResults does nothing, and the pending request is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case RC_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RC_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the system write-settings screen with the grant, the stored request is
        // replayed from the start, so it may still ask for storage permission. Both stored values
        // must be set, so a request that was already cleared is not replayed.
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtoneSave(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        // Every request code reaches the superclass, including RC_WRITE_SETTINGS after it was
        // handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then sends the user to the system write-settings screen for this
     * package. The answer arrives in onActivityResult under RC_WRITE_SETTINGS, and any answer but
     * OK clears the request.
     */
    private void requestWriteSettings(final int reqCode, final int position) {

        // Stored before the dialog appears, because the answer comes back only through
        // onActivityResult, which has no position argument.
        pendingRequestCode = reqCode;
        pendingRequestArg = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the
                            // write-settings page for this app only.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                            // onActivityResult does not look at the result code; it asks
                            // canWriteSettings again instead.
                            startActivityForResult(intent, RC_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                }
            },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        );
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows a toast and sends nothing.
     * SetRingtoneService receives the item and the playlist folder.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                // An invalid position leaves selectedItem null, which leads to the
                // could-not-get-item toast below.
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The telephony check applies to the ringtone type only; notification and
                    // alarm sounds are set on devices without a phone.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item travels as an extra, together with the playlist folder and the
                    // RingtoneManager type. The activity learns of the result only through the
                    // RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        // Used only to fill the failure messages in setAsRingtone, so it is called only with the
        // three types that method receives.
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Play and pause are never visible together. Pause shows only when playing and the service
     * holds this playlist; otherwise play shows.
     */
    private void updateControls(boolean playingThis) {

        // Example: playingThis true while the service holds another playlist gives hidePlay false,
        // so play stays visible.
        boolean hidePlay;
        if (playingThis && isPlayingThisPlaylist()) {
            hidePlay = true;
        } else {
            hidePlay = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the time between visible and invisible; it runs while paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                int visibility = (blinkState ? View.VISIBLE : View.INVISIBLE);
                timeText.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates seek bar and time once, then reposts itself every 1000 ms while the service is
     * playing. It reposts on the seek bar if present, else on the time view. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    // A position of -1 goes to setProgress as it is, and ProgressBar clamps it to
                    // 0.
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // stops the paused-state blinking and leaves the time visible
    private void stopBlinking() {
        // Both the blinker and the time view must exist; the view is made visible again because a
        // tick may have left it invisible.
        if (progressBlinker != null && timeText != null) {
            progressBlinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then sets both the seek bar and the time
     * text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * statusText is kept even when the view is missing, so it is saved and restored in onCreate.
     */
    private void setTitleText(String newTitle) {
        statusText = newTitle;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(newTitle);
        }
    }

    /**
     * Looks the view up only when the reference is null, so a view dropped after onStop is found
     * again on the next update.
     */
    private void setTimeText(String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
        }
    }

    /**
     * Sets the current index before asking the service to play, so the service receives the
     * playlist already pointing at the track. Nothing is sent when the adapter has no item at
     * index or the service is not connected.
     */
    private void playTrack(int index) {

        // The index is moved even if no item is found below, so a failed play still changes the
        // playlist's current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist, so an index the adapter cannot
        // serve stops the request.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The same value 3 is written to playerType and sent as the PLAYER_TYPE extra
            // everywhere in this activity.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            // The service reads the track to play from TRACK_INDEX, while the playlist set above
            // already points at the same index.
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
            startService(intent);
            titleText = null; // will force UI refresh
            // When unbound, the service is bound with the play intent, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * ServiceBinder hands over the service through serviceReference.get(). If that yields null,
     * refreshPlayback and the checks below do nothing, although serviceBound is still set.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioService =
                (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist exchange below, so it checks against the activity's current
            // list.
            refreshPlayback();

            // Reattaching while this playlist is paused resumes the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The service's playlist wins when it matches ours, so activity and service share one
            // object with its index and state. A service with no tracks gets ours. A non-matching
            // service playlist is left as it is.
            if (playlist != null && audioService != null) {
                // A service playlist with no tracks is treated like no playlist and simply takes
                // ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play waits for the service connection. A track index from the intent takes
                // precedence over autoPlayPending. Both are cleared so a later rebind does not
                // start playback again.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The cache service's binder is unwrapped the same way as the audio service's.
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's cache file is merged into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio19657_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // statusLoader is dropped together with the connection.
            cacheBound = false;
            statusLoader = null;
        }
    };

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) return;
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored. All other views are told apart by their id.
        if (v == null) return;
        int viewId = v.getId();
        if (viewId == R.id.play) {

            // The current index goes with the play request, 0 when there is no playlist.
            if (audioService != null) {
                // Unlike playTrack, this neither checks the adapter nor binds; without a connected
                // service the press does nothing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                // This path also sends PLAYER_TYPE as an extra, in addition to setting the field
                // on the service.
                intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {

            if (audioService != null) {
                // Pause and stop go through startService with the service's own action strings, so
                // they need only a service reference, not a matching playlist.
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {

            // While the service holds this playlist, the step goes to the service. Otherwise only
            // the selection moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without a service on this list, previous only moves the playlist's selection,
                // and notifyDataSetChanged redraws every row to show it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The MANUAL mode is passed so the playlist can treat a user step differently from
                // advancing at the end of a track.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {

                // Toggles between the two shuffle modes, starting from the mode getPlaylistMode
                // reports; any mode other than SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

        } else if (viewId == R.id.indicator_repeat) {

                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                // playlist the cycle starts from OFF, and setRepeatMode then updates only the
                // service and the preference.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
        }
    }

    /**
     * Invalid positions get no menu items. Track info appears only for a non-null item, and the
     * ringtone entry only where the device has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int contextPosition) {

        if (playlist == null) return;
        if (!playlist.isValidIndex(contextPosition)) return;

        AudioItem audioItem = playlist.getItem(contextPosition);
        final ContextMenu contextMenu = menu;
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Group 6 is the track info action handled in onContextItemSelected. The item id is
            // the playlist position, so that method knows which track was pressed.
            contextMenu.add(6, contextPosition, 0,
                R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The RC_ request codes double as menu group ids. onContextItemSelected can then pass the
        // group straight on as the permission request code.
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(RC_RINGTONE, contextPosition, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(RC_NOTIFICATION, contextPosition, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(RC_ALARM, contextPosition, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            // Group 4 is the share action, handled by case 4 in onContextItemSelected.
            contextMenu.add(4, contextPosition, 0,
                R.string.audio_context_menu_share);
        }

    }

    /**
     * Changes the mode on this playlist and on the service's own playlist, which may be a
     * different object, then stores it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by its enum name under PLAYLIST_MODE, next to REPEAT_MODE in the same
                // preference file.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Items added in onCreateTrackContextMenu use the playlist position as item id and the
        // action as group id. The group picks the action and the id picks the track. An id of -1
        // goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Only stores the item and opens the progress dialog; the lookup itself starts in
            // onPrepareDialog.
            case 6: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        listItem.type.isLiveStream();
                        pendingItem = listItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            case RC_RINGTONE: {
                if (ringtoneAllowed) {
                    // Write-settings access is checked before storage permission. Without it the
                    // user goes to the settings screen first, and onActivityResult then replays
                    // this request through requestRingtoneSave.
                    if (canWriteSettings()) {
                        requestRingtoneSave(RC_RINGTONE, position);
                    } else {
                        requestWriteSettings(RC_RINGTONE, position);
                    }
                }
                return true;
            }
            case RC_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSave(RC_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(RC_NOTIFICATION, position);
                    }
                }
                return true;
            }
            case RC_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSave(RC_ALARM, position);
                    } else {
                        requestWriteSettings(RC_ALARM, position);
                    }
                }
                return true;
            }
            // The share text is the item's label as plain text. When the label is empty, a
            // listening_to text naming the app is used instead. The intent goes straight to
            // startActivity.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(position);
                        if (listItem != null) {
                            String label = buildTrackLabel(listItem);
                            String shareText = (label.length() == 0)
                                ? getString(R.string.listening_to, AppResources.getAppName(this, accentColor))
                                : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    // Downloading applies only to downloadable items that are not live streams.
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(). Extras
                        // are not part of PendingIntent matching, so with flags 0 a reused code
                        // and an equal intent would hand back an earlier PendingIntent still
                        // carrying its old TRACK_INDEX.
                        int playRequestCode = RequestCodes.next();
                        // This final local copy is what the extras below read from, and it shadows
                        // the field for the rest of the case.
                        final Playlist playlist = this.playlist;
                        final String listItemTitle = listItem.title;
                        // The PLAY request is only wrapped in a PendingIntent here and not
                        // started, so whoever holds it can start playback of this position once
                        // the download is done.
                        Intent playMessage = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY",
                            null, this, AudioService.class);
                        playMessage.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                        playMessage.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playMessage.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID",
                                playlist.id);
                        }
                        playMessage.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio19657_PlaylistManager.getPrefsName());
                        if (listItemTitle != null && !listItemTitle.isEmpty()) {
                            playMessage.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", listItemTitle);
                        }

                        // A second PendingIntent, wrapping the manager's load request for
                        // savePlaylistFile, travels inside the play request with its own request
                        // code.
                        Intent playlistLoadIntent = Radio19657_PlaylistManager.createLoadIntent(this,
                            savePlaylistFile);
                        playMessage.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        // A null result means no PendingIntent could be made, which leads to the
                        // error toast below instead of a download.
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, playMessage, 0);

                        if (playIntent != null) {

                            // With the cache service bound, the download goes to it directly.
                            // Otherwise AudioCacheService is started with the URL and the play
                            // PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(listItem.uri, false, true, playIntent);
                            } else {
                                Intent autoplayBackgroundIntent = new Intent(
                                    "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                autoplayBackgroundIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                                    listItem.uri);
                                autoplayBackgroundIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY",
                                    true);
                                autoplayBackgroundIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", playIntent);
                                startService(autoplayBackgroundIntent);
                            }
                            // This path leaves the switch instead of returning. Like cases 14 and
                            // 15, it reaches the analytics calls after the switch, while every
                            // other case returns inside it.
                            break;
                        }
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Queues the download without playback; the fallback intent sets AUTOPLAY to false and
            // carries no play intent.
            case 12: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(listItem.uri);
                        } else {
                            Intent queueBackgroundIntent = new Intent(
                                "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            queueBackgroundIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                                listItem.uri);
                            queueBackgroundIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY",
                                false);
                            startService(queueBackgroundIntent);
                        }
                    }
                }
                return true;
            }
            // Pinning needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        audioCacheService.cancelDownload(listItem.uri);
                    }
                }
                return true;
            }
            // Both ids play the chosen track through playTrack and then leave the switch for the
            // analytics calls below.
            case 14:
            case 15: {
                playTrack(position);
                break;
            }
            // Pause and stop act only on the track the service is currently on in this playlist.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Resets the track's stored progress to 0. A track the service is on is stopped and
            // reset first. For any other track this needs the cache service, and the list is
            // redrawn only if something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                    boolean playWasStopped = false;
                    if (isPlayingThis) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        playWasStopped = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                            playWasStopped = true;
                        }
                    }

                    if (playWasStopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes directly through the bound cache service, or by starting it with a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(listItem.uri);
                        } else {
                            Intent deleteBackgroundIntent = new Intent(
                                "com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteBackgroundIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                                listItem.uri);
                            startService(deleteBackgroundIntent);
                        }
                    }
                }
                return true;
            }
            // Groups not listed here, and item ids other than -1 in unknown groups, go to the
            // superclass.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only from case 11 after a download was started, and from cases 14 and 15.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The refresh item stays only while needRefreshAction is set. Otherwise refreshMenuItem is
     * null, so showing and hiding the spinner skip it. A spinner requested before the menu existed
     * is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to show as an action with the share icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();

        switch (itemId) {
            // Sends the service's stop action; the item counts as handled even when no service is
            // connected.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Always answers with the no_current_track toast; no scrolling to a track happens
            // here.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items report handled as false, so after changing the mode the superclass
            // also gets the item.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Without a playlist the repeat items are not handled here and go to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Prefers the service's now-playing text, unless it is the no-track text, with a
            // remote item's URL appended. Next comes the current playlist item, and finally the
            // app name.
            case R.id.share: {
                String share;
                String player = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        player = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (player.length() > 0) {
                            player += " ";
                        }
                        player += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    player = buildTrackLabel(playlist.getCurrentItem());
                }

                if (player.length() == 0) {
                    share = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                } else {
                    share = player;
                }

                Intent share1 = new Intent(Intent.ACTION_SEND);
                share1.setType("text/plain");
                share1.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(share1);
                handled = true;
                break;
            }
            // The list position is saved before expanding, so setupList can scroll back to it when
            // PLAYLIST_EXPANDED delivers the rebuilt list.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items go to the superclass; false is returned only when it does not handle
        // them either.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause resets the
        // mark.
        isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {

        // -1 means no swatch color, and the controls keep their background. The text color is
        // applied either way.
        if (backgroundColor != -1) {
            // Remembered in toolbarColor and applied to the controls layout, which is found by the
            // music_controls id after the stub was inflated.
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(swatchTextColor);
    }

    /**
     * -1 means the text color comes from the toolbar theme; any other value is used as given.
     * Play, pause, stop, title and time all take that color.
     */
    private void applyTheme(int textColorIn) {
        if (textColorIn == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                textColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            textColor = textColorIn;
        }

        // Starts as the text color, so it keeps that value when the toolbar theme attribute
        // resolves to 0.
        themeTint = textColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            themeTint = ThemeUtils.getAccentColor(toolbarContext, textColor);
        }

        // These locals shadow the cached fields and are looked up fresh, so theming also reaches
        // views the fields have not cached yet.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved on every pause so setupList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        // Cleared on every pause, so the retained mark lasts only from
        // onRetainCustomNonConfigurationInstance to the next onPause.
        isRetained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read back in onCreate.
        super.onSaveInstanceState(outState);
        // Written only when non-null; when absent, getParcelable in onCreate returns null and no
        // lookup is restarted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is up; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index. These go to this activity's getPreferences file, a
     * different file from getPrefs(), which holds the shuffle and repeat modes.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Example: if row 5 is cut off at the top and row 6 is the first whole row, 6 is
            // stored. NO_POSITION is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(saveListIndex, pos);
                    if (playlist != null) {
                        editor.putString(savePlaybackStateName, playlist.playerState.name());
                        editor.putInt(saveCurrentTrack, playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a preference changed elsewhere is picked up when the screen
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Guarded by both flags so repeated onStart calls do not bind again while a bind is still
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 3 goes in with the bind. BIND_AUTO_CREATE creates
            // the service if it is not running yet.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start. onStop unregisters them and sets them to null
        // so the next onStart registers them again.
        if (audioServiceReceiver == null) {
            // One receiver covers all five service broadcasts; AudioServiceReceiver tells them
            // apart by action.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            // An intent must have all of its categories in the filter. Broadcasts without any
            // category still match, and so do those carrying only DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a restart audioService may still point at the earlier connection, so the controls can
        // be refreshed before the new bind completes. On a first start this does nothing.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop, except while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio19657_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled with interruption, so the task's loop stops between items and onPostExecute
        // does not redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is undone. Both flags are reset so onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistered and nulled here, so the next onStart registers fresh receivers.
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
        // Dropping these references makes the next refresh look the views up again and rewrite the
        // title.
        titleText = null;
        seekBar = null;
        // The spinner is taken down on stop. If the manager is still expanding, onCreate or
        // onRestart brings it back.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback no longer runs against this activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Cleared so that nothing running after destruction reaches the service through this
        // activity.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The manager is seeded with an empty playlist carrying key, modes and owner. It is then told
     * to fill it from the resource arrays and save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {

        // The explicit component targets the manager service, and the action selects expansion;
        // the application context is used as the intent's context.
        Intent msg = new Intent("com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio19657_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = savePlaylistKey;
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = this.getClass().getName();
        // Seeds the manager's static current playlist before the EXPAND request starts, so the
        // manager fills this object.
        Radio19657_PlaylistManager.setCurrentPlaylist(pe.build());

        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio19657_track_files);
        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio19657_track_titles);
        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio19657_track_descriptions);
        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio19657_track_types);
        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", savePlaylistFile);
        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        // Shown right after the request; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
        // again.
        showRefreshAction();
    }

    /**
     * The intent carries only the file name; the playlist itself is passed through
     * setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.action.SAVE",
            null, this, Radio19657_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", savePlaylistFile);
        // Handed over before startService, so the SAVE request finds this activity's list in the
        // manager.
        Radio19657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // A new view is inflated each time the dialog is created, so trackInfoView always
            // points at the dialog that is currently showing.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                final AlertDialog adlg =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag makes onSaveInstanceState record the dialog as
                                // closed, so it does not reappear after recreation.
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
                dialog = adlg;
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // An indeterminate spinner with a message; it stays up until a result, an error or
                // cancellation removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and clears the pending item so onSaveInstanceState
                // does not bring it back. removeDialog makes a later showDialog build a fresh
                // dialog. Nothing is cleared when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                // Any other id is left to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each row's heading, line and text are shown only when that field is non-empty and hidden
        // otherwise.
        if (id == DIALOG_TRACK_INFO) {
            // Fills the dialog only while it is meant to be up and its view exists; otherwise the
            // dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text; only the title row
                    // is never hidden.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after layout, when the description has height.
                        // trackInfoScrollY is saved in onSaveInstanceState and reset to 0 for each
                        // new lookup.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GET_TRACK_INFO) {

            // The progress dialog only starts the lookup; its result is shown in
            // DIALOG_TRACK_INFO. Live streams query stream info, bundled assets are read from the
            // app's assets, and anything else is fetched by URL.
            final AudioItem listItem = pendingItem;
            if (listItem != null) {
                if (listItem.type.isLiveStream()) {
                    // A stream URL equal to lastBadHtml is not queried again and gets empty stream
                    // info at once.
                    if (isNewBadHtml(listItem.uri)) {
                        pendingItem = listItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(listItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only the error codes -3 and -1 record the URL as bad. Other
                                // errors still show empty info, but the URL is queried again next
                                // time.
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                                showTrackInfo(listItem, StreamInfo.empty());
                            }
                        });
                        // Stored so onDestroy or cancelling the progress dialog can stop this
                        // task.
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{listItem.uri});
                        return;
                    }
                    // The URL matches lastBadHtml, or is null, so the dialog opens at once with
                    // empty stream info and no network query.
                    showTrackInfo(listItem, StreamInfo.empty());
                    return;
                }

                pendingItem = listItem;
                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // Cleared on the thread that delivers the result, before the UI work is
                        // posted.
                        pendingTask = null;
                        pendingItem = null;
                        // Results are applied through uiHandler, which belongs to the main thread.
                        // Dialog and field changes therefore happen there, whichever thread
                        // delivers the callback.
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    // setTrackInfo fills every field from the item first. The
                                    // lookup result then replaces the title only when it is
                                    // non-empty. Album, artist and year are taken as they come and
                                    // hidden in the dialog when null or empty.
                                    setTrackInfo(listItem, null);
                                    if (info != null) {
                                        if (info.title != null && info.title.length() > 0) {
                                            trackInfoTitle = info.title;
                                        }
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Items bundled as assets are read through an asset descriptor instead of a URL.
                if (listItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    pendingTask = assetInfoTask;
                    try {
                        String url = listItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "music" and
                        // url "a.mp3" give "music/a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor. The catch below then shows the dialog with the item's own
                        // fields only.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    setTrackInfo(listItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is looked up by its URI.
                RemoteInfoTask urlInfoTask = new RemoteInfoTask(trackInfoListener);
                pendingTask = urlInfoTask;
                urlInfoTask.execute(new String[]{listItem.uri});
                return;
            }

            // With no pending item there is nothing to look up. The dismissal is posted so it runs
            // after onPrepareDialog returns.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the pending lookup at once; the dialog swap is posted to the main thread.
     */
    void showTrackInfo(final AudioItem listItem, final StreamInfo info) {
        // Clearing the pending fields right away means onSaveInstanceState no longer saves the
        // item, even before the posted dialog swap runs.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler == null) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                setTrackInfo(listItem, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(listItem.uri);
            }
        });
    }

    /**
     * Drops the finished lookup, as showTrackInfo does.
     */
    void clearTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * onPrepareDialog fills the views from the fields; a new result starts at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The loading dialog (3) is already removed by the caller; nothing else shows the loading state.
     */
    void hideLoadingState() {
    }

    /**
     * Fills the track info fields for the dialog. With stream info,
 the current song follows the
     * title after a blank line: "Station" and "Song" give "Station", an empty line, then "Song".
     * Artist, album and year are set to empty so their rows are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastInfo;
        // Tested with != against StreamInfo.empty(), an identity comparison; any other object
        // takes the stream info branch.
        if (info != null && info != StreamInfo.empty()) {
            // On Android line.separator is "\n", so the title and the song are split by an empty
            // line.
            String line = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                ? item.title + line + line + info.getSongTitle()
                : item.title;
            // online != 0 counts as online. The status, listener counts, peak, maximum and bitrate
            // each take one line.
            shoutcastInfo = getString((info.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + line
                + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                + line
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                + line
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                + line
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        // Artist, album and year are blanked here so their rows hide; the file lookup listener
        // fills them again afterwards from its own result.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio19657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes array resource, not
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the static parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Hands playlist to the service while keeping its place. If the service holds a different
     * object that still matches, the current index is carried over. The service's current item is
     * looked up in the new list, first with indexOf and then by URL, and an index not valid there
     * is not applied. A service playlist that does not match at all is left untouched, and nothing
     * is handed over.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        // Both callers pass the playlist field itself, so the matches test below compares the
        // service's list with this very object.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: the service's list is at index 3, and item 3 is the service's
                    // current item; then 3 is applied to the new list if valid there. If it is
                    // not, the item is looked up by equality, then by URI, and -1 applies nothing.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if (activeIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        // look up the track the service is playing in the new playlist
                        AudioItem playerTrack = audioService.getCurrentItem();
                        if (playerTrack != null) {
                            activeIndex = playlist.indexOf(playerTrack);
                            if (activeIndex == -1) {
                                activeIndex = playlist.indexOfUri(playerTrack.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(activeIndex)) {
                        playlist.setCurrentIndex(activeIndex);
                    }
                }
                // Reached for every service playlist not rejected above, so the new list takes on
                // the service's playback state.
                playlist.playerState = audioService.getState();
            }
            // Reached also when the service has no playlist at all, which hands over the new list
            // without touching its index or state.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void setupList() {
        // Does nothing before onCreate has set up the recycler view.
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as its three listeners and the
        // radio row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio19657));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position written by savePosition, 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(saveListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The same auto-play request as in onServiceConnected, but playback only starts when the
        // service is stopped, or paused on a different playlist. The flags are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackToPlay = autoPlayTrack;
                boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !synced)) {
                    playTrack(trackToPlay);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending) {
                boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !synced)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * True when the service holds a list that isSamePlaylist accepts as this one. It says nothing
     * about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * For an expandable list the manager's status decides: EXPANDED expands again, SAVED reloads
     * the file with the 24-hour age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Any ad state is reset before the playlist is refreshed.
            AdHelper.reset();
            PlaylistStatus status = Radio19657_PlaylistManager.getStatus(this);
            // Any status other than EXPANDED or SAVED triggers neither an expansion nor a reload
            // here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * If the menu does not exist yet, startProgressWhenReady stays set and onCreateOptionsMenu
     * starts the spinner later. The flag is saved with the instance state.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also drops any spinner request still waiting for the menu, so onCreateOptionsMenu does not
     * start it later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings each playlist row's cache entry in line with the files on disk, the network and the
     * service's playback. Pinned entries lose the cached flag unless Wi-Fi is available and the
     * file exists. Downloaded entries are marked cached or reset to NONE, queued ones are
     * re-enqueued on mobile data, and stale playback states are cleared. Returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * All state is read through this reference, from the background thread, and onPostExecute
         * redraws through it.
         */
        Radio19657 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The names are used as they stand: wifiAvailable comes from
                // NetworkState.isAvailable() and decides the cached-file checks, while
                // mobileAvailable comes from NetworkState.isWifiConnected() and decides
                // re-enqueueing.
                boolean wifiAvailable = NetworkState.isAvailable();
                boolean mobileAvailable = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, every item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = (isPlayingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled() on each pass, so cancel(true) in onStop stops
                    // it between items.
                    for (int i1 = 0; i1 < count && !isCancelled(); ++i1) {
                        AudioItem item = activity.playlist.getItem(i1);
                        if (item != null) {
                            String url = item.uri;
                            // isPlaying means the item is the service's current item, not that
                            // audio is running. The service's own state is checked further down.
                            boolean isPlaying = item.matches(playingItem);
                            // Only URLs the cache service tracks have a CacheItem, so untracked
                            // rows skip the cache checks.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A pinned entry is marked uncached when either Wi-Fi is
                                    // missing or its file is gone.
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // downloaded file can be used again
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is re-enqueued only if it is downloadable and not
                                // a live stream, the same rule the download menu actions use.
                                if (mobileAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isPlaying)) {
                                    // this file is not playing, so its entry should not show a playback state
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not a cache entry exists, so the current item always
                            // gets its state from the service.
                            if (isPlayingThisPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run; no playback state is
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i1 = 0; i1 < count && !isCancelled(); ++i1) {
                        AudioItem item = activity.playlist.getItem(i1);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(wifiAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        // downloaded file can be used again
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The Boolean is what onPostExecute receives and unboxes.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object isChanged) {
            // The cast matches the Boolean that doInBackground always returns.
            Boolean boolObj = (Boolean) isChanged;
            // The list is redrawn only when the background pass changed some entry and the task
            // was not cancelled.
            if (!isCancelled() && boolObj.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Handles playlist manager results while the activity is started; registered in onStart and
     * removed in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlayingThisList;
            Playlist.RepeatMode actualPlaybackRepeatMode;
            Playlist.ShuffleMode actualPlaybackShuffleMode;

            // One receiver handles all five manager actions and tells them apart by action string.
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because matches() here compares
                // against the old list. A service with no playlist also counts, so the new list is
                // handed to it.
                wasPlayingThisList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle modes are read before the swap and forced onto the loaded
                // list, so whatever modes the file held are overridden.
                actualPlaybackRepeatMode = getRepeatMode();
                actualPlaybackShuffleMode = getPlaylistMode();

                // The manager keeps the result in a static field that this method reads; a null
                // result leaves the current list in place.
                Playlist newPlaylist = Radio19657_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = actualPlaybackRepeatMode;
                    playlist.shuffleMode = actualPlaybackShuffleMode;
                    syncPlaylistWithService(playlist);
                    setupList();
                    // The loaded list is written back at once. The EXPANDED branch below skips
                    // this, because the EXPAND request already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // Decided from the list held before the swap: a service that had no playlist,
                    // or this one, takes the new object.
                    if (wasPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the title, time and buttons against the list that was just swapped
                    // in.
                    refreshPlayback();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the list is rebuilt from the resource arrays. The
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                wasPlayingThisList = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                actualPlaybackRepeatMode = getRepeatMode();
                actualPlaybackShuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio19657_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = actualPlaybackRepeatMode;
                    playlist.shuffleMode = actualPlaybackShuffleMode;
                    syncPlaylistWithService(playlist);
                    setupList();
                    if (wasPlayingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when no playlist arrived, so the spinner does not outlive the
                // expansion.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.Radio19657.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes back as an enum name in the STATUS extra.
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusName == null) return;
                // valueOf throws IllegalArgumentException for a name outside PlaylistStatus; a
                // missing extra is returned on above. Only an expansion error stops the refresh
                // spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_SAVING: {
                        break;
                    }
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results, and receives them only while
     * the activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Registered in onStart for the five service broadcasts; every branch updates the shared
     * controls through the same helpers the rest of the activity uses.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The service broadcasts for whatever playlist it holds, so updates for another
            // playlist are ignored.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {

                // The state arrives as a PlaybackState name in the STATE extra.
                String state = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException on a missing state extra and
                // IllegalArgumentException on an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // The guard above ensures this list is the service's, so updateControls(true)
                    // shows pause while the new track prepares.
                    case Preparing: {

                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        stopBlinking();

                        if (seekBar != null) seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                    }
                    // resetProgress looks up the seek bar again if it was dropped, so the bar
                    // returns to zero even after onStop.
                    case Stopped: {
                        resetProgress();

                        updateControls(false);

                        stopBlinking();

                        // The title is cleared on stop unless it already shows the no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // refreshPlayback restarts the once-a-second progress loop, because the
                    // service is now playing.
                    case Playing: {
                        refreshPlayback();

                        updateControls(true);

                        stopBlinking();
                        break;
                    }
                    // The play button comes back and the time starts blinking until Playing or
                    // Stopped stops it.
                    case Paused: {

                        updateControls(false);

                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws all rows, so each row's playback state reflects the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0, which shows "0:00".
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Text arriving while the service is stopped
                // blanks the title, unless the title already shows the no-track text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String error = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (error != null) setTitleText(error);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
