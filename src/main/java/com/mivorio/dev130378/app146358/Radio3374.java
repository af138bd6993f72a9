/*
 * A radio playlist screen that lists stations, drives playback through a bound AudioService, and
 * shows now-playing text, elapsed time and play/pause/stop controls. The playlist comes from one
 * of two places. It can be built at once from resource arrays. Otherwise it is loaded or expanded
 * by the Radio3374_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and replace the playlist field. AudioServiceReceiver turns service
 * broadcasts into title, seek bar, button and blink updates, but only while the service plays this
 * activity's playlist. Long-pressing a row offers track info (fetched by background tasks into a
 * dialog), share, and setting the item as a ringtone, notification or alarm sound, which first
 * passes write-settings and storage permission steps. onStart binds the service and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters them.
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
 * The activity is its own click listener for the transport buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every list and control event lands in
 * methods of this class.
 */
public class Radio3374 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog: id 3 is
     * the indeterminate "getting info" progress dialog, id 2 the finished track info dialog.
     */
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry under one of these groups
     * and passes the row position as the item id, and onContextItemSelected dispatches on the
     * group. Ringtone entries use MY_PERMISSIONS_REQUEST_RINGTONE (1) as their group rather than a
     * constant of their own.
     */
    private static final int OPTION_PLAYLIST_MENU_ITEMS = 6;
    private static final int NOTIFICATION_MENU_ITEMS = 2;
    private static final int ALARM_MENU_ITEMS = 3;
    private static final int SHARE_MENU_ITEMS = 4;

    private static boolean enabledByDefault = true;

    /**
     * A single helper shared by every instance of this activity. It is consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * True when the resource arrays describe a playlist that must be expanded. In that case the
     * playlist is loaded or expanded through the manager service, saved in onStop and reloaded in
     * onRestart, instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingForConfigChange;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null until onCreateOptionsMenu finds it, and stays null when
     * the refresh action is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it once the item is found. It is saved and restored across
     * recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Track info dialog state. onPrepareDialog reads these fields to fill the dialog, and
     * onSaveInstanceState/onCreate carry them across recreation so an open dialog reappears with
     * the same text and scroll offset.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. A non-null value means a fetch is pending, and
     * onCreate treats a restored non-null value as a dialog in progress.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * The URI of the last live stream whose info fetch failed with code -3 or -1. When the same
     * URI is requested again, onPrepareDialog skips the network fetch. It is declared volatile so
     * a write made in the fetch listener is visible on other threads.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not resolved yet. onCreate fills it from AppResources, and the share text uses it
     * to look up the app name.
     */
    int themeId = -1;
    /**
     * Name of the shared-preferences file that holds the shuffle and repeat mode names. List
     * position, player state and current track go instead to the activity's own getPreferences
     * file under the three keys below.
     */
    static final String AUDIO_ACTIVITY_PREFERENCES = "com.mivorio.dev130378.app146358.AudioActivity";
    static final String LIST_INDEX_PREFERENCE = "listIndex";
    static final String PLAYER_STATE_PREFERENCE = "playerState";
    static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
    /**
     * Used as the path of every PlaylistExpander this activity builds, both in onCreate and in
     * expandPlaylist.
     */
    static final String PLAYLIST_NAME_PREFIX = "Radio3374/radio_playlist_146358_130378_3374";

    /**
     * The permission flow spans dialogs, the system settings screen and permission callbacks, so
     * the requested sound type and row index are held here until the flow ends. NONE (-1) and item
     * -1 mean nothing is pending.
     */
    private int pendingPermissionType = MY_PERMISSIONS_REQUEST_NONE;
    private int pendingPermissionItem = -1;
    private static final int MY_PERMISSIONS_REQUEST_NONE = -1;
    /**
     * These three values serve as the pending type, as the request code for requestPermissions,
     * and as the selector in the switches that map to RingtoneManager sound types.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen.
     * onActivityResult recognises the return by this code.
     */
    private static final int MY_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen rather
     * than queueing behind it.
     */
    private Toast toast = null;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarTextColorAlt = -536870913;

    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved and restored, and it is compared with the no_track string to decide whether to blank
     * the title when playback stops.
     */
    private String statusText;

    // Audio Service and Playlist
    private Playlist playlist;   // see also recycler
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding marks a bindService call
     * already made, so onStart and playTrack do not bind twice before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheSyncTask cacheTask;
    /**
     * Together these say what to play once both the service and the playlist are ready.
     * autoPlayTrack (the AutoPlayTrack intent extra, -1 for none) takes precedence over
     * startPlaybackPending, which plays index 0.
     */
    private boolean startPlaybackPending;
    private int autoPlayTrack = -1;

    // local caching
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistLoadTask cacheHelper;

    // settings
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // time blinking and progress update
    private boolean titleBlinkOn = false;
    /**
     * Created with the constructing thread's looper, so posted Runnables (track info results,
     * dialog removal) run on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    // broadcast receivers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Receives the AudioService binder. It decides whether the activity adopts the service's
     * playlist or hands its own to the service, then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and get() can yield null. That is why
            // the following steps test audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service that is already paused on this playlist gets the blinking time display
            // right away, matching what the Paused broadcast would do.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Nothing is reconciled until the activity has its own playlist. Playlists that arrive
            // later go through syncServicePlaylist in PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {

                // if playlist is already running, use it
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {

                    // The activity adopts the service's instance so the list highlights what is
                    // really playing. The adapter is switched to the same object so later index
                    // changes show in the rows.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }

                    // otherwise set the new one
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over startPlaybackPending, and both are cleared so a
                // reconnect does not replay. For example, a launch with AutoPlayTrack=4 plays row
                // 4 as soon as the binder arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy nulls
        // it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder, then tells the service which cache data file to use
     * and which one to merge into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio3374_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheHelper is dropped together with the connection.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick alternates the elapsed-time view between visible and invisible. This is the
     * paused-state blink started by startBlinking and ended by stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the shared "listening to" text for one item as title (album, artist, year), joining
     * only the non-empty parts with ", ". The local variable named shoutcast holds item.year. For
     * example, title "Jazz FM" with artist "Ann" and the other parts empty gives "Jazz FM (Ann)".
     * Remote items then get a space and their URI appended. An empty title falls back to the URI,
     * and a null item gives an empty name inside the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasShoutcast) {
                            details += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasShoutcast) {
                            details += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        details += shoutcast;
                    }
                    details += ")";
                    title = details;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemTitle = title;
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Step two of the sound-setting flow. The type and row are stored first because the grant
     * arrives later in onRequestPermissionsResult. Without storage permission, either a rationale
     * dialog runs (OK requests the permission, Cancel or dismissal clears the pending state) or
     * the permission is requested at once, with the type as request code. With permission already
     * granted the item is applied now.
     */
    private void applyWithStoragePermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int what) {
                        switch (what) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio3374.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = MY_PERMISSIONS_REQUEST_NONE;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = MY_PERMISSIONS_REQUEST_NONE;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }

        } else {

            // Request codes map to RingtoneManager types. An unknown code falls through to the
            // reset below without doing anything.
            switch(permissionType) {
                case MY_PERMISSIONS_REQUEST_RINGTONE:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_ALARM_SOUND:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = MY_PERMISSIONS_REQUEST_NONE;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON if it is no older than
     * maxAgeMilliseconds. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers expandPlaylist. onCreate passes 86,400,000 ms (one
     * day), or 0 while restoring a track info dialog.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.action.LOAD", null,
                this, Radio3374_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3374_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from the fetch listeners with the result. The pending fetch is marked finished at
     * once; the dialog fields are then set on the handler's thread, the progress dialog is removed
     * and the info dialog is shown. With stream details the title becomes the item title, two line
     * separators and the song title (for example "Station\n\nTune"). The shoutcast text then lists
     * status, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem origItem, final StreamInfo streamInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(GET_TRACK_INFO_DIALOG_ID);

                    String extra = "";
                    // StreamInfo.empty() is compared by identity. That value and null both mean no
                    // stream details.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String title = streamInfo.getSongTitle();
                        if (title.length() > 0) {
                            title = origItem.title + sep + sep + streamInfo.getSongTitle();
                        } else {
                            title = origItem.title;
                        }
                        trackInfoTitle = title;
                        extra = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        extra += sep;
                        extra +=  getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                streamInfo.uniqueListeners);
                        extra += sep;
                        extra += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        extra += sep;
                        extra += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        extra += sep;
                        extra += getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        trackInfoTitle = origItem.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // Only title, stream details and description can show.
                    trackInfoShoutcast = extra;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = origItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(origItem.uri);
                }
            });
        }
    }

    // the pending fetch is over, as at the start of showTrackInfo
    void clearTrackInfoFields() {
        infoTask = null;
        trackInfoItem = null;
    }

    // a new result opens scrolled to the top, as in showTrackInfo
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // the track info dialog's only button is built in onCreateDialog; nothing to update
    void updateTrackInfoButtons() {
    }

    /**
     * The mode is written to the activity's playlist and to the service's playlist, which may be
     * the same object, so list and player agree. The mode name is then stored under PLAYLIST_MODE.
     * commit writes synchronously. A null or empty message means no toast, which is how the
     * options menu calls this.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        {
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", mode.name());
                    editor.commit();
                }
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same pattern for repeat. The service is told through setRepeatMode instead of a field,
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        {
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
                }
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives. The cancel listener covers back presses and touches outside the dialog.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playback runs and the service plays this activity's playlist.
     * Otherwise play shows, so another screen's playback never shows a pause button here. The
     * buttons are looked up lazily because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // true if the stream differs from the last one that could not be read
    private boolean isNewHtml(String origHtml) {
        boolean isNew = false;
        if (origHtml != null) {
            if (!origHtml.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * False when the cache service is not connected or the name is empty. Otherwise it asks the
     * service for the local path and checks that file on disk.
     */
    private boolean cachedFileExists(String localFile) {
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getLocalPath(localFile)).exists();
    }

    /**
     * Empty messages are dropped before the shared Toast is created.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Step one of the sound-setting flow on devices that need the write-settings grant. OK opens
     * the system screen for this package with request code 50, and the pending type and row wait
     * there until onActivityResult continues the flow. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(final int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionItem = itemIndex;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(intent, MY_WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = MY_PERMISSIONS_REQUEST_NONE;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = MY_PERMISSIONS_REQUEST_NONE;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // syncs the service's playlist with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist. When the service has no
        // playlist, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist no longer matches the activity's previous playlist and
                // is not the same playlist as the new one, the service is playing something else.
                // The method returns without touching it.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The current position is found in the new list. The service's own index is
                    // used only if that row still holds the service's current item. Otherwise the
                    // item is searched by indexOf, then by URI. For example, if the playing stream
                    // sat at index 2 and expansion moved it to 5, indexOfUri finds 5 and it
                    // becomes the new current index.
                    int itemPosition = audioPlaylist.getCurrentIndex();
                    if (itemPosition == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(itemPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            itemPosition = newPlaylist.indexOf(currentItem);
                            if (itemPosition == -1) {
                                itemPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            itemPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(itemPosition)) {
                        newPlaylist.setCurrentIndex(itemPosition);
                    }
                }
                // The service's playback state is copied into the new playlist before handing it
                // over, so rows drawn from it show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * textColor -1 means "take it from the toolbar theme". Otherwise the given color becomes the
     * main color. The alternate color is the theme's accent, with the main color passed as its
     * fallback. Play, pause and stop icons are tinted with SRC_IN, and the title and time texts
     * use the main color.
     */
    private void applyThemeColor(int textColor) {

        if (textColor == -1) {

            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                toolbarTextColor = textColor;
            }
        } else {

            // main text color tracks the toolbar text
            this.toolbarTextColor = textColor;

        }

        toolbarTextColorAlt = this.toolbarTextColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColorAlt = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarTextColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage must be mounted, the row must hold an item, the
     * item must not be a live stream, and a ringtone needs a phone-capable device. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Each failure
     * ends in a long toast, and the result of the service comes back through SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int soundType) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives a save
     * and restore.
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
     * The index is set on the activity's playlist and the item is read through the adapter, so the
     * recycler must already exist. Nothing starts unless both the item and the service are
     * present. The play action carries TRACK_INDEX. trackTitleView is nulled because
     * updatePlaybackUi only rewrites the title while that field is null. If the service is not
     * bound yet, it is bound with the same intent and the UI update waits for onServiceConnected.
     */
    private void playTrack(int itemId) {

        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(itemId);
        }
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", itemId);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted. Any other value throws
     * IllegalArgumentException, which would abort the toast that asked for the name.
     */
    private String getSoundTypeName(int type) {
        int titleId = 0;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Lower-cases the fixed type and adds a suffix, giving "radio_event".
     */
    private static String getEventName() {
        String type = "Radio";
        if (type != null) {
            type = type.toLowerCase();
        }
        return type + "_event";
    }

    /**
     * Builds an empty playlist shell (automatic source, current shuffle order, repeat off, this
     * class's name as id) and parks it in the manager's static slot. The manager service then
     * fills it from the four resource arrays and saves it afterwards. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast. The refresh spinner starts now, or is noted for
     * when the menu exists.
     */
    private void expandPlaylist() {

        Context context = getApplicationContext();
        Intent intent = new Intent(
                "com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.action.EXPAND",
                null,
                context,
                Radio3374_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        String playlistKey = PLAYLIST_NAME_PREFIX;
        playlistExpander.path = playlistKey;

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Playlist playlist = playlistExpander.build();
        Radio3374_PlaylistManager.setCurrentPlaylist(playlist);

        int filesId = R.array.Radio3374_track_files;
        int titlesId = R.array.Radio3374_track_titles;
        int descriptionsId = R.array.Radio3374_track_descriptions;
        int trackTypesId = R.array.Radio3374_track_types;

        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", filesId);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3374_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * The adapter is created on the first call and later only receives the new playlist. The list
     * then scrolls back to the position saved by saveListPosition (0 if none).
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio3374
                );
            recycler.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // restore position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt(LIST_INDEX_PREFERENCE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Pending autoplay starts only if the service is stopped, or is paused on a different
        // playlist, so playback of this playlist is never restarted. autoPlayTrack is cleared in
        // every case. startPlaybackPending is cleared once its branch runs, and when neither is
        // pending the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
            } else return;
            startPlaybackPending = false;
        }
    }

    /**
     * A named file that is separate from the activity's own getPreferences file, which holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
    }

    // get the playlist's current order
    private Playlist.ShuffleMode getPlaybackOrder() {
        // Precedence follows the branches: the activity's playlist mode first, then the service's
        // mode, then SEQUENTIAL when neither exists.
        Playlist.ShuffleMode order = null;
        if (order != null) {
            return order;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * The saved row is the first completely visible one, and NO_POSITION (an empty or unmeasured
     * list) is stored as 0. When a playlist exists, its player state name and current index are
     * stored alongside. refreshPlaylistView reads LIST_INDEX back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREFERENCE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // note that playlist might already be playing, in which case we don't want to "play" it
    private boolean isPlayingPlaylist() {
        // True only when the service exists and holds the same playlist as this activity. Buttons,
        // broadcasts and prev/next all use this test to tell "our" playback from another screen's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The time view is forced visible after stopping, so a blink that ended in its hidden phase
     * does not leave the time invisible.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // work around pre-Android 6 permission model
    private boolean canWriteSettings() {
        // Below API 23 no separate grant exists, so the result is true. From API 23 it is whatever
        // Settings.System.canWrite reports.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = Settings.System.canWrite(Radio3374.this);
            canWrite = granted;
        }
        return canWrite;
    }

    /**
     * With no TelephonyManager the device is treated as phone capable. Otherwise a phone type
     * other than NONE is required, which hides and blocks the ringtone option on devices without
     * telephony.
     */
    private boolean isPhoneCapable() {
        TelephonyManager service = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (service == null )
                ? true
                : (service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout now and the deferred
     * flag is cleared. If it does not, refreshInProgress is set so onCreateOptionsMenu shows the
     * spinner later.
     */
    private void updateRefreshMenu() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the plain refresh icon and clears the deferred flag. It is called on expansion
     * success or error and in onStop.
     */
    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshInProgress = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is filled only when
     * trackTitleView has not been looked up, which playTrack and onStop force by nulling it.
     * progressUpdater is started when playing, and the play/pause buttons follow isPlaying.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static slot, and the service writes it
        // to the same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.action.SAVE",
                null, this, Radio3374_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                "Radio3374_playlist.json");
        Radio3374_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, which the adapter can report for rows no longer bound, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition) {

        // No menu is built for a missing playlist or an out-of-range row.
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        // Every entry carries the row position as its item id, and onContextItemSelected reads the
        // row back from there. Track info is offered only when the row has an item.
        AudioItem audioItem = playlist.getItem(itemPosition);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(OPTION_PLAYLIST_MENU_ITEMS, itemPosition, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry additionally needs telephony, matching the check in setItemAsSound.
        if (ringtoneEnabled && isPhoneCapable()) {
            contextMenu.add(MY_PERMISSIONS_REQUEST_RINGTONE, itemPosition, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(NOTIFICATION_MENU_ITEMS, itemPosition, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(ALARM_MENU_ITEMS, itemPosition, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(SHARE_MENU_ITEMS, itemPosition, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3374_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Return from the system write-settings screen. If writing is now allowed and a request is
        // pending, the flow moves on to the storage permission step. Otherwise the pending request
        // is dropped.
        if (requestCode == MY_WRITE_SETTINGS_PERMISSION_REQUEST) {

            if (canWriteSettings()) {
                if (pendingPermissionType != MY_PERMISSIONS_REQUEST_NONE &&
                        pendingPermissionItem != -1) {

                    applyWithStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = MY_PERMISSIONS_REQUEST_NONE;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {

        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this activity's playlist to the service before starting, so pressing play
        // after browsing another screen's playback switches the service to this list. The track is
        // the playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to the service. Otherwise
            // only the local selection moves and the rows redraw, so nothing starts playing.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode option = getPlaybackOrder();
            if (option == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step. Without
            // a playlist it starts from OFF.
            Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (oldMode) {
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
            }
        }
        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item id -1 is left to the superclass. Any other id is the row position put there by
        // onCreateItemContextMenu.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();

            // Every group except track info goes through this switch. A known group that breaks
            // out without acting still reaches the final return true, so the selection is reported
            // as handled.
            if (groupId != OPTION_PLAYLIST_MENU_ITEMS) {
                switch (groupId) {
                    // Each sound option first checks the write-settings grant. With it, the flow
                    // goes straight to the storage-permission step; without it, the settings
                    // request comes first and onActivityResult continues.
                    case MY_PERMISSIONS_REQUEST_RINGTONE:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                applyWithStoragePermission(MY_PERMISSIONS_REQUEST_RINGTONE, itemId);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_RINGTONE, itemId);
                            }
                            return true;
                        }
                        break;
                    case NOTIFICATION_MENU_ITEMS:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                applyWithStoragePermission(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
                            }
                            return true;
                        }
                        break;
                    case ALARM_MENU_ITEMS:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                applyWithStoragePermission(MY_PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
                            } else {
                                requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
                            }
                            return true;
                        }
                        break;
                    case SHARE_MENU_ITEMS:
                        // Sharing builds the text from the chosen row, falling back to the app
                        // name when the text is empty, and sends it as a plain-text ACTION_SEND. A
                        // missing playlist or row gives an error toast instead.
                        if (shareEnabled) {
                            int error = 0;
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String nowPlayingText = getNowPlayingText(audioItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to,
                                                AppResources.getAppName(this, themeId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    error = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                error = R.string.error_no_playlist;
                            }
                            if (error != 0) {
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            } else if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // Download-then-play: a PendingIntent for the play action is built with track
                    // index, player type, playlist id, manager prefix, title and a pending load
                    // intent, and is handed to the cache service, which fires it when the download
                    // ends. Each PendingIntent gets its own request code from RequestCodes.next(),
                    // so the load and play intents do not replace each other.
                    case 11:
                        // download the item and play it when ready
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestId = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio3374_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio3374_PlaylistManager.createLoadIntent(this,
                                        "Radio3374_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                                if (pendingIntent != null) {
                                    // The connected cache service takes the download directly.
                                    // Otherwise AudioCacheService is started with a DOWNLOAD
                                    // intent that carries the same autoplay PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;

                    // Queues a download without autoplay, through the bound service when present
                    // or a DOWNLOAD intent otherwise. Live streams and items that are not
                    // downloadable are skipped.
                    case 12:
                        // cache the item
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null &&
                                    audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {

                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service. Without it, nothing happens
                        // and the case breaks out.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when the chosen row is the current item of the
                    // playlist the service is playing. Other rows fall through.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                            return true;
                        }
                        break;
                    // Resets the saved playback progress of a row to 0. For the row the service is
                    // currently on, the service is also reset. The rows redraw only when something
                    // was changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean done = false;
                            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playlistActive && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getItemUri(itemId), 0);
                                }
                                done = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(itemId), 0);
                                done = true;
                            }
                            if (done) {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // delete the cached file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;

        } else
            return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio3374_activity_title);

        // The control strip is inflated from a stub. If inflation yields no view, the stub is
        // hidden so no empty space is left.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up controls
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

        // The layout must provide R.id.recycler. It is used without a null check here and in
        // playTrack.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppResources.getThemeId(this);
        }

        boolean showingInfo = false;
        // Restores the track info fields, title and refresh flags written by onSaveInstanceState.
        // The bundle keys must stay identical on both sides.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means a fetch was running when the activity was destroyed.
            // showingInfo makes the reload below pass max age 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is not busy, an expandable playlist is loaded from file (max age
        // 24*60*60*1000 = 86,400,000 ms) and arrives later by broadcast. A plain one is built from
        // the resource arrays and shown at once.
        if (!Radio3374_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio3374_track_types,
                    R.array.Radio3374_track_files
                );
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Playlist is ready to show
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                String playlistKey = PLAYLIST_NAME_PREFIX;
                playlistExpander.path = playlistKey;

                playlistExpander = playlistExpander.fromResources(this, R.array.Radio3374_track_files,
                        R.array.Radio3374_track_titles, R.array.Radio3374_track_descriptions,
                                R.array.Radio3374_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaybackOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();

                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already loading, the playlist arrives through
            // PlaylistManagerReceiver. The flags are set only on a fresh launch, because a restore
            // already brought them back from the bundle.
            if (savedInstanceState == null) {
                final boolean isMedia = Playlist.isExpandable(this,
                        R.array.Radio3374_track_types,
                        R.array.Radio3374_track_files
                    );
                playlistExpandable = isMedia;
                needRefreshAction = isMedia;
            }

            if (Radio3374_PlaylistManager.isExpanding(this)) {
                // Enable refresh action view (task in progress)
                updateRefreshMenu();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // take the text color from the toolbar theme
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it every time
            // it is shown. OK and cancel both clear showingTrackInfo, so a later save does not
            // reopen the dialog.
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog, so the next showDialog builds it afresh.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;
        // Share is pinned to the action bar with its icon when shareMenuVisible is set, and
        // removed otherwise.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now through updateRefreshMenu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshMenu();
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
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a fetch from calling back into a destroyed activity's dialogs. The
        // service reference is dropped with it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean done = false;

        switch (itemId) {

            // The list position is saved before re-expanding, so refreshPlaylistView can scroll
            // back to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            // The shuffle items leave done false, so after switching mode they are also passed to
            // the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;

            // Share text comes from the service's current track when there is one, skipping the
            // no_track placeholder and adding the URI for remote items. Otherwise it comes from
            // the playlist's current row, and as a last resort it names the app.
            case R.id.share:
                done = true;
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)) ) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {

                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to, AppResources.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
        }

        if (!done) {
            // Items not handled here go to the superclass, and its result is returned.
            return (super.onOptionsItemSelected(item)) ? true : false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved every time the activity leaves the foreground, not only when
        // it stops.
        saveListPosition();
        retainingForConfigChange = false;
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation. That is where the info
     * dialog gets its text and the progress dialog starts its fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case TRACK_INFO_DIALOG_ID:
                // Each section (artist, album, year, stream details, description) follows one
                // rule: a non-empty value shows its heading, divider and text, and an empty value
                // hides all three. The title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String title = trackInfoTitle;
                            if (title == null || title.length() <= 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            titleTextView.setText(title);
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll restore is posted so it runs after layout has
                                // measured the description. Only this branch restores scrolling,
                                // so a dialog without a description opens at the top.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                // Live streams fetch stream details with StreamInfoTask, unless the URI is the
                // last one that failed, in which case the basic info appears without a fetch.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {

                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo != null ? streamInfo : StreamInfo.empty());
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Error codes -3 and -1 record the URI as bad, so the next
                                    // request for it skips the fetch. Every error still shows the
                                    // dialog with empty stream details.
                                    switch (code) {
                                        case -3:
                                        case -1:
                                            lastBadHtml = url;
                                    }
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask shoutcastInfoTask = new StreamInfoTask(listener);
                            infoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Other items fetch tag info with the listener built from this activity
                        // and the item. Assets are read from an AssetFileDescriptor, remote items
                        // by URI.
                        trackInfoItem = audioItem;
                        TrackInfoListener listener = new Radio3374$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String filename = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;

                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "tracks" and URI "a.mp3" open
                                // "tracks/a.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    filename = folderName + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, and the progress dialog is
                    // removed in a posted Runnable rather than during this call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes are the same values as the pending types. A grant applies the stored
        // row. An empty result array, for a cancelled request, applies nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingPermissionType = MY_PERMISSIONS_REQUEST_NONE;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When an expandable playlist's activity comes back, the manager's last status decides the
        // next step: EXPANDED re-expands from resources, and SAVED reloads the file with a one-day
        // (86,400,000 ms) age limit.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio3374_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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
        // Marks the retain call that comes with a configuration change. onPause clears the mark
        // again.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is read from the live ScrollView only while the dialog shows.
        // Otherwise the field keeps its last value.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags and playlist type go into the bundle so onCreate can rebuild the menu
        // state without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding happens only once: serviceBinding stays set until onStop, so a quick stop/start
        // does not stack bindings. The START action carries player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every onStart/onStop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Catches up the UI when the service was already bound. The first connection updates it
        // again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Radio3374_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped and looked up again on the next use. Nulling trackTitleView
        // also lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the control strip background alone. The text color is applied in
        // every case, and -1 there means the toolbar theme's color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // This task syncs the known media states with the file system
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        Radio3374 activity;

        /**
         * Runs off the main thread and reads the activity's playlist and both services directly.
         * It returns whether any cache entry changed so onPostExecute knows to redraw. The loop
         * stops early when the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(final Object... args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The result of NetworkState.isAvailable() gates every file-existence check, and
                // downloads are started only when Wi-Fi is connected.
                boolean storageAvailable = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service plays another playlist, the current track is
                    // AudioItem.empty(), so no row counts as the current track.
                    if (playlistActive) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean forCurrentTrack = item.matches(currentTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                boolean fileExists = false;
                                // A row marked downloaded whose file is gone is unmarked. A row in
                                // the DOWNLOADED state but not yet flagged is flagged if the file
                                // exists, or reset to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    fileExists = storageAvailable && activity.cachedFileExists(url);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = storageAvailable && activity.cachedFileExists(url);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading only on Wi-Fi. A PLAYING or
                                // STREAMING entry that is not the current track of the active
                                // playlist is set to STOPPED.
                                if (downloadAllowed && cacheState ==
                                        CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistActive || !forCurrentTrack)) {
                                    activity.audioCacheService.updateStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set as the current item if it's the current item
                            if (playlistActive && forCurrentTrack) {

                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.updateStatus(url, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.updateStatus(url, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // set items based on file system
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                boolean fileExists = false;
                                if (cacheItem.downloaded) {
                                    fileExists = storageAvailable && activity.cachedFileExists(url);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    fileExists = storageAvailable && activity.cachedFileExists(url);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Rows redraw only for an uncancelled run that changed something and while the
            // recycler still exists.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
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
     * Applies the manager service's results. A loaded or expanded playlist replaces the activity's
     * playlist but keeps the current repeat mode and shuffle order. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Captured before the swap: the service counts as playing this playlist if it has
                // none at all, or if its playlist is the same as the one about to be replaced.
                boolean playlistActive = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is kept from the old playlist, and shuffle comes from getPlaybackOrder,
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist savedMediaPlaylist = Radio3374_PlaylistManager.getCurrentPlaylist();

                if (savedMediaPlaylist != null) {
                    playlist = savedMediaPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new playlist is synced with the service, shown, and saved again. If the
                    // service was on the old playlist it switches to the new one, and a paused
                    // service gets the blinking time display.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved file, or one older than the age limit, so the playlist is rebuilt from
                // the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean playlistActive = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist expandedPlaylist = Radio3374_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion was started with SAVE_AFTER_EXPANDING, so no save happens here. The
                // spinner is hidden whether or not a playlist arrived.
                hideRefreshProgress();

            } else if ("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev130378.app146358.Radio3374.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra(
                        "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name. Only an expansion error
                    // changes the UI, by hiding the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls never reflect someone else's playback.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name. Preparing shows pause and zeroes the
                // time. Stopped resets the bar, shows play and blanks a real title. Playing
                // refreshes the UI. Paused shows play and starts blinking. After each state change
                // the rows redraw so each row shows its state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(statusString);
                switch (playbackState) {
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
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // A missing position extra reads as 0 and shows "0:00". Without a seek bar
                    // only the time text changes.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track. When the service is stopped and a real
                // title is showing, the text is blanked instead, matching the Stopped state
                // handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title until the next title or
                // state broadcast.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
