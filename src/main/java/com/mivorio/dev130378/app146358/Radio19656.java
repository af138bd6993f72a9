/*
 * Runs the radio screen: it lists the stations of one playlist in a RecyclerView, binds to
 * AudioService for playback and keeps the play/pause buttons, time label and title in step with
 * the service. The playlist is either built at once from resource arrays or requested from
 * Radio19656_PlaylistManager by intent; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field, a refreshed list and a hand-over to the
 * service. Row taps and context menu entries start playback, share a track, fetch track info
 * through async tasks behind a progress dialog, set ringtones after permission checks, or send
 * download, delete and reset requests to AudioCacheService. onStart binds the service and
 * registers three local receivers, and onStop undoes both and saves the playlist, so the service
 * and broadcast state seen here is only live between those two callbacks.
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
 * Passes itself to PlaylistAdapter three times, as click, row-click and context-menu listener, so
 * button clicks, row taps and row long-presses all land in this class.
 */
public class Radio19656 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;
    /**
     * Context menu group ids: onContextItemSelected switches on the group id to pick the action,
     * while the item id of every entry carries the playlist index of the row it was opened on.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * or starts it every time it is shown.
     */
    private static final int PROGRESSDIALOG_ID_TRACK_INFO = 3;
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * These codes are both the request code given to requestPermissions and the value kept in
     * pendingRequestType; they equal the ringtone, notification and alarm menu group ids (1, 2,
     * 3), which lets requestWriteSettings store a menu group that setRingtoneOrSound later reads
     * as one of these codes, so the two sets must stay equal.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_ALARM = 3;
    /**
     * Name of the saved playlist file, passed to the playlist manager on load, save and expand and
     * to buildLoadIntent for the download-and-play path.
     */
    private static final String PLAYLIST_FILENAME = "Radio19656_playlist.json";
    /**
     * Cache file names handed to the cache service when it connects: the first is selected, then
     * the second is merged into it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String RADIO_BROWSER_CACHE_FILENAME = "Radio19656_cache.dat";
    /**
     * Set by onToolbarSwatchReady when the swatch is not 0xffffffff, and used as the background of
     * the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Stays -1 until onCreate fills it from AppResources.getThemeId; it is then passed to
     * AppResources.getAppName when the share text falls back to the app name.
     */
    int nowPlayingColor = -1;
    /**
     * Both colors are overwritten by applyToolbarColor; if the toolbar theme attribute resolves to
     * 0 and the 0xffffffff value is passed, themeColor keeps its previous value.
     */
    private int themeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * A pending ringtone request, kept while a permission dialog or the settings screen is open;
     * -1 in both means none, and every path that finishes or cancels the request sets both back to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder on connection; it is null before the first connection and after
     * onDestroy, so each use checks for null first.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceBindRequested keeps onStart and playTrack from issuing a second bindService while one
     * is already outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate both adding the matching context menu entries and acting on them in
     * onContextItemSelected; all three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareAllowed gates the share entry of the row context menu, shareMenuVisible the share
     * action in the toolbar menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared against the
     * no_track string when playback stops.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Flipped by each tick of timeLabelBlinker, so the time label alternates between visible and
     * invisible while paused.
     */
    private boolean timeLabelVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the activity's main thread;
     * used to move dialog changes out of dialog callbacks.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Display rotation read at the end of onCreate; -1 when no display was returned.
     */
    private int startRotation = -1;
    /**
     * Set while the activity hands out its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra on a fresh start; it is
     * consumed, and reset to -1, by the first of onServiceConnected or refreshPlaylistView that
     * has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * The refresh action can be requested before the options menu exists: showRefreshIndicator
     * then only sets progressIndicatorActive, and onCreateOptionsMenu applies the spinner once
     * refreshMenuItem is found.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressIndicatorActive;
    /**
     * True when the resource arrays mark the playlist as expandable; then it is loaded, expanded
     * and saved through the playlist manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Inflated once by onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the content of the info dialog; they are filled before showDialog
     * and written to the saved state so a recreated activity can show the same dialog again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackItem is the row whose info is being fetched and is what onPrepareDialog reads
     * for the progress dialog; pendingTrackTask is the running lookup, cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * Holds the last stream uri whose info fetch failed with code -3 or -1; hasNewHtml returns
     * false for that uri. Volatile, so a value written from any thread is visible to later reads.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheConnectionMonitor;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to AudioService; its callbacks run after bindService from onStart or playTrack.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service; the service is read from it rather
            // than cast from the binder itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refresh the controls first so they match whatever the service is already doing
            // before any autoplay below changes it.
            updatePlaybackUi();

            // A service that is paused on this playlist gets the blinking time label, the same as
            // a Paused state broadcast would give.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeLabelBlinker != null) {
                    timeLabelBlinker.start();
                }
            }

            // Keep this playlist in sync with the one the AudioService is using
            if (playlist != null && audioService != null) {
                // If the service has no playlist or an empty one, this screen's playlist becomes
                // the service's, with player type 3 and autoplay off.
                Playlist existing = audioService.getPlaylist();
                if (existing == null || existing.size() == 0) {
                    // Hand this playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(existing)) {
                    // Use the service's copy of the same playlist
                    playlist = existing;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(existing);
                    }
                }

                // autoPlayTrack wins over autoPlayPending; both are cleared after use so the
                // launch request plays once. This only runs when a playlist exists; otherwise
                // refreshPlaylistView handles it after the playlist arrives.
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
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it selects the audio cache file and merges the
     * radio browser cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeCache(RADIO_BROWSER_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheConnectionMonitor lets a later connection attempt start over.
            cacheServiceBound = false;
            cacheConnectionMonitor = null;
        }
    };

    /**
     * Each tick shows or hides the label according to timeLabelVisible and then flips the flag;
     * started on Paused, and on Playing, Stopped and Preparing it is stopped and the label forced
     * visible.
     */
    private BlinkTimer timeLabelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service position; it posts itself again after
     * 1000 ms only while the service is playing, so it ends on its own when playback pauses or
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentTime = audioService.getPosition();
                // A position of -1 means none is available and the label shows 0:00.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses
     * joined by commas, skipping empty parts. Example: title Jazz, no album, artist Ann, year 1999
     * gives "Jazz (Ann, 1999)"; a remote item then gets a space and its uri appended. With no
     * title the uri alone is used, or an empty string when that is empty too.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are written only if at least one of album, artist or year is
                // non-empty, so a bare title stays without "()".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = nowPlaying +" (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying +", "+ artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying +", "+ year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying +", "+ year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying +")";
                }
                // Only remote items get the uri appended, since that is what a receiver of the
                // shared text can open.
                if (audioItem.isRemote()) {
                    // Separate the title from the appended URL.
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        // The result is always wrapped in the listening_to string, even when the inner text is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request, then either asks for storage permission and returns, or sets the sound
     * at once and clears the request. The ringtone type code is used as the permission request
     * code, so onRequestPermissionsResult can tell which sound to set when the answer comes back.
     */
    private void setRingtoneOrSound(int ringtoneType, int which) {
        pendingRequestType = ringtoneType;
        pendingRequestTrack = which;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains the need first and requests
            // the permission only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is read when OK is pressed, so it is
                                        // the code recorded above.
                                        ActivityCompat.requestPermissions(Radio19656.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    // Cancel and any other button drop the pending request so a
                                    // later permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            // No rationale needed: request directly and return; setRingtone then runs from
            // onRequestPermissionsResult if granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Permission already granted: map the request code to a RingtoneManager type; an unknown
        // code sets nothing, but the pending request is still cleared below.
        switch (ringtoneType) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                setRingtone(which, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION:
                setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_PERMISSION_SET_ALARM:
                setRingtone(which, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean initialized = true;
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param msecs maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long msecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.action.LOAD",
                null, this, Radio19656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", msecs);
        startService(intent);
    }

    /** Used by the track info helpers: drops the finished lookup, as showTrackInfo does. */
    void clearTrackInfo() {
        pendingTrackTask = null;
        pendingTrackItem = null;
    }

    /** Used by the track info helpers: a new info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Used by the track info helpers; onPrepareDialog fills the dialog from the fields when it is shown. */
    void updateTrackInfoViews() {
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler: remove the
     * progress dialog, fill the info fields and show the info dialog. Null or empty stream info
     * yields just the item title; otherwise the song title is added after a blank line and a block
     * of status, listeners, peak, max and bitrate lines is built.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESSDIALOG_ID_TRACK_INFO);
                    // Artist, album and year are cleared below for both branches, because stream
                    // info carries no such fields.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Two line separators put a blank line between the station title and the
                        // current song title.
                        String CRLF = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + CRLF +CRLF+ info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online string, zero the offline one; each
                        // following value sits on its own line.
                        trackInfoShoutcast = getString(
                                        (info.status != 0) ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + CRLF
                                        + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + CRLF
                                        + getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + CRLF
                                        + getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + CRLF
                                        + getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly filled dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode is set on the activity's playlist and separately on the service's playlist, since
     * the two can be different objects; it is stored under PLAYLIST_MODE and a toast is shown only
     * for a non-empty message, so the menu callers that pass null show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's playlist through its field;
     * the mode is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back press and outside taps, which reach neither button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this screen's
     * playlist; in every other case the play button shows. Both views are looked up lazily and
     * skipped if absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null; otherwise true unless the uri equals the last one whose fetch failed.
     * Example: after a failure on uri u, hasNewHtml(u) is false and the next info request for u
     * shows empty info without fetching.
     */
    private boolean hasNewHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * Stores the menu group (1 to 3) as the pending request type, then on OK opens the system
     * write-settings screen for this package; onActivityResult resumes the request through
     * setRingtoneOrSound, which reads the stored value as a permission request code.
     */
    private void requestWriteSettings(int menuGroup, int which) {
        pendingRequestType = menuGroup;
        pendingRequestTrack = which;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio19656_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // The repeat mode of this screen's playlist, or OFF when there is none.
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ignores null or empty text; the reused toast gets the new text and is shown again.
     */
    private void showToast(CharSequence msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio19656.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use and ignores the call if the layout has no such view.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * The 0xffffffff value means: take the text color of the toolbar theme when that theme
     * attribute resolves; any other value is used directly. The accent color is then derived from
     * the toolbar theme with themeColor as fallback, and the play, pause and stop icons and the
     * title and time text are tinted with themeColor.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == 0xffffffff) {
            int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        } else {
            themeColor = textColor;
        }
        toolbarAccentColor = themeColor;
        int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyleId), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same queue as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Records the text in statusText as well, so it survives recreation and can be compared on
     * stop.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor, then, only if the adapter has an item at that index and the
     * service is bound, hands the playlist to the service and starts the play action with
     * TRACK_INDEX. If not yet bound it binds, and onServiceConnected refreshes the UI; otherwise
     * the UI is refreshed at once.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(which) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio19656.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", which);
            startService(intent);

            // updatePlaybackUi sets the title only when trackTitleView is null, so dropping it
            // makes the next refresh take the new track's text from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: "+ ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Starts SetRingtoneService for one track, whose outcome comes back to SetRingtoneReceiver. It
     * first needs mounted external storage, a playlist and a valid index, and it refuses live
     * streams and, on devices without telephony, the ringtone type; each refusal shows a long
     * toast instead.
     */
    private void setRingtone(final int which, int ringtoneType) {
        String myState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(myState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio19656.this,
                                getString(
                                        (R.string.unable_to_set_live_stream),
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed without telephony; only the
                    // ringtone type is blocked.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio19656.this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Radio19656.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(Radio19656.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio19656.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio19656.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds an empty playlist skeleton with the fixed path, shuffle mode, repeat OFF and this
     * class name as id, publishes it as the manager's current playlist, and sends EXPAND with the
     * resource arrays and SAVE_AFTER_EXPANDING. The spinner shown here is hidden by the
     * PLAYLIST_EXPANDED or expanding-error broadcast.
     */
    private void loadDefaultPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio19656_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio19656/radio_playlist_146358_130378_19656";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the playlist built in onCreate, keeping both sources of the playlist
        // under one id.
        String queueId = getClass().getName();
        expander.id = queueId;
        Radio19656_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19656_track_files);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19656_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19656_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19656_track_types);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * restores the scroll position saved by savePlaybackState. A pending autoplay starts only when
     * the service is stopped, or paused on another playlist, so playback in progress is not
     * interrupted; the autoplay flags are cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio19656));
        } else {
            playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the index stored under listIndex by savePlaybackState; 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared by setShuffleMode and setRepeatMode, under a fixed preferences name.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when there is none) and, when a playlist exists, its
     * player state name and current index; nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Returns true when the telephony manager is missing or reports any phone type other than
     * PHONE_TYPE_NONE, so only a manager reporting NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * With a menu item the refresh action is swapped for the progress layout; without one the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressIndicatorActive = false;
        } else {
            progressIndicatorActive = true;
        }
    }

    /**
     * Clears the remembered request too, so a later menu rebuild shows no spinner.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressIndicatorActive = false;
    }

    /**
     * Acts only when the service is playing this screen's playlist. With a current track it sets
     * the title (when the title view was dropped), the time label, and schedules progressRunnable
     * after 1000 ms if playing; without one the label shows 0:00. The buttons are then set from
     * the service's playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1
                                ? TimeFormatter.format(currentTime)
                                : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one before sending SAVE, since
     * the intent carries only the file name; the answer is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.action.SAVE",
                null, this, Radio19656_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio19656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list says index 4, but its current item is found at 6
                    // in the new list, so newPlaylist gets index 6; an index of -1 leaves
                    // newPlaylist's index unchanged.
                    int idx = audioPlaylist.getCurrentIndex();
                    if (idx == -1 ||
                            !AudioItem.areSame(
                                    audioPlaylist.getItem(idx),
                                    audioService.getCurrentItem())) {
                        AudioItem realItem = audioService.getCurrentItem();
                        if (realItem != null) {
                            idx = newPlaylist.indexOf(realItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(realItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int which) {
        int track = which;
        if (track < 0) {
            return;
        }
        playTrack(track);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int which) {
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                MenuItem trackInfoMenuItem = menu.add(
                        MENU_GROUP_TRACK_INFO,
                        which,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry additionally needs telephony, the same rule setRingtone
                // enforces.
                if (hasTelephony()) {
                    MenuItem ringtoneMenuItem = menu.add(
                            MENU_GROUP_SET_RINGTONE,
                            which,
                            0,
                            R.string.audio_context_menu_ringtone
                    );
                }
            }
            if (notificationSoundAllowed) {
                MenuItem notificationSoundMenuItem = menu.add(
                        MENU_GROUP_SET_NOTIFICATION_SOUND,
                        which,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmSoundAllowed) {
                MenuItem alarmSoundMenuItem = menu.add(
                        MENU_GROUP_SET_ALARM_SOUND,
                        which,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareAllowed) {
                MenuItem shareMenuItem = menu.add(
                        MENU_GROUP_SHARE_TRACK,
                        which,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int id = view != null ? view.getId() : 0;
        if (id == R.id.play) {
            // Play needs a bound service; it hands over the playlist and starts the play action at
            // the playlist's current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist the service steps back; otherwise only the
            // local cursor moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else  if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio19656.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio19656.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id  == R.id.indicator_shuffle) { // Shuffle mode indicator is clicked
            // Toggles between SEQUENTIAL and SHUFFLE from the mode returned by getShuffleMode,
            // with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id  == R.id.indicator_repeat) { // Repeat mode indicator is clicked
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        RecyclerView.Adapter adapter;
        AudioItem trackItem;
        switch (item.getGroupId()) {
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_CODE_PERMISSION_SET_RINGTONE, which);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_RINGTONE, which);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_CODE_PERMISSION_SET_NOTIFICATION, which);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_NOTIFICATION_SOUND, which);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_CODE_PERMISSION_SET_ALARM, which);
                    } else {
                        requestWriteSettings(MENU_GROUP_SET_ALARM_SOUND, which);
                    }
                }
                break;
            case MENU_GROUP_SHARE_TRACK:
                if (shareAllowed) {
                    // Sends plain text through ACTION_SEND; nowPlayingText builds the text, with
                    // the app name as the fallback for an empty result.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            String nowPlaying = nowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppResources.getAppName(Radio19656.this, nowPlayingColor)
                                );
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Radio19656.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio19656.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only records the row and shows the progress dialog; the lookup itself is started by
            // onPrepareDialog for that dialog.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    trackItem = playlist.getItem(which);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(PROGRESSDIALOG_ID_TRACK_INFO);
                    }
                }
                break;
            // Needs a downloadable item that is not a live stream; a bound cache service is called
            // directly, otherwise a DOWNLOAD intent with AUTOPLAY false asks the cache service to
            // start.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class
                        );
                        cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Builds a play intent for AudioService (track index, player type 3, playlist id,
            // manager prefix, title) plus a PendingIntent that reloads the saved playlist, wraps
            // the play intent in a PendingIntent, and gives it to the cache service so playback
            // starts after the download. Each PendingIntent gets its own code from
            // RequestCodes.next(); with flags 0 an existing PendingIntent with the same intent and
            // code would be returned unchanged, extras included.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist queue = playlist;
                        String queueTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev130378.app146358.audio.action.PLAY", null,
                                Radio19656.this, AudioService.class
                        );
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", which);
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app146358.extra.PLAYER_TYPE",
                                3
                        );
                        if (queue != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", queue.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio19656_PlaylistManager.getActionPrefix());
                        if (queueTitle != null && !queueTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", queueTitle);
                        }
                        Intent intent = Radio19656_PlaylistManager.buildLoadIntent(
                                Radio19656.this,
                                PLAYLIST_FILENAME
                        );
                        PendingIntent pendingIntent = PendingIntent.getService(
                                Radio19656.this,
                                RequestCodes.next(),
                                intent,
                                0
                        );
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                pendingIntent
                        );

                        // Started once the download has finished
                        pendingIntent = PendingIntent.getService(
                                Radio19656.this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the download call directly, otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent is
                            // sent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Let the cache service download the file
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app146358.extra.FROM_URI",
                                        audioItem.uri
                                );
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app146358.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio19656.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, so they never touch another screen's playback.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), null,
                            Radio19656.this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                break;
            }
            case MENU_GROUP_PLAY_STREAM:
            // Both play groups start the row the same way through playTrack.
            case MENU_GROUP_PLAY:
                playTrack(which);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            Radio19656.this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                break;
            }
            // For the service's current track the player is reset and, when the cache service is
            // bound, the stored progress is set to 0; for any other row only the stored progress
            // is zeroed. Rows are redrawn only if one of these happened.
            case MENU_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(which), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(which), 0);
                        reset = true;
                    }
                    if (reset) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    if (track != null) {
                        // A bound cache service deletes directly, otherwise a DELETE intent with
                        // the uri is sent to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        // Let the cache service delete the file
                        Intent cacheIntent = new Intent(
                                "com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        cacheIntent.putExtra(
                                "com.mivorio.dev130378.app146358.extra.FROM_URI",
                                track.uri
                        );
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    setRingtoneOrSound(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio19656_activity_title);

        // The stub is filled with the radio controls; NO_ID as inflated id lets the inflated root
        // keep its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // No null check here, so the layout must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (nowPlayingColor == -1) {
            nowPlayingColor = AppResources.getThemeId(this);
        }

        // Restore state when the activity is recreated
        boolean getTrackInfo = false;
        // Restores the dialog and title state written by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info has to be shown again when the dialog was open or a lookup was still
            // running at save time.
            getTrackInfo = showingTrackInfo || pendingTrackItem != null;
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
            // Restored so a spinner requested before recreation reappears once the menu is built.
            progressIndicatorActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle: an expandable playlist is loaded from the saved file, accepted
        // if up to 86400000 ms (24 hours) old; otherwise the playlist is built directly from the
        // resource arrays and shown at once.
        if (!Radio19656_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19656_track_types, R.array.Radio19656_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept any saved playlist while track info is being shown
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio19656/radio_playlist_146358_130378_19656";
                expander = expander.fromResources(this, R.array.Radio19656_track_files,
                        R.array.Radio19656_track_titles,
                        R.array.Radio19656_track_descriptions,
                        R.array.Radio19656_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                String queueId = getClass().getName();
                expander.id = queueId;
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is made; the result arrives through
            // PlaylistManagerReceiver once onStart registers it, and a running expansion shows the
            // spinner now.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this, R.array.Radio19656_track_types, R.array.Radio19656_track_files);
            }
            if (Radio19656_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume rocker controls media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation the activity started in.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }

        // Applies the toolbar theme's text color to the controls until onToolbarSwatchReady
        // supplies another.
        applyToolbarColor(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                return dialog;
            case PROGRESSDIALOG_ID_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESSDIALOG_ID_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressIndicatorActive) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no_current_track message.
                Toast.makeText(Radio19656.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can restore it afterwards.
                savePlaybackState();
                loadDefaultPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // The share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, plus the uri for remote items; then the playlist's current item
                // through nowPlayingText; and finally the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppResources.getAppName(Radio19656.this, nowPlayingColor)
                    );
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio19656.this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }

        return processed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleEdit = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleEdit != null) {
                // An empty or missing title shows the track_has_no_title string instead.
                titleEdit.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistEdit = (TextView) trackInfoView.findViewById(R.id.artist_text);
            boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (hasArtist) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistEdit != null) {
                    artistEdit.setText(trackInfoArtist);
                    artistEdit.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistEdit != null) {
                    artistEdit.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumEdit = (TextView) trackInfoView.findViewById(R.id.album_text);
            boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (hasAlbum) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumEdit != null) {
                    albumEdit.setText(trackInfoAlbum);
                    albumEdit.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumEdit != null) {
                    albumEdit.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearEdit = (TextView) trackInfoView.findViewById(R.id.year_text);
            boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
            if (hasYear) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearEdit != null) {
                    yearEdit.setText(trackInfoYear);
                    yearEdit.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearEdit != null) {
                    yearEdit.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastEdit = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            boolean hasShoutcast = trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0;
            if (hasShoutcast) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastEdit != null) {
                    shoutcastEdit.setText(trackInfoShoutcast);
                    shoutcastEdit.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastEdit != null) {
                    shoutcastEdit.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionEdit = (TextView) trackInfoView.findViewById(R.id.description_text);
            boolean hasDescription = trackInfoDescription != null
                    && trackInfoDescription.length() > 0;
            if (hasDescription) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionEdit != null) {
                    descriptionEdit.setText(trackInfoDescription);
                    descriptionEdit.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a post so it takes effect after the
                    // new description text.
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionEdit != null) {
                    descriptionEdit.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESSDIALOG_ID_TRACK_INFO) {
            // Live streams are looked up with StreamInfoTask unless their uri is the one last
            // marked bad; other items use AssetInfoTask for bundled assets and RemoteInfoTask for
            // anything else. With no pending item the progress dialog is removed in a post.
            final AudioItem activity_final_item = pendingTrackItem;
            if (activity_final_item != null) {
                if (activity_final_item.type.isLiveStream()) {
                    if (hasNewHtml(activity_final_item.uri)) {
                        pendingTrackItem = activity_final_item;
                        StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(activity_final_item, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Codes -3 and -1 mark the uri as bad, so hasNewHtml blocks the
                                // next fetch for it; both success and error end in showTrackInfo.
                                if ((code == -3) || (code == -1))
                                    lastBadHtml = url;
                                showTrackInfo(activity_final_item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTrackTask = streamInfoTask;
                        String url = activity_final_item.uri;
                        streamInfoTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(activity_final_item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = activity_final_item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The lookup is over, so the pending fields and the progress dialog
                            // are cleared before the info dialog is filled; a missing or empty
                            // info title falls back to the item title.
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESSDIALOG_ID_TRACK_INFO);
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                    ? info.title : activity_final_item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = activity_final_item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_ID_TRACK_INFO);
                        }
                    };
                    if (activity_final_item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTrackTask = assetInfoTask;
                        try {
                            String assetFile = activity_final_item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Assets are read relative to the playlist folder when it is set.
                            // Example: folder music and uri a.ogg open music/a.ogg.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFile = audioFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(assetFile);
                            AssetFileDescriptor[] assetFileDescriptorArr =
                                    new AssetFileDescriptor[]{assetFileDescriptor};
                            assetInfoTask.execute(assetFileDescriptorArr);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            // Post this to the handler to obey the rule
                            // that we shouldn't handle dialog events
                            // while we're inside a dialog event
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(activity_final_item, null);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    pendingTrackTask = remoteInfoTask;
                    String url = activity_final_item.uri;
                    remoteInfoTask.execute(new String[]{url});
                }
            } else if (handler != null) {
                // Post this to the handler to obey the rule
                // that we shouldn't handle dialog events
                // while we're inside a dialog event
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESSDIALOG_ID_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio19656_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing out its non-configuration instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressIndicatorActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev130378.app146358.audio.action.START", null,
                    Radio19656.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio19656_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping the cached views makes the next updatePlaybackUi look them up again and take
        // the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        if (swatchRgb != 0xffffffff) {
            toolbarSwatchColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(bodyTextRgb);
    }

    /**
     * Turns playlist manager results into screen state; registered in onStart and unregistered in
     * onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // sync is computed before playlist is replaced, so it compares the service's playlist
            // with the old one. The current repeat and shuffle modes are carried over onto the
            // loaded playlist, which is then synced with the service, shown, saved again and
            // handed to the service when sync is true.
            if ("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Hand the loaded playlist to the service if it has none or uses this one
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode curRepeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Radio19656_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (timeLabelBlinker != null) {
                                timeLabelBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // There's no previously saved playlist; create a new one
                loadDefaultPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Hand the expanded playlist to the service if it has none or uses this one
                boolean sync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode curRepeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Radio19656_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshIndicator();
            } else if ("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev130378.app146358.Radio19656.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status is an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other string. Only an expanding error hides the
                // spinner.
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Results of setting a ringtone are not acted on.
            if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(intentAction)) {
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist and brings each tracked url's cache entry in line with its file and with
     * the service's current track, returning whether anything changed. The activity field must be
     * set before the task runs, since every read goes through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio19656 activity;

        // Brings the cache state of every track in line with the cached files
        // and the audio service's current track.
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean cacheChanged = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                boolean isNetworkConnected = NetworkState.isAvailable();
                boolean isWifiConnected = NetworkState.isWifiConnected();
                AudioService service = activity.audioService;
                if (service != null) {
                    // When the service plays another queue, serviceTrack is AudioItem.empty(), so
                    // no row counts as the current track.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem serviceTrack = isServicePlaylist
                            ? service.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so cancelling from onStop ends the
                    // walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem savedTrack = activity.playlist.getItem(i);
                        if (savedTrack != null) {
                            String url = savedTrack.uri;
                            boolean isCurrentTrack = savedTrack.matches(serviceTrack);
                            if (cacheService.isTracked(url)) {
                                // Has cached file been touched or deleted?
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when the network is available
                                    // and the file exists; otherwise a downloaded entry is marked
                                    // not downloaded.
                                    boolean haveDownload = isNetworkConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!haveDownload) {
                                        cacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveDownload = isNetworkConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (haveDownload) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // Start downloads that are still queued
                                CacheItem.CacheState serviceState = cacheItem.state;
                                // On Wi-Fi, queued downloadable items that are not live streams
                                // are started; a PLAYING or STREAMING state on a row that is not
                                // the service's current track becomes STOPPED.
                                if (isWifiConnected && serviceState == CacheItem.CacheState.QUEUED) {
                                    if (savedTrack.isDownloadable()
                                            && !savedTrack.type.isLiveStream()) {
                                        cacheService.startDownload(savedTrack.uri);
                                    }
                                } else if ((serviceState == CacheItem.CacheState.PLAYING
                                        || serviceState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack)) {
                                    cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Reflect the playback state of the current track
                            if (isServicePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.updateStatus(url, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows whose entry is already
                    // consistent are skipped with continue, so cacheChanged stays false for them.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem savedTrack = activity.playlist.getItem(i);
                        if (savedTrack != null) {
                            String url = savedTrack.uri;
                            if (cacheService.isTracked(url)) {
                                // Has cached file been touched or deleted?
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean haveDownload = isNetworkConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (haveDownload) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean haveDownload = isNetworkConnected
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (haveDownload) {
                                        cacheService.setDownloaded(url, true);
                                    } else {
                                        cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object resultObject) {
            // Rows are redrawn only when the walk changed something and the task was not
            // cancelled.
            Boolean cacheChanged = (Boolean) resultObject;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Mirrors AudioService broadcasts in the controls; every broadcast is dropped while the
     * service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore the message; it isn't for us
                return;
            }
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; after any recognised state the
                // rows are redrawn to show the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing refreshes the controls and stops the blinking, leaving the time
                    // label visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeLabelBlinker != null) {
                            if (timeCurrentView != null) {
                                timeLabelBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused switches to the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeLabelBlinker != null) {
                            timeLabelBlinker.start();
                        }
                        break;
                    // Stopped resets the seek bar and time to zero, stops blinking, and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeLabelBlinker != null) {
                            if (timeCurrentView != null) {
                                timeLabelBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button and resets the position
                    // to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeLabelBlinker != null) {
                            if (timeCurrentView != null) {
                                timeLabelBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                // Missing SEEK_POSITION extras count as 0; without a seek bar only the label is
                // updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = 
                            intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; when the service is stopped and the title is not
                // already no_track, the title is blanked instead, matching the Stopped case.
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change
            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title text.
                String message = intent.getStringExtra(
                        "com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
