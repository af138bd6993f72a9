/*
 * Shows a radio playlist with play, pause and stop controls, and drives a bound playback service
 * and a bound cache service from it. The playlist is either built from resource arrays in onCreate
 * or requested from the playlist manager service. The manager's result arrives in
 * PlaylistManagerReceiver, replaces the playlist field, is pushed to the service by
 * syncServicePlaylist and is shown by refreshPlaylistView. Playback broadcasts reach
 * AudioServiceReceiver, which updates the title, elapsed time and buttons. onStart binds the
 * service and registers the receivers; onStop saves, unbinds and unregisters, so the connection
 * and receiver fields are live only between those calls.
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
 * The activity passes itself to the PlaylistAdapter constructor and acts as the click listener for
 * the control buttons. It also handles row clicks and row context menus, whose group ids
 * onContextItemSelected turns back into actions.
 */
public class Radio52290 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. One is the details
     * dialog; the other is the indeterminate progress dialog shown while details are fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_TRACK_INFO_DIALOG = 3;

    private static boolean enabled = true;

    /**
     * Stays -1 until onCreate replaces it with AppResources.getThemeId. It is later passed to
     * AppResources.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) held while a permission prompt or the
     * system settings screen is open; -1 means nothing is pending. It is set before any prompt so
     * the asynchronous callbacks can finish the request.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track to set as a sound, paired with pendingPermissionType; -1 when
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved under StatusText and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private PlayerType streamType = PlayerType.STREAM;

    // Broadcast receiver and associated objects
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is filled and registered in onStart only while it is null, and is
     * unregistered and nulled in onStop. A second onStart without an onStop in between therefore
     * does not register the receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created once and reused by showToast, so a new message replaces the text of the toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset; both skip that work while it is null.
     */
    private View trackInfoView;

    /**
     * Starting text colour. applyThemeColors overwrites it from the toolbar theme or from the
     * swatch colour it is given.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Starting tint. applyThemeColors resets it to textColor and then to the toolbar theme's
     * accent when a theme is found.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack checks it to
     * decide between binding and refreshing the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind again while a connection is
     * still on its way; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private boolean canSetRingtone = false; // True if OK to set ringtone
    private boolean canSetNotificationSound = false; // True if OK to set notification sound
    private boolean canSetAlarmSound = false; // True if OK to set alarm sound
    private boolean canShare = true; // True if OK to share via Intent.ACTION_SEND
    private boolean showShareAction = true;

    /**
     * Current phase of the blinking time display. The blinker shows the view when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity. Fetch callbacks use it to post their
     * dialog and toast work back to that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Vertical scroll offset of the details dialog's ScrollView. It is captured in
     * onSaveInstanceState, applied in onPrepareDialog and zeroed whenever new details are shown.
     */
    int trackInfoScrollY;

    /**
     * Text rendered into the details dialog by onPrepareDialog; a null or empty value hides that
     * section. All six values survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item for which details are being retrieved
     */
    AudioItem pendingItem;
    /**
     * The pending task for retrieving details
     */
    TrackInfoTask pendingTask;
    /**
     * The most recent URL for which retrieving the details failed
     */
    volatile String lastFailedUrl;

    // the track info listeners' steps ($16, $17), as showTrackInfo does them
    void clearPendingTask() {
        // Drops the reference only. A running task is cancelled only in the progress dialog's
        // cancel listener and in onDestroy.
        pendingTask = null;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True from the moment showTrackInfo posts the details dialog until it is closed with OK or
     * cancelled. onPrepareDialog fills the dialog only while it is set, and onCreate uses it to
     * choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter. It can be the same object the playback service holds, because
     * the connection callback adopts the service's copy when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Position from the AutoPlayTrack launch extra, read only on first creation; -1 means none. It
     * is consumed, played or not, by whichever of onServiceConnected and refreshPlaylistView first
     * sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * Asks for playback from position 0 when no explicit track is given; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Set in onCreate. playTrack, onClick and the receivers dereference it without a null check,
     * so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. onStop unbinds
     * without clearing it; serviceBound is what tracks the binding itself.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask syncTask;
    /**
     * Connection for the playback service. On connect it refreshes the controls and starts the
     * blinker for a paused track of this playlist. It then settles which playlist object both
     * sides use and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceReference. get() can yield null, which
            // the check below handles.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist objects are reconciled, so it only updates the controls if
            // the service already plays this playlist.
            refreshPlaybackUi();

            if (audioService != null) {
                // When paused, start blinking the elapsed time
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist playing = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this activity's list
                    // with autoplay off, so binding alone does not start playback.
                    if (playing == null || playing.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(playing)) {
                        // It's the same, use the service's copy
                        playlist = playing;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(playing);
                        }
                    }

                    // An explicit autoplay track wins over autoPlayPending. Either request is
                    // cleared after playTrack, so a later reconnection does not play it again.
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
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. After binding it selects the audio_cache.dat record file
     * and then merges Radio52290_cache.dat into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio52290_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops the ticker task reference.
            ticker = null;
        }
    };

    private boolean cacheBound;
    private SeekBar seekBar;
    private PlaylistLoadTask ticker;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Playback duration indicator blinks when playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run toggles the elapsed-time view between visible and invisible. The Paused state
        // starts it. Preparing, Playing and Stopped stop it and force the view visible again, so
        // it is not left hidden mid-blink.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text once, and reschedules itself every
     * 1000 ms while the service reports playing, so the loop ends by itself on pause or stop. A
     * position of -1 is shown as 0:00. Any other value is passed as it is to TimeFormatter.format.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTimeOrEmpty(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, the same loop runs through the time view's own post
                    // queue and updates only the text.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(formatTimeOrEmpty(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Build the text to share for an item, such as Title (Album, Artist)
     *
     * @param item The current audio item
     * @return The formatted string
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the title followed by whichever of album, artist and year are present,
        // comma-separated inside parentheses; the item's year field is what is named shoutcast
        // here. For example, title Song, no album, artist Band and year 1999 give Song (Band,
        // 1999). Without a title the URI alone is used; with neither, an empty string goes into
        // the listening_to format.
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlayingText = item.title;
            String album = item.album;
            String artist = item.artist;
            String shoutcast = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
            if (hasAlbum || hasArtist || hasShoutcast) {
                String details = " (";
                if (hasAlbum) {
                    details += album;
                    if (hasArtist) {
                        details += ", " + artist;
                    }
                    if (hasShoutcast) {
                        details += ", " + shoutcast;
                    }
                } else {
                    if (hasArtist) {
                        details += artist;
                        if (hasShoutcast) {
                            details += ", " + shoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            details += shoutcast;
                        }
                    }
                }
                details += ")";
                nowPlayingText += details;
            }
            // The URI is appended only in the titled branch. A remote item with title Song, artist
            // Band and URI u gives Song (Band) u.
            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else {
            // Use the URL as the title
            if (item != null && item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager service to read the saved Radio52290_playlist.json, passing the
     * caller's maximum age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.action.LOAD", null, this, Radio52290_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52290_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called by the fetch listeners once details are known or have failed. It clears the pending
     * task and item at once, then posts the dialog work to the handler. That work removes the
     * progress dialog, fills the trackInfo fields and shows the details dialog, whose
     * onPrepareDialog renders them. Artist, album and year are reset to empty on every call.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference, so only that exact object
                    // counts as no information.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getSongTitle().length() > 0) {
                            // A current song is put under the station title after two line
                            // separators. For example, station Jazz and song Blue give Jazz, a
                            // blank line, then Blue.
                            title += nl + nl + info.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // A nonzero status selects the online text. The listener counts and
                        // bitrate follow, one per line, each formatted into its resource string.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back-button and outside-touch dismissals.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder cb = new android.support.v7.app.AlertDialog.Builder(this);
        cb.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the Play and Pause buttons visibility
     *
     * @param playing true if the audio service is playing, false if not playing
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // The pause button is shown only when the service is playing and holds this activity's
        // playlist. For example, a service playing another playlist leaves play visible and pause
        // hidden. The buttons are looked up again if their cached fields are still null.
        boolean on = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (on) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (on) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for null and for the URL whose last stream-info fetch failed with code -3 or
     * -1. onPrepareDialog then skips fetching that station again and shows only what is already
     * known.
     */
    private boolean isNewUrl(String current) {
        return current != null && !current.equals(lastFailedUrl);
    }

    /**
     * Records the request first, so the rationale dialog, the permission callback and
     * onActivityResult can finish it later. Without storage permission it either explains first,
     * when the system says a rationale is due, or requests directly. The sound type doubles as the
     * request code. With the permission already granted it calls setAsSound at once and clears the
     * pending state.
     */
    private void setAsSoundWithPermission(int soundType, int track) {
        pendingPermissionType = soundType;
        pendingTrackIndex = track;
        {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio52290.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, abandons the request so no
                                    // later callback acts on a stale position.
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                    showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            soundType);
                }
            } else {
                // Maps the type codes 1, 2 and 3 to RingtoneManager types. An unknown code does
                // nothing, but the pending state is still cleared below.
                switch (soundType) {
                    case 1:
                        setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setAsSound(track, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
    }

    /**
     * Used when the app may not write system settings. OK opens the system screen for this package
     * with request code 50. onActivityResult then checks the grant again and, if a request is
     * still pending, continues with setAsSoundWithPermission. Cancel or back clears the pending
     * state.
     */
    private void requestWriteSettingsPermission(int soundType, int track) {
        pendingPermissionType = soundType;
        pendingTrackIndex = track;
        {
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            };
            showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
        }
    }

    /**
     * Gives the service a freshly loaded or expanded playlist while keeping its place. If the
     * service holds a playlist that neither matches the old one nor is the same playlist as the
     * new one, it returns without touching the service. Otherwise the new copy takes the service's
     * current index and state before being handed over. A service with no playlist gets the new
     * one without index or state.
     */
    private void syncServicePlaylist(Playlist syncedVersion) {
        if (audioService != null && syncedVersion != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(syncedVersion)) {
                        return;
                    }

                    // Keep the index of the item the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if the item there is the service's current
                    // item. Otherwise the current item is looked up in the new copy, first as an
                    // item and then by URI; a track that moved from position 2 to 5 after a reload
                    // is found at 5. With no current item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = syncedVersion.indexOf(current);
                            if (index == -1) {
                                index = syncedVersion.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found or is out of range leaves the new copy's own
                    // current index unchanged.
                    if (syncedVersion.isValidIndex(index)) {
                        syncedVersion.setCurrentIndex(index);
                    }
                }

                // The new copy takes over the service's playback state whether or not its index
                // was adjusted.
                syncedVersion.playerState = audioService.getState();
            }
            audioService.setPlaylist(syncedVersion);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist object, which may
     * be the same object. It then stores the enum name under PLAYLIST_MODE with a synchronous
     * commit. A null or empty message shows no toast, as the options menu items require.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is updated through its setRepeatMode
     * and the key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the local path it gives for
     * the URL. An unbound service, or a null or empty URL, gives false.
     */
    private boolean isCachedFile(String url) {
        if (audioCacheService != null && url != null && url.length() > 0) {
            File file = new File(audioCacheService.getLocalPath(url));
            return file.exists();
        }

        return false;
    }

    /**
     * Every elapsed-time text in this class goes through this wrapper.
     */
    private static String formatTimeOrEmpty(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * Ignores null or empty messages. The single toast is created on first use with empty text and
     * then retargeted with each message.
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
     * Checks in order that external storage is mounted, that there is a playlist, that the
     * position holds an item, and that it is not a live stream. Ringtones also need phone service.
     * The first failed check shows a long toast and nothing starts. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // Out-of-range positions are treated like a missing item rather than passed to
            // getItem.
            AudioItem selected = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (selected == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (selected.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            } else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", selected);
                intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A colour of -1 means use the toolbar theme's text colour; if no toolbar theme is found,
     * textColor keeps its previous value. tintColor is then derived from the theme's accent when a
     * theme exists. The text colour recolours the play, pause and stop icons through an SRC_IN
     * filter, which keeps only the icon shape, and also the title and time text.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getTextColor(context);
                textColor = primaryColor;
            }
        } else {
            textColor = primaryColor;
        }
        tintColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeId);
            tintColor = ThemeUtils.getAccentColor(context, textColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(textColor);
        }
        view = (TextView) findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(textColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types setAsSound uses.
     */
    private String soundTypeName(int soundType) {
        int res;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(res);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gives the playlist manager a blank playlist with this activity's path, the current shuffle
     * mode, repeat OFF and the class name as its id. It then asks the manager to expand the four
     * track resource arrays into that playlist and save it to Radio52290_playlist.json. The result
     * returns through PLAYLIST_EXPANDED, and the refresh item switches to its progress view at
     * once.
     */
    private void expandPlaylist() {
        {
            Intent expandIntent = new Intent("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52290_PlaylistManager.class);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio52290/radio_playlist_146358_130378_52290";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = getClass().getName();
            Radio52290_PlaylistManager.setCurrentPlaylist(expander.build());
            expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52290_track_files);
            expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52290_track_titles);
            expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52290_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52290_track_types);
            expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52290_playlist.json");
            expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
        }
        updateRefreshMenuItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the position stored by savePlaybackState, which is 0 if none was stored. Pending
     * autoplay is handled only when both the playlist and the service exist; otherwise it stays
     * pending for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52290));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A pending autoplay starts only when the service is stopped, or
                // is paused on some other playlist. Otherwise the request is dropped without
                // playing, because the lines after the if still reset it.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the position as current in the activity's playlist, hands the whole playlist to the
     * service and starts it with the PLAY action and TRACK_INDEX. The item comes from the adapter,
     * so nothing is sent if the adapter is missing, the position is empty or the service field is
     * null. Without a live binding it binds first; otherwise it refreshes the controls directly.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = pa != null ? (AudioItem) pa.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackUi, which sets the title only
            // while this field is null, show the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                // Just started the service, now bind to it if it isn't bound yet
                bindRequested = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Preferences file named after AudioActivity, holding the PLAYLIST_MODE and REPEAT_MODE
     * values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the activity's playlist, then the bound service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) stored as 0, in this
     * activity's private preferences. It also stores the player state name and the current index.
     * refreshPlaylistView scrolls back to listIndex. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds a playlist that isSamePlaylist matches with this activity's.
     * Most control updates and all AudioServiceReceiver handling depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE hides and
     * blocks the ringtone option.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item exists, it gets the progress layout and refreshSpinning becomes false. If
     * the menu is not built yet, refreshSpinning is set true, so onCreateOptionsMenu calls this
     * again once the item exists. The flag is saved as StartProgressWhenActionReady.
     */
    private void updateRefreshMenuItem() {
        boolean actionViewActive = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            actionViewActive = false;
        }
        refreshSpinning = actionViewActive;
    }

    /**
     * Removes the progress view and clears the flag. It runs when an expansion finishes or fails,
     * and in onStop.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Update the UI of the activity to reflect the current playback state and position.
     */
    private void refreshPlaybackUi() {
        // Does nothing unless the service is playing this playlist. Each call that finds playback
        // running posts one progressUpdater run, which then keeps itself going every second.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? formatTimeOrEmpty(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Stores the text even when the view cannot be found, so it is still saved with the instance
     * state.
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
     * Publishes the current playlist through the manager's static setter and asks the manager to
     * write Radio52290_playlist.json. Completion is reported by PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.action.SAVE", null, this, Radio52290_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52290_playlist.json");
        Radio52290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id is the action code that onContextItemSelected switches on, and its
        // item id is the row position. The details entry needs a non-null item, and the ringtone
        // entry also needs phone service. An invalid position gets an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The Refresh action on the main activity
     */
    private MenuItem refreshMenuItem;

    /**
     * True if the Refresh action should show progress (when playlist is being expanded)
     */
    private boolean refreshSpinning;

    /**
     * True if the playlist can be refreshed
     */
    private boolean needRefreshAction;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52290_activity_title);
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
        // Parent class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen. If the grant now holds and a
        // request is still pending, setAsSoundWithPermission runs again and may go on to ask for
        // storage permission; otherwise the request is dropped. The superclass sees every result.
        switch (requestCode) {
            case 50: // WRITE_SETTINGS permission
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View src) {
        // Dispatches by view id. Play hands the service this playlist and resumes at its current
        // index; pause and stop go to the service whenever it is bound. Previous and next go to
        // the service only when it plays this playlist; otherwise they move this playlist's cursor
        // and redraw the list. The two indicators toggle shuffle and cycle the repeat mode.
        if (src == null) {
            return;
        }
        int id = src.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the service is asked for index 0.
                resumeIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                resumeIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(resumeIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With another playlist playing, previous and next only move the highlighted row here
            // and leave playback alone.
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or mode counts as OFF. The cycle runs OFF, one track, all tracks,
            // then back to OFF, each step with its own toast.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu, and the group id
        // carries the action. A -1 id or an unknown group goes to the superclass. Known groups
        // report handled even when their flag or checks stop them from doing anything.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (canSetRingtone) {
                    // The write-settings grant is checked first; setAsSoundWithPermission asks for
                    // storage permission once that holds.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification sound
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm sound
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if (canShare) {
                    // Shares plain text from buildNowPlayingText through ACTION_SEND. An empty
                    // text falls back to listening_to with the app name, and a toast replaces the
                    // share when there is no playlist or item.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(position);
                        if (selected != null) {
                            String nowPlaying = buildNowPlayingText(selected);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
            case 6: // Track details
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        // Showing the progress dialog makes onPrepareDialog start the fetch for
                        // pendingItem; the result reaches showTrackInfo.
                        pendingItem = selected;
                        showDialog(PROGRESS_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Only downloadable, non-live items qualify. A PLAY intent for this track is wrapped
            // in a PendingIntent and handed to the cache service as the autoplay intent. It
            // carries the playlist id, manager prefix, title, and a PendingIntent that reloads the
            // saved playlist. Fresh request codes from RequestCodes.next() keep each PendingIntent
            // apart from earlier ones with an equal intent.
            case 11: { // Download and play
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist autoPlaylist = this.playlist;
                        String trackTitle = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        if (autoPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio52290_PlaylistManager.getPackagePrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio52290_PlaylistManager.createLoadIntent(this, "Radio52290_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlay != null) {
                            if (audioCacheService != null) {
                                // A bound cache service gets the call directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent, which also starts the
                                // service.
                                audioCacheService.download(selected.uri, false, true, autoPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Plain download: the same choice between a direct call and an intent,
                        // with AUTOPLAY false and no intent to fire afterwards.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selected.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: // Play selected
                // Groups 14 and 15 both play the row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause selected
                // Pause and stop act only when the row is this playlist's current index and the
                // service holds the same playlist. A menu on another row therefore does not pause
                // the playing track.
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // Stop selected
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: { // Start over
                // For the playing track, the service is reset and the cache record's progress is
                // set to 0. For any other row only the stored progress is reset, which needs the
                // cache service. The list is redrawn when either step happened.
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(this.playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(position);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            // Deletion uses the bound cache service or, failing that, a DELETE
                            // intent with the URI.
                            audioCacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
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
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores dialog and refresh state from the bundle,
        // and reads any autoplay request. It then gets the playlist. If the manager is already
        // busy, it waits for the manager's broadcast. An expandable playlist is requested as the
        // saved copy; any other playlist is built from resource arrays and shown at once.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        {
            setToolbarTitle(R.string.Radio52290_activity_title);
        }

        // Insert the playback control view
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the button lookups below, which
        // find views inside it.
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
            playerControlsStub.setInflatedId(View.NO_ID);
            View inflated = playerControlsStub.inflate();
            if (inflated == null) {
                // It wasn't inflated, just hide the ViewStub
                playerControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation fills it; -1 is the unset marker.
        if (themeColor == -1) {
            themeColor = AppResources.getThemeId(this);
        }

        // See if there's a saved state
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote, under the same keys; LastBad7Html holds
            // lastFailedUrl.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True while the details dialog is open, or while details were still being fetched when
        // the activity was recreated.
        boolean showingDetails = showingTrackInfo || pendingItem != null;

        // Possibly autoplay if the playlist is loaded
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            if (savedInstanceState == null) {
                // The autoplay extra is read only on first creation, so a recreated activity does
                // not play it again.
                autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A busy manager will report by broadcast. Only the expandable and refresh flags are
        // recomputed, and only on a fresh start; the spinner resumes while it is expanding.
        if (Radio52290_PlaylistManager.isLoadingOrExpanding(this)) {
            // Don't try to load or expand again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio52290_track_types, R.array.Radio52290_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio52290_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem(); // spinning refresh icon
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52290_track_types, R.array.Radio52290_track_files);
            // An expandable playlist is loaded from the saved JSON with a one-day limit, or with 0
            // when a details dialog is open or pending. A non-expandable one is built here from
            // the four resource arrays and shown without the manager.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist that has been previously expanded and saved (max age one day)
                loadPlaylist(!showingTrackInfo && !showingDetails ? 86400000L : 0L);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio52290/radio_playlist_146358_130378_52290";
                Playlist.PlaylistExpander expander = pe.fromResources(this, R.array.Radio52290_track_files, R.array.Radio52290_track_titles,
                        R.array.Radio52290_track_descriptions, R.array.Radio52290_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Set volume control so it applies to music all the time,
        // even if music isn't currently playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request the ad
        LinearLayout bannerParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bannerParent);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the default text color
        applyThemeColors(-1);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Called before each display of a managed dialog. For the details dialog it fills five
        // sections from the trackInfo fields. Each section's heading, divider line and text are
        // shown when its value is non-empty and set to GONE otherwise, so a missing artist leaves
        // no gap. For the progress dialog it starts the fetch that leads to showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Leaves the dialog as it is unless details are being shown and the view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position to what it was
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case PROGRESS_TRACK_INFO_DIALOG:
                // A live stream fetches listener statistics unless its URL failed last time. An
                // ordinary file reads its details from the packaged asset or from the remote URL.
                // The running task is kept in pendingTask, so the progress dialog's cancel can
                // stop it.
                AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) { // Playing a shoutcast station
                        if (isNewUrl(trackItem.uri)) {
                            pendingItem = trackItem;
                            StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    pendingItem = null;
                                    pendingTask = null;

                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -3 and -1 remember the URL, so a station
                                    // failing with another code is fetched again next time. Either
                                    // way, the dialog shows what is already known.
                                    if (code == -3 || code == -1) {
                                        lastFailedUrl = url;
                                    }
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            // Just show the information that is known
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else { // Playing an ordinary audio file
                        pendingItem = trackItem;

                        // Listener for the detail-reading tasks, built with this activity and the
                        // item.
                        TrackInfoListener listener = new Radio52290$16(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String fullPath = trackItem.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder tracks and uri a.mp3 give tracks/a.mp3.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fullPath = playlist.folder + "/" + trackItem.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    final AudioItem finalItem = trackItem;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                                            Toast.makeText(Radio52290.this, getString(R.string.error_while_getting_track_details, finalItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else { // Use the remote URL
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and the
                    // track_was_not_set toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                                Toast.makeText(Radio52290.this, R.string.track_was_not_set, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Runs once per id until removeDialog discards that dialog; the next showDialog then
        // builds it again. The details dialog keeps its inflated view in trackInfoView, and OK or
        // cancel clears showingTrackInfo. Cancelling the progress dialog cancels a running fetch,
        // clears the pending state and removes the dialog, so the next request gets a fresh one.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case PROGRESS_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share item as an always-shown action only when showShareAction is set. The
        // refresh item stays only when the playlist can be refreshed, and its progress view
        // restarts if an expansion began before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        int buttonVisibility = MenuItem.SHOW_AS_ACTION_ALWAYS;

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(buttonVisibility);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Put the Refresh action if needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshMenuItem();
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
        LinearLayout bannerParent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, bannerParent);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running details fetch with interruption and drops the item and service
        // references; the binding itself was released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for actions handled here. The shuffle items and unknown ids set handled to
        // false, so the superclass also gets the item after any effect here. The repeat items do
        // that only when there is no playlist.
        boolean handled = true;
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

            switch (item.getItemId()) {
                case R.id.refresh:
                    // Saves the scroll position before the playlist is rebuilt, so the refreshed
                    // list can scroll back to it.
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case R.id.goto_current_track:
                    handled = true; // no action
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                case R.id.shuffle_mode_off:
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                    handled = false;
                    break;
                case R.id.shuffle_mode_on:
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                    handled = false;
                    break;
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                    } else {
                        handled = false;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                    } else {
                        handled = false;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                    } else {
                        handled = false;
                    }
                    break;
                case R.id.share:
                    String nowPlaying = "";
                    // With a current track, the service's now-playing text is used unless it is
                    // empty or equals no_track, and remote tracks add their URI. Without one, the
                    // activity's current item is described by buildNowPlayingText. An empty result
                    // falls back to the app name.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, nowPlayingText);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += current.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(currentItem);
                        }
                    }
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            // The action was not handled here. Invoke superclass to handle it.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set by setAsSoundWithPermission, and a grant
        // continues with the stored track index. The pending state is cleared afterwards, whether
        // or not permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, returning to the activity re-reads the manager's status.
        // EXPANDED starts a new expansion and SAVED reloads the saved copy with a one-day limit;
        // other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            {
                PlaylistStatus status = Radio52290_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
        // Marks that the activity is being recreated with retained state; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the UI state so it can be restored when the activity is re-created.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is stored only when present; onCreate then restores null.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the details dialog is
        // showing. Otherwise no value is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the playback service once per start and registers the three local receivers. It
        // then refreshes the controls with whatever service reference is already held.
        super.onStart();
        // The player type is read from the podcast preferences at each start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 3
            // travel in the binding intent.
            Intent startIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Only these five playback actions reach AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart. An expandable playlist is saved unless the manager is already saving or
        // expanding, and the cache sync task is cancelled. The service is unbound and the three
        // receivers are unregistered. Cached views are dropped so they are looked up again after
        // the next start.
        super.onStop();

        if (playlistExpandable && !Radio52290_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgetting the title view also makes the next refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        // A toolbar colour other than -1 becomes the control area's background. The title text
        // colour then recolours the icons and text through applyThemeColors.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
                if (linearLayout != null) {
                    linearLayout.setBackgroundColor(toolbarColor);
                }
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * <p>Just set the content view of the activity.</p>
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and the
     * player's state, off the main thread. It returns whether any record changed, so onPostExecute
     * can redraw the list. All state is reached through its activity field, and each loop stops
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio52290 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is sampled once per run, so a connection change during the loop is
                // seen on the next run.
                boolean onWifiLan = NetworkState.isWifiConnected();
                boolean onInternet = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean servicePlaylistIsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = servicePlaylistIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int index = 0, n = activity.playlist.size(); index < n && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked downloaded keeps the mark only while on Wi-Fi
                                // with the cached file present; otherwise the mark is removed. For
                                // example, a deleted file clears the mark on the next run.
                                if (cacheItem.downloaded) {
                                    if (!(onWifiLan && activity.isCachedFile(url))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifiLan && activity.isCachedFile(url)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The status comes from the record fetched above, before the
                                // updates just made.
                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloads start when the internet is reachable, but only
                                // for downloadable, non-live items.
                                if (onInternet && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!servicePlaylistIsSame || !isCurrentItem) {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's record then gets the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // leaves it unchanged.
                            if (servicePlaylistIsSame && isCurrentItem) { // Item is currently playing/streaming/paused
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    activity.audioCacheService.updateStatus(url, status);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the downloaded mark is reconciled.
                    // The continue statements skip counting records that kept their state.
                    for (int index = 0, n = activity.playlist.size(); index < n && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (onWifiLan && activity.isCachedFile(url)) {
                                        continue; // Good, the file is still there
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifiLan && activity.isCachedFile(url)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue; // Status is something else, do nothing to it
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object updated) {
            // No redraw after cancellation, when nothing changed, or without a list.
            if (!isCancelled() && ((Boolean) updated).booleanValue() && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts only while the service holds this activity's playlist;
            // all others are dropped before their action is examined.
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the broadcast must
                // carry one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Update UI that depends on playback state
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped: // the seekbar/indicator should be 0
                        // The seek bar is looked up here if no field holds it. The title is
                        // blanked unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused swaps back to the play button and starts blinking. The progress
                        // loop has already ended, because it reschedules only while the service is
                        // playing.
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start(); // Blink the elapsed time indicator
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn for every state, so row indicators follow playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTimeOrEmpty(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setTimeText(formatTimeOrEmpty(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. A non-empty one is blanked while the service is
                // stopped, unless the status already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // If stopped, show blank text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                // Change the text in the music controls area
                setTrackTitle(title);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the title and is stored in statusText like any
                    // other title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the playlist manager's results. A loaded or expanded playlist replaces the
            // activity's, keeps the current repeat and shuffle modes, is synced into the service
            // and is shown. A load also saves it back and refreshes the controls; an expansion
            // ends the spinner. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
            // stops the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                // Decided before the playlist is replaced: a service with no playlist, or with the
                // same playlist, counts as using this one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // The playlist is currently used by the audio service
                    isPlaying = true;
                }

                // The modes are captured from the old playlist before it is swapped out.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio52290_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // Apply the modes. These values don't come from the json.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before the view refresh, so any autoplay in
                    // refreshPlaylistView sees the service's updated playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView(); // set the new playlist in the existing RecyclerView

                    savePlaylist();

                    // Also change the playlist in the service if it's the correct one
                    if (isPlaying) {
                        // For a service using this playlist, this plain setPlaylist follows the
                        // sync; isPlaying is still the value taken before the swap.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the UI
                    refreshPlaybackUi();
                    // Restarts blinking when the reloaded playlist belongs to a paused service.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    // The playlist is currently used by the audio service
                    isPlaying = true;
                }

                // Ensure that it has the current playlist modes
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same sequence as a load, without saving back or refreshing the controls.
                Playlist expanded = Radio52290_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;

                    // Apply the modes. These values don't come from the json.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView(); // set the new playlist in the existing RecyclerView

                    // Also change the playlist in the service if it's the correct one
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.Radio52290.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusName = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (errorStatusName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusName);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
}
