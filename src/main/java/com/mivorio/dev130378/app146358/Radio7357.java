/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService and shows that service's state in the play, pause and stop controls. The
 * playlist is either built straight from resource arrays or, when it can be expanded, loaded or
 * expanded by Radio7357_PlaylistManager, which reports back by local broadcast to
 * PlaylistManagerReceiver; that receiver adopts the new list and syncs it with the service.
 * onStart binds the service and registers the receivers, and onStop undoes both, so service calls
 * and broadcasts only reach the activity between those two calls. Track details use two dialogs: a
 * context-menu choice stores pendingTrack and opens a progress dialog, onPrepareDialog starts a
 * fetch task, and the fetch callbacks fill the track fields and open the info dialog. Setting a
 * track as a system sound first checks the write-settings permission, then the storage permission,
 * and then starts SetRingtoneService.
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
import android.text.format.DateUtils;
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
 * The activity serves as click listener for the control buttons and as item-click and context-menu
 * listener for the list rows; setupList passes it to PlaylistAdapter in all three roles.
 */
public class Radio7357 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable reads
     * it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();


    /**
     * Holds STREAM only until onStart replaces it with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcast;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindRequested covers the gap between bindService and the connection callback, so onStart and
     * playTrack do not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoadTask loadTask;
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Value that the blink timer applies on its next tick before flipping it, so the time view
     * alternates between visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private Toast toast = null;
    /**
     * -1 means not resolved yet; onCreate fills it from AppResources.getThemeId, and the share
     * code passes it to getAppName.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xDF (223 of 255). applyToolbarTheme replaces both colors once the
     * toolbar theme or palette swatch is known.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * The refresh menu item exists only after onCreateOptionsMenu, so startProgressWhenReady
     * records a spinner request made before that; needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True when the resource arrays describe a playlist that must be expanded; it enables file
     * loading on create and restart and saving on stop.
     */
    private boolean playlistExpandable;

    /**
     * Switches for the context menu: each entry is added only when its flag is set, and
     * onContextItemSelected checks the same flag again. With the values set here only the share
     * and track-info entries are added.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Sound request that waits behind a permission dialog. The type is the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and also serves as the permission request code; -1 in
     * either field means nothing is waiting.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, with -1 for none. It is
     * used once, either by setupList or by onServiceConnected, whichever finds both a playlist and
     * a service first, and is then reset.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted from
     * fetch callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track-info dialog is open; it is saved across recreation, and while it is set
     * onCreate loads the playlist file with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Values that onPrepareDialog shows in the info dialog; an empty or null value hides that row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched. onSaveInstanceState stores it, so after recreation
     * onCreate restores it and the progress dialog's onPrepareDialog starts the fetch again.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog, read from the live view when saving and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URL of a stream whose metadata fetch failed with code -3 or -1; isNewUrl returns false for
     * it, so the next request shows the info dialog without fetching. It is volatile so a write
     * from a fetch callback is seen by reads on the UI thread.
     */
    volatile String lastBadHtml;

    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
    /**
     * Key under which needRefreshAction is saved; SAVE_PLAYLIST_EXPANDABLE holds
     * playlistExpandable.
     */
    private static final String SAVE_EXPANDABLE = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Connection to AudioService: on connect it hands over or adopts the playlist and runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through a reference; if that reference is already
            // cleared, audioService stays null, and the null checks below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Brings the controls up to date before the playlist exchange, so a track that is
            // already playing shows its title and position at once.
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Without a local playlist, for example while the manager is still loading, there is
            // nothing to sync; PlaylistManagerReceiver does the service sync when the list
            // arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist newPlaylist = audioService.getPlaylist();
            // An empty service gets this activity's playlist. Player type 3 is the value this
            // activity sends in every play request, and auto-play is turned off so that handing
            // over a list does not start sound.
            if (newPlaylist == null || newPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(newPlaylist)) {
                playlist = newPlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlaylist);
                }
            }
            // An explicit track wins over autoPlayFirst. Both are reset after one use, so a later
            // reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag clears here; bindRequested stays as it is until onStop.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the cache service works on "audio_cache.dat" and merges the entries
            // from this screen's cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Radio7357_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping loadTask here means a later load cannot use a cache service that has gone.
            loadTask = null;
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position in the seek bar (when one is cached) and the time text. A
     * position of -1 shows "0:00". The runnable posts itself again after 1000 ms only while the
     * service reports playing, so the polling ends by itself after a pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Drops the finished lookup and its pending track (used by the track-info helpers). */
    void cancelTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** The info dialog opens scrolled to the top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** Closes the "getting track info" dialog. */
    void hideTrackInfoProgress() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Builds the share text for one item. Title "Song" with album "A", no artist and year "2001"
     * becomes "Song (A, 2001)"; a remote item also gets a space and its URI. An item without a
     * title uses its URI alone, and the result is wrapped in the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The separators depend on which parts exist, so no leading or doubled ", "
                // appears: artist and year alone give "(B, 2001)", and a year alone gives
                // "(2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for a sound request. It records the request first so that dialog
     * callbacks and onRequestPermissionsResult can resume it. Without storage permission it either
     * explains and asks, or asks at once, using the type as request code, and returns; with the
     * permission it sets the sound at once and clears the record.
     */
    private void setSoundWithStoragePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type is the request code, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(Radio7357.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                // Cancel, or any button other than OK, drops the waiting request
                                // so a later grant does nothing.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;

                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // Menu types map to sound types: 1 stays 1, 2 stays 2, and 3 (alarm) becomes 4, the value
        // setSound and soundTypeName expect. For example, an alarm request on row 5 calls
        // setSound(5, 4).
        switch (type) {
            case 1:
                setSound(position, 1);
                break;
            case 2:
                setSound(position, 2);
                break;
            case 3:
                setSound(position, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is newer than
     * maxAgeMillis; a max age of 0 forces a new expansion. The answer comes as PLAYLIST_LOADED,
     * where the file is adopted, or PLAYLIST_NOT_LOADED, where expandPlaylist runs.
     */
    private void setPlaylistFileLoad(long maxAgeMillis) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.action.LOAD");
        intent.setClass(this, Radio7357_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7357_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a stream-info fetch, called from StreamInfoReceiver and from onPrepareDialog
     * when the URL is known to fail. The task and pending item are cleared first, so a state save
     * that follows will not restart the fetch; the dialog work is posted to the handler so it runs
     * on the UI thread.
     */
    void showTrackInfo(final AudioItem info, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String statusStr = "";
                    // StreamInfo.empty() is compared by identity, so only that exact instance
                    // counts as "no data"; any other instance fills the status block.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A known song title goes under the station title with a blank line
                        // between them, so "Station" and "Song" become "Station", an empty line
                        // and "Song"; with no song title only the station title is shown.
                        trackTitle = streamInfo.getSongTitle().length() > 0 ? info.title
                                + sep + sep
                                + streamInfo.getSongTitle() : info.title;
                        // Five lines, one each for online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        statusStr = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        trackTitle = info.title;
                    }
                    trackShoutcast = statusStr;
                    // Streams carry no tag fields, so these are cleared and onPrepareDialog hides
                    // the artist, album and year rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewUrl(info.uri);
                }
            });
        }
    }

    /**
     * Shuffle has to be set on both the activity's playlist and the service's playlist, because
     * they can be different instances. The mode is stored by name under PLAYLIST_MODE in the
     * shared audio preferences; the toast is shown only when text is given, which is why the
     * options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service gets the mode through setRepeatMode. The
     * mode is stored under REPEAT_MODE and a toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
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
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button code. Back or a
     * touch outside the dialog goes to the cancel listener instead, so both listeners must clear
     * any waiting state.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }

    /**
     * The pause button shows only when playback is running and the service holds this screen's
     * playlist; in every other case the play button shows. Both views are looked up the first time
     * they are needed and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First permission step on API 23 and up: after confirmation it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult checks
     * again and moves on to the storage check. Cancelling clears the waiting request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Gives the service a freshly loaded playlist without losing its place. If the service list
     * neither matches the current playlist nor is the same playlist as newPlaylist, the method
     * returns and the service is left alone. If it is the same list, the current index is
     * recovered from the service, checked against the current item, and then looked up by item and
     * finally by URI. The player state is copied before the list is handed over.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newTrack = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when the item at that index is the item
                    // the service is actually playing; otherwise the lookup by item and then by
                    // URI finds the track in the new list, giving -1 when it is not found.
                    if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            newTrack = newPlaylist.indexOf(newItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a fast series of mode changes replaces the text on screen instead of
     * queueing a toast for each change.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no palette color, and the icon color then comes from the toolbar
     * theme's text color. The tint starts equal to the icon color and becomes the theme accent
     * when a toolbar theme exists. The icon color is applied with SRC_IN to the play, pause and
     * stop images and as text color to the title and time.
     */
    private void applyToolbarTheme(int muteTextColor) {
        if (muteTextColor == -1) {
            int toolbarRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarRes));
            }
        } else {
            this.iconColor = muteTextColor;
        }
        this.tintColor = iconColor;
        int toolbarRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarRes), iconColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Needs mounted external storage and a valid row. Live streams cannot become a sound, and a
     * ringtone (type 1) is refused on devices without telephony. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the type; its outcome comes back as the RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent playerService = new Intent(Radio7357.this, SetRingtoneService.class);
                        playerService.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                        playerService.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        playerService.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(playerService);
                    }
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
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view the first time it is needed; after onStop clears cached views it is
     * found again.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, then takes the item from the adapter, so the row shown decides
     * whether there is anything to play. It needs a connected service: the playlist is handed over
     * and a play request with TRACK_INDEX is started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playerService = new Intent(audioService.getPlayAction(),
                    null,
                    Radio7357.this,
                    audioService.getClass());
            playerService.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
            startService(playerService);
            // Clearing the cached title view makes refreshPlaybackUi, which sets the title only
            // while the view is null, write the new track's title.
            titleView = null;
            // startService alone does not give the activity a reference, so an unbound activity
            // also binds, and onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is stored even when no title view exists yet, so it is saved with the instance
     * state and restored after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Takes the mapped sound types 1, 2 and 4; setSound is called only with those values, and any
     * other value throws.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion: a placeholder playlist with this screen's path, id and modes
     * becomes the manager's current list, and the EXPAND request carries the four resource arrays
     * and the file name, with saving turned on. The refresh spinner starts here, and
     * PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent playlistService = new Intent("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio7357_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio7357/radio_playlist_146358_130378_7357";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio7357_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistService.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio7357_track_files);
        playlistService.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio7357_track_titles);
        playlistService.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio7357_track_descriptions);
        playlistService.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio7357_track_types);
        playlistService.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                "Radio7357_playlist.json");
        playlistService.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistService);
        startRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist. The scroll
     * position saved by saveListState is restored. Auto-play runs only when the service is
     * stopped, or paused on a different playlist, so a paused or playing list of this screen is
     * not interrupted; without a service the request waits for onServiceConnected.
     */
    private void setupList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio7357));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist current = audioService.getPlaylist();
                boolean isOurPlaylist = playlist.isSamePlaylist(current);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist current = audioService.getPlaylist();
                boolean isOurPlaylist = playlist.isSamePlaylist(current);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was asked for, so the reset of autoPlayFirst below is skipped.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences file shared by the audio screens, holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Mode lookup order: local playlist, then service, then SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, for setupList to
     * restore. With a playlist it also stores the player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; the controls and the service receiver use it to ignore other screens'
     * playback.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Ends the blink with the time view visible, since the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 (M) no runtime grant exists for system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null
                && telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the progress view in the refresh item; if the menu is not built yet, the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not show a spinner left over
     * from an earlier request.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track it sets the title
     * (only when no title view is cached), shows the position and starts the polling runnable
     * while playing; without one it shows "0:00". The buttons are updated last.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever list is its current one, so this playlist is published first and
     * the SAVE request follows; completion comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent playlistService = new Intent("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.action.SAVE",
                null, this, Radio7357_PlaylistManager.class);
        playlistService.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7357_playlist.json");
        Radio7357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistService);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * False for null and for the URL stored in lastBadHtml, so a stream that failed before is not
     * fetched again.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as item id and the action as group id (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), and onContextItemSelected reads both back. A row without
     * an item gets a generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs telephony, so the entry is left out on devices without it.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7357_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen; Android reports no grant for it, so the permission
     * is checked again. When it is granted and a request is waiting, the storage step runs next;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play sends the current index of this playlist (0 when there is none) and player
                // type 3, after handing the playlist to the service so it plays this screen's
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playerService = new Intent(audioService.getPlayAction(),
                        null,
                        Radio7357.this,
                        audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                playerService.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                playerService.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(playerService);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent playerService = new Intent(audioService.getPauseAction(),
                        null,
                        Radio7357.this,
                        audioService.getClass());
                startService(playerService);
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent playerService = new Intent(audioService.getStopAction(),
                        null,
                        Radio7357.this,
                        audioService.getClass());
                startService(playerService);
            }
            return;
        }
        // When the service holds this playlist, previous goes through the service; otherwise only
        // the local cursor moves and the list redraws to show the new current row.
        if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent playerService = new Intent(audioService.getPreviousAction(),
                    null,
                    Radio7357.this,
                    audioService.getClass());
                startService(playerService);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent playerService = new Intent(audioService.getNextAction(),
                    null,
                    Radio7357.this,
                    audioService.getClass());
                startService(playerService);
            } else if (playlist != null) {
                // MANUAL advance mode marks this as a user step, as opposed to reaching the end of
                // a track.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
        if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position and the group id holds the action. An id of -1 is not
        // a row entry and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int cat = item.getGroupId();
        switch (cat) {
            // Sound entries check their flag again, then the write-settings permission, then
            // storage permission; the requested type and row stay stored until a step is granted
            // or refused.
            case 1:
                if (!ringtoneEnabled) return true;
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            case 2:
                if (!notificationEnabled) return true;
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            case 3:
                if (!alarmEnabled) return true;
                if (canWriteSettings()) {
                    setSoundWithStoragePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            // Shares the row's formatted text as plain text through the system chooser; the
            // app-name text is the fallback when the formatted text is empty.
            case 4: {
                if (!shareEnabled) return true;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        String text = getNowPlayingText(item2);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                AppResources.getAppName(this, defaultColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    return true;
                }
                return true;
            }
            // Records the row for the fetch and opens the progress dialog; onPrepareDialog then
            // chooses and starts the fetch task.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrack = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Download and then play: a PendingIntent for the PLAY request carries the index,
            // player type, playlist id, manager action prefix, title and a PendingIntent that
            // reloads the playlist file. The cache service fires it when the download is done.
            // Each PendingIntent gets its own request code from RequestCodes.next(), because
            // Android treats intents that differ only in extras as the same PendingIntent.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int id = RequestCodes.next();
                        Playlist newPlaylist = playlist;
                        String title = item2.title;
                        Intent playerService = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                        playerService.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                        playerService.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        if (newPlaylist != null) {
                            playerService.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", newPlaylist.id);
                        }
                        playerService.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio7357_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playerService.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio7357_PlaylistManager.createLoadIntent(this, "Radio7357_playlist.json");
                        playerService.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent result = PendingIntent.getService(this, id, playerService, 0);
                        if (result != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the play PendingIntent starts it.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, result);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", result);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Plain download without playing: the direct call when bound, otherwise a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; while it is unbound the choice does
            // nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the service's playlist
            // and that playlist is this one; any other row is ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isAudioPlaying = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            isAudioPlaying = true;
                        }
                    }
                    if (isAudioPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playerService = new Intent(audioService.getPauseAction(),
                            null,
                            Radio7357.this,
                            audioService.getClass());
                        startService(playerService);
                        return true;
                    }
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isAudioPlaying = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            isAudioPlaying = true;
                        }
                    }
                    if (isAudioPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playerService = new Intent(audioService.getStopAction(),
                            null,
                            Radio7357.this,
                            audioService.getClass());
                        startService(playerService);
                    }
                }
                return true;
            }
            // Resets saved progress to 0. For the track playing now the player is reset too; for
            // any other row only the cache progress is reset, which needs the cache service. The
            // list redraws when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        needReset = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(position), 0);
                        needReset = true;
                    }
                    if (needReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7357_activity_title);

        // The control layout is inflated into the stub; an inflated id of NO_ID makes the inflated
        // root keep its own id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        int musicLayoutId = R.layout.radio_controls;
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(musicLayoutId);
            musicControlsStub.setInflatedId(View.NO_ID);
            View result = musicControlsStub.inflate();
            if (result == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // Fixed size lets RecyclerView skip relayout when adapter contents change, which happens
        // on every notifyDataSetChanged from the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppResources.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog fields, status text and refresh flags. A saved pendingTrack means a
        // fetch was running, which also makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean(SAVE_START_PROGRESS_WHEN_ACTIONBAR_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_EXPANDABLE);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is idle, an expandable list is loaded from file (with a max age of a
        // day, or 0 when track info is involved) and arrives through the receiver; a fixed list is
        // built from the resource arrays here. While the manager is busy its result will arrive by
        // broadcast, so only the flags are set and the spinner is shown for an expansion.
        if (!Radio7357_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7357_track_types, R.array.Radio7357_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                setPlaylistFileLoad((showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio7357/radio_playlist_146358_130378_7357";
                builder = builder.fromResources(this, R.array.Radio7357_track_files,
                        R.array.Radio7357_track_titles,
                        R.array.Radio7357_track_descriptions,
                        R.array.Radio7357_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio7357_track_types, R.array.Radio7357_track_files);
            }
            if (Radio7357_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's text color, because the palette swatch may arrive later
        // through onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two dialogs. The info dialog's view is kept in trackInfoView so onPrepareDialog
     * can fill it, and both OK and cancel clear showingTrackInfo. Cancelling the progress dialog
     * cancels the running fetch and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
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
                    }).create();
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is either removed or forced into the action bar. The refresh item is kept
        // only when needRefreshAction is set, and a spinner requested before the menu existed
        // starts now.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (!shareVisible) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback does not show a dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items marked unhandled also go to the superclass, which may own them; the shuffle items
     * always go on, the repeat items only without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and adds the URI for a remote item. Without a current service track
                // it uses the playlist's current item, and as a last resort the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        AppResources.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playerService = new Intent(audioService.getStopAction(),
                        null,
                        Radio7357.this,
                        audioService.getClass());
                    startService(playerService);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause so setupList can restore it after recreation or a
        // return.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The dialog is reused, so every showing writes the stored fields again. Each optional
        // section (artist, album, year, stream status, description) shows its heading, divider and
        // text only when its value is non-empty.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackTitle;
                    // A missing or empty title shows the track_has_no_title text instead of an
                    // empty header.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                View labelHeading = trackInfoView
                    .findViewById(R.id.artist_heading);
                View labelLine = trackInfoView.findViewById(R.id.artist_line);
                TextView labelText = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
                String label = trackArtist;
                if (label != null && label.length() > 0) {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(label);
                        labelText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }

                labelHeading = trackInfoView.findViewById(R.id.album_heading);
                labelLine = trackInfoView.findViewById(R.id.album_line);
                labelText = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
                label = trackAlbum;
                if (label != null && label.length() > 0) {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(label);
                        labelText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }

                labelHeading = trackInfoView.findViewById(R.id.year_heading);
                labelLine = trackInfoView.findViewById(R.id.year_line);
                labelText = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
                label = trackYear;
                if (label != null && label.length() > 0) {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(label);
                        labelText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }

                labelHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                labelText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                label = trackShoutcast;
                if (label != null && label.length() > 0) {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(label);
                        labelText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }

                labelHeading = trackInfoView
                    .findViewById(R.id.description_heading);
                labelLine = trackInfoView.findViewById(R.id.description_line);
                labelText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
                label = trackDescription;
                if (label != null && label.length() > 0) {
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.VISIBLE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.VISIBLE);
                    }
                    if (labelText != null) {
                        labelText.setText(label);
                        labelText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the ScrollView cannot scroll before the new
                        // description has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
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
                    if (labelHeading != null) {
                        labelHeading.setVisibility(View.GONE);
                    }
                    if (labelLine != null) {
                        labelLine.setVisibility(View.GONE);
                    }
                    if (labelText != null) {
                        labelText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch: live streams use StreamInfoTask unless the URL failed before,
            // assets use AssetInfoTask with an opened file descriptor, and other items use
            // RemoteInfoTask. A null pendingTrack closes the progress dialog.
            final AudioItem info = pendingTrack;
            if (info != null) {
                if (info.type.isLiveStream()) {
                    if (isNewUrl(info.uri)) {
                        pendingTrack = info;
                        StreamInfoReceiver receiver = new StreamInfoReceiver(info);
                        StreamInfoTask task = new StreamInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{info.uri});
                    } else {
                        showTrackInfo(info, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = info;
                    RemoteInfoReceiver receiver = new RemoteInfoReceiver(info);
                    if (info.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String assetPath = info.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder, so folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the info dialog still opens with the
                            // playlist's title and description and no tags.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackTitle = info.title;
                                        trackShoutcast = "";
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackDescription = info.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{info.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the waiting menu type; a grant maps it to sound type 1, 2 or 4 for the
     * stored row. The waiting request is cleared whether the grant came or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an expanded but unsaved list is expanded
        // again, and a saved one is reloaded if older than a day.
        if (!playlistExpandable) return;
        AdHelper.reset();
        PlaylistStatus status = Radio7357_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            setPlaylistFileLoad(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog, because the stored field is only updated
        // here and on open.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTIONBAR_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_EXPANDABLE, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with a START intent unless already bound or waiting. The three local
     * receivers are created and registered only when none exists, so they match the unregistering
     * in onStop. The controls are refreshed at the end in case the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerService = new Intent("com.mivorio.dev130378.app146358.audio.action.START",
                    null, Radio7357.this, AudioService.class);
            playerService.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expanded list is saved on stop, unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio7357_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start; stopping the
        // refresh action also clears any deferred spinner.
        titleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int actionTextColor) {
        // A swatch color of -1 leaves the control background as it is, while the text color is
        // applied in all cases.
        if (mutedColor != -1) {
            this.toolbarColor = mutedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(actionTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receives the stream metadata for a live stream and shows it.
    private class StreamInfoReceiver implements StreamInfoTask.FetchListener {
        private final AudioItem item;

        StreamInfoReceiver(AudioItem info) {
            item = info;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            // Passes the fetched metadata to the shared display step.
            showTrackInfo(item, streamInfo);
        }

        @Override
        public void onError(String url, int code) {
            // Codes -3 and -1 keep the url, so that stream is not asked again.
            if (code == -3 || code == -1)
                lastBadHtml = url;
            // Even after a failure the info dialog opens, showing the playlist fields only.
            showTrackInfo(item, StreamInfo.empty());
        }
    }

    // Receives the tags of a file or asset track and shows them.
    private class RemoteInfoReceiver implements TrackInfoListener {
        private final AudioItem item;

        RemoteInfoReceiver(AudioItem info) {
            item = info;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Nothing read (null) leaves every tag empty.
            final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                    artist = info != null ? info.artist : null, year = info != null ? info.year : null;
            // Cleared before posting, so a state save before the post runs does not store the
            // finished request.
            trackInfoTask = null;
            pendingTrack = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // An empty tag title falls back to the playlist title, so an untagged file
                        // with the playlist title "Intro" still shows "Intro".
                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Background pass that brings each tracked cache entry in line with the files on disk and with
     * what the service plays. owner must be set before execute. The result is true when something
     * changed, and onPostExecute then redraws the list unless the task was cancelled; the loops
     * stop early on cancellation.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio7357 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean needNotify = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // cacheAvailable controls whether local files can be checked at all;
                // downloadAllowed, meaning Wi-Fi is connected, controls whether queued downloads
                // start.
                boolean cacheAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isWifiConnected();
                if (owner.audioService != null) {
                    // When the service holds another playlist, the current track is
                    // AudioItem.empty(), so no row here counts as playing.
                    boolean correctPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentAudioTrack = correctPlaylist ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentTrack = item.matches(currentAudioTrack);
                        if (owner.cacheService.isTracked(url)) {
                            CacheItem ci = owner.cacheService.getCacheItem(url);
                            // An entry marked downloaded whose file is missing, or that cannot be
                            // checked, loses that mark.
                            if (ci.downloaded) {
                                boolean fileExists = false;
                                if (cacheAvailable) {
                                    if (owner.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(
                                                owner.cacheService.getLocalPath(url));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        needNotify = true;
                                    }
                                } else {
                                    owner.cacheService.setDownloaded(url, false);
                                    needNotify = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheAvailable) {
                                    if (owner.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(
                                                owner.cacheService.getLocalPath(url));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    owner.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // Queued entries start downloading only on Wi-Fi and only for
                            // downloadable items that are not live streams. An entry still shown
                            // as PLAYING or STREAMING that is not the current track becomes
                            // STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!correctPlaylist || !isCurrentTrack)) {
                                owner.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                needNotify = true;
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (correctPlaylist && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                needNotify = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                needNotify = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; entries that need no change skip
                    // the notify flag.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (owner.cacheService.isTracked(url)) {
                            CacheItem ci = owner.cacheService.getCacheItem(url);
                            if (ci.downloaded) {
                                boolean fileExists = false;
                                if (cacheAvailable) {
                                    if (owner.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(
                                                owner.cacheService.getLocalPath(url));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    owner.cacheService.setDownloaded(url, false);
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (cacheAvailable) {
                                    if (owner.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        File file = new File(
                                                owner.cacheService.getLocalPath(url));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    owner.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            needNotify = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(needNotify);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needNotify) {
            // A cancelled task and an activity whose list is gone both skip the redraw.
            if (!isCancelled() && needNotify && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns service broadcasts into control, title and time updates. Everything is ignored unless
     * the service holds this screen's playlist, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing resets the seek bar and time and shows the pause button before
                    // playing starts, so the button does not flip after the user taps play.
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
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the last time and makes it blink until playback starts or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows show per-track state, so the list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the track title, so they show until the next title change.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlist manager results. A loaded or expanded list replaces the current one while
     * keeping the current repeat and shuffle modes; a failed load starts an expansion; only an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean setPlaylistOnService;
            if ("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only if
                // it has none or already holds this screen's list, so playback of another screen's
                // list is kept.
                setPlaylistOnService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist keeps the current repeat and shuffle settings, whatever the
                // file held.
                Playlist.RepeatMode repeatMode2 = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist newPlaylist = Radio7357_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    // The sync comes first so the service can match the new list by id, and the
                    // list view and the file save follow.
                    syncPlaylists(playlist);
                    setupList();
                    savePlaylistFile();
                    if (setPlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused track of this list blinks again, because the new list may arrive
                    // after onServiceConnected already checked.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                setPlaylistOnService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode2 = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist newPlaylist = Radio7357_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncPlaylists(playlist);
                    setupList();
                    if (setPlaylistOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager has no current list.
                stopRefreshAction();
            } else if ("com.mivorio.dev130378.app146358.Radio7357.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error ends the spinner; load and save errors leave the
                    // screen as it is.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
