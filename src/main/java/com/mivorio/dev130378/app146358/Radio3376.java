/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built in place from resource arrays or
 * requested from the playlist manager service. That service answers with local broadcasts, and the
 * receiver swaps in the result, syncs it with the service's active playlist and rebinds the
 * adapter. onStart binds the player and registers three receivers; onStop saves, unbinds and
 * unregisters them. Player state broadcasts update the buttons, title, seek bar and blinking time
 * label. Row context menus set sounds after permission checks, share, show a track info dialog, or
 * manage cache downloads.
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
 * Acts as click listener for the control buttons and receives row taps and row context-menu
 * requests from PlaylistAdapter, which setupList builds with this activity passed in for those
 * roles.
 */
public class Radio3376 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One static helper for every instance of the activity; only isParentReachable calls it.
     */
    private static MivorioActivity.ActivityHelper compat = new MivorioActivity.ActivityHelper();

    /**
     * onCreateDialog and onPrepareDialog switch on these two ids; any other id is passed to the
     * superclass, so they must not clash with ids it uses.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_FETCH = 3;

    /**
     * audioBound turns true only in onServiceConnected, while audioBinding marks a bindService
     * call already sent, so onStart does not bind twice while a connection is pending; onStop
     * clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Taken from the binder on connect and cleared in onDestroy; because binding is asynchronous,
     * nearly every method null-checks it and drops commands that arrive before the connection.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; while it is null, the cache menu actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so only
     * broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager lbm;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the ringtone service's success and error actions, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the playlist manager's load, not-loaded, expanded, saved and error broadcasts; each
     * result is read from the manager's static last-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced: true when the service has no
                // playlist or holds this activity's current one, so the reloaded list goes to the
                // service only then and a different list playing there is left alone.
                boolean activePlaylistWasActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle are carried over from the outgoing list so the user's choice
                // survives the reload; with no list yet, repeat is OFF and getShuffleMode falls
                // back to the service, then SEQUENTIAL.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getShuffleMode();
                // A null here means nothing usable arrived, and the list currently shown stays in
                // place.
                Playlist newPlaylist = Radio3376_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    // Copies the service's current position and player state onto the new list and
                    // hands it to the service when both are the same playlist.
                    syncWithActivePlaylist(playlist);
                    setupList();
                    // Writes the loaded list back through the manager; savePlaylistFile also puts
                    // it into the same static slot read above.
                    savePlaylistFile();
                    if (activePlaylistWasActive) {
                        // Repeated here because syncWithActivePlaylist can return early; when the
                        // old list was the active one, the service ends up holding the reloaded
                        // object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    // When the service is paused on this playlist, the time label blinks again
                    // after the reload, as it does on service connect.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No file could be loaded, so the manager is asked to build the list from the
                // resource arrays; it answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list but without saving, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean activePlaylistWasActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist newPlaylist = Radio3376_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncWithActivePlaylist(playlist);
                    setupList();
                    if (activePlaylistWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh spinner that expandPlaylist started, whether or not a new
                // playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string, and a missing extra is skipped by
                // the null check.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only expansion starts the refresh spinner, so only an expansion failure
                        // has to stop it.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Background colour given to the music_controls strip once the toolbar swatch is known.
     */
    private int toolbarColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown here; it may be a different object from the service's playlist until
     * onServiceConnected or syncWithActivePlaylist makes one side adopt the other.
     */
    private Playlist playlist;
    /**
     * When set, connecting to the service or setupList starts track 0; onCreate clears it and each
     * consumer resets it after use.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays call for expansion by the manager; decides between building
     * the list in place and loading, expanding and saving the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Track whose info is being fetched for the dialog; saved as a parcelable so a fetch in flight
     * is remembered after recreation, and cleared once the result is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrack;

    private SyncTask syncTask;
    private PlaylistLoadTask pendingCache;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onCreate restores
     * it and uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; 0 for a newly shown track, otherwise the saved offset
     * restored after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * URI compared by isDifferentFromLastHtml before a live-stream info lookup; a match skips the
     * lookup. It is saved across recreation.
     */
    volatile String lastBadHtml;
    String trackInfoDescription;
    /**
     * Running info fetch task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask loadTask;

    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once, by
     * onServiceConnected or setupList, which both reset it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * -1 until onCreate reads the theme id; later passed to AppResources.getAppName for the
     * fallback share text.
     */
    int themeColor = -1;

    /**
     * Replaced in applyThemeColors by the toolbar theme's accent colour, or by textColor when that
     * theme attribute is missing.
     */
    private int actionColor = -536870913;

    /**
     * Tint for the play, pause and stop icons and the title and time labels; applyThemeColors sets
     * it from the swatch or from the toolbar theme.
     */
    private int textColor = -536870913;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    private boolean retainingInstance;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Built with the constructing thread's looper, which for an activity is the main thread, so
     * runnables posted here touch views safely from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Repeat mode given to expanded playlists and to the repeat_mode_off menu item.
     */
    private static Playlist.RepeatMode enabledRepeatOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Created once and reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * write-settings and storage permission round trips; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer releases need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * One listener serves both buttons and must switch on which; dismissing with back or an
     * outside tap skips it and calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request before asking so onActivityResult can resume it; OK opens the system
     * write-settings screen for this package, any other answer clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        showConfirmDialog(getString(com.mivorio.dev130378.app146358.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read from canWriteSettings, not from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes the interrupted ringtone action, which still has to pass the storage
                // permission check.
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
     * loses the ringtone option.
     */
    private boolean hasPhone() {
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second gate after write-settings: WRITE_EXTERNAL_STORAGE. When it is missing, the request
     * code doubles as the permission request code so onRequestPermissionsResult can finish with
     * the stored track index; when it is granted, the sound is set at once.
     */
    private void applySoundWithPermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial an explanation is shown first, and the permission is
            // requested only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(com.mivorio.dev130378.app146358.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code because this listener runs later, after the
                                // fields were set at the top of the method.
                                ActivityCompat.requestPermissions(Radio3376.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            // Returns with the pending pair still set; a dialog answer or
            // onRequestPermissionsResult clears it.
            return;
        }

        // Maps request code to RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any
        // other code sets nothing but still clears the pending pair.
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(trackType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Codes 1 to 3 are those passed by applySoundWithPermission; the callback carries only the
     * code, so the track index comes from pendingTrackType.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneOrSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneOrSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneOrSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, granted or not, so a later request starts fresh.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone; the first failing check shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and replies through
     * SetRingtoneReceiver's actions.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem actualTrack = null;
                if (playlist.isValidIndex(trackIndex)) {
                    actualTrack = playlist.getItem(trackIndex);
                }

                if (actualTrack != null) {
                    // Live streams are refused with a message that names the requested sound type.
                    if (actualTrack.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                com.mivorio.dev130378.app146358.R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", actualTrack);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivorio.dev130378.app146358.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names here; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev130378.app146358.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev130378.app146358.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev130378.app146358.R.string.ringtone;
                break;
        }
        return getString(resId);
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder holds a reference to the service; the steps below still null-check
            // audioService after this assignment.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            refreshPlaybackState();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two lists: if the service already plays a non-empty copy of this
            // playlist, the activity adopts the service's object and the adapter shows it; if the
            // service has nothing, it takes this activity's list. A different non-empty playlist
            // in the service is left playing.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        // Autoplay is switched off in the service so only the explicit requests
                        // below start playback.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track asked for by the launching intent wins over the generic start at track
                // 0; both flags are consumed so a reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at audio_cache.dat and merges in this activity's own
     * cache file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio3376_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending cache load is dropped together with the connection.
            pendingCache = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean labelVisible = false;
    /**
     * Each run of this runnable flips the time label between visible and invisible, which marks a
     * paused track.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = ! labelVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the label visible so a blink stopped mid-cycle does not leave it hidden; with no time
     * view yet, the timer is not stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up on first use and cached; if it cannot be found the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev130378.app146358.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the seek bar up again after onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.mivorio.dev130378.app146358.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the service position once a second while playing and reposts itself on whichever view
     * exists, the seek bar or the time label; it stops rescheduling once playback stops. A
     * position of -1 means unknown and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent
                        .getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

                // The extra holds a PlaybackState constant name; valueOf throws when it is missing
                // or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch (state) {
                    // Preparing counts as playing for the buttons, and progress is zeroed for the
                    // incoming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The title is blanked unless it already reads no_track, which is then left
                    // showing.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev130378.app146358.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackState restarts the once-a-second progress updater and syncs
                    // the buttons.
                    case Playing:
                        refreshPlaybackState();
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
                // Rows are rebound on every state change so any row that depends on the player
                // state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                // Same position update with or without a seek bar; the time label always gets the
                // formatted position.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A real text arriving while the service is stopped
                // blanks the title, unless the title reads no_track or is unset, in which case the
                // new text shows.
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev130378.app146358.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.mivorio.dev130378.app146358.R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title unchanged.
                final String message = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Records statusText before touching the view so it survives when the view is missing;
     * playTrack and onStop null titleView to force a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.mivorio.dev130378.app146358.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds share text from the title plus a parenthesised list of album, artist and year in that
     * order, skipping empty parts; a remote item then gets its URI after a space. Example: title
     * Song, album A, no artist, year Y gives Song (A, Y). Without a title the URI alone is used,
     * and the result always goes into the listening_to string, even when empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String trackTitle = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // This flag is true when the year field is non-empty.
                boolean hasAlbumArtist = (audioItem.year != null && audioItem.year.length() > 0);
                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasAlbumArtist) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbumArtist) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (hasAlbumArtist) {
                        trackTitle += audioItem.year;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                // Remote items carry their URI after one space, separated from the title part.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                String text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(com.mivorio.dev130378.app146358.R.string.listening_to, nowPlaying);
    }

    // the pending fetch is over, as at the start of showTrackInfo
    void clearTrackInfo() {
        loadTask = null;
        pendingTrack = null;
    }

    // a newly fetched track opens scrolled to the top, as in showTrackInfo
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the track info view when showDialog shows it; nothing to do before
    void prepareTrackInfoView() {
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main-thread handler: the
     * progress dialog is removed, the info fields filled, the scroll reset, and the info dialog
     * shown, with showingTrackInfo set so a recreation restores it.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        loadTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_FETCH);
                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the current song after a blank line, and a five-line
     * block reports online or offline, current and unique listeners, peak, maximum and bitrate.
     * Otherwise only the item title is used. Artist, album and year are always reset to empty, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        // The empty marker is compared by reference, not with equals.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0
                            ? com.mivorio.dev130378.app146358.R.string.metadata_status_online
                            : com.mivorio.dev130378.app146358.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.mivorio.dev130378.app146358.R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev130378.app146358.R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev130378.app146358.R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev130378.app146358.R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * service's local path for that name exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * When the service's active list is the same playlist as newPlaylist, the playing position is
     * carried over: the service's index if it still points at the item being played, else that
     * item looked up in the new list by identity, then by URI. Player state is copied, and the new
     * list goes to the service. A different active list returns early and stays untouched.
     */
    private void syncWithActivePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist active = audioService.getPlaylist();
            if (active != null) {
                Playlist.prepare();
                // Compares the active list with the playlist field, not with newPlaylist; on a
                // match no index is carried, but state is still copied and the list installed.
                if (!active.matches(playlist)) {
                    if (!active.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int activeIndex = active.getCurrentIndex();
                    // The service's index is trusted only while the item there is still the one
                    // playing. Example: after a reload index 4 holds another track, so the playing
                    // item is searched for in the new list.
                    if (activeIndex == -1 || !AudioItem.areSame(active.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            activeIndex = newPlaylist.indexOf(activeTrack);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            // With nothing playing, -1 fails isValidIndex below and the new list
                            // keeps its own index.
                            activeIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev130378.app146358.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lbm = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev130378.app146358.R.string.Radio3376_activity_title);

        // The control strip is inflated from the stub as radio_controls; NO_ID keeps the inflated
        // root's own id instead of assigning a new one.
        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev130378.app146358.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev130378.app146358.R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev130378.app146358.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev130378.app146358.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(com.mivorio.dev130378.app146358.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list's own size does not change with its rows.
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev130378.app146358.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppResources.getThemeId(this);
        }

        // Also true when a fetch was in flight, so a restored activity treats a pending lookup
        // like an open info dialog.
        boolean restoredShowingTrackInfo;
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means a fetch was running when the old instance was destroyed.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoredShowingTrackInfo = true;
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

            // A spinner that was wanted before recreation is started once onCreateOptionsMenu
            // finds the refresh item.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is read only on a fresh start, so a recreation does not start the
            // track again.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is sent; a fresh start only recomputes the expandable flag.
        if (!Radio3376_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    com.mivorio.dev130378.app146358.R.array.Radio3376_track_types,
                    com.mivorio.dev130378.app146358.R.array.Radio3376_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 86400000 ms, one day, unless a track info dialog was showing or being
                // fetched, in which case 0 is passed.
                loadPlaylistFile(!showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built at once from the four resource arrays, with
                // repeat off and the current shuffle mode, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio3376/radio_playlist_146358_130378_3376";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        com.mivorio.dev130378.app146358.R.array.Radio3376_track_files,
                        com.mivorio.dev130378.app146358.R.array.Radio3376_track_titles,
                        com.mivorio.dev130378.app146358.R.array.Radio3376_track_descriptions,
                        com.mivorio.dev130378.app146358.R.array.Radio3376_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, the same id expandPlaylist gives its
                // expander.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        com.mivorio.dev130378.app146358.R.array.Radio3376_track_types,
                        com.mivorio.dev130378.app146358.R.array.Radio3376_track_files);
            }
            // Restarts the spinner for an expansion still running from before.
            if (Radio3376_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(3);

        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev130378.app146358.R.id.contentAdLayout));

        WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = mgr.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 means no swatch yet, so colours come from the toolbar theme; onToolbarSwatchReady
        // applies them again later.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev130378.app146358.R.string.Radio3376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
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
    protected boolean isParentReachable() {
        return compat.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev130378.app146358.R.array.activity_000_classes);
    }

    /**
     * A background of -1 means no swatch colour and leaves the strip as it is; the text colour is
     * still applied, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgc, int tc) {
        if (bgc != -1) {
            toolbarColor = bgc;
            LinearLayout view = (LinearLayout)findViewById(com.mivorio.dev130378.app146358.R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tc);
    }

    /**
     * All three start false, so the ringtone, notification and alarm entries stay out of the
     * context menu and their handlers below do nothing.
     */
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;

    /**
     * shareAllowed gates the row menu's share entry; shareVisible gates the toolbar share item.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Text colour comes from the swatch, or from the toolbar theme when tc is -1; the action
     * colour follows.
     */
    private void applyThemeColors(int tc) {
        // Without a swatch color, take the text color from the toolbar theme
        if (tc == -1) {
            int colorAttrId = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app146358.R.attr.toolbar_theme);
            if (colorAttrId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorAttrId));
            }
        } else {
            textColor = tc;
        }

        // Action colors
        actionColor = textColor;
        // Accent colour of the toolbar theme; when the attribute is missing, actionColor keeps the
        // text colour assigned just above.
        int colorAttrId = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app146358.R.attr.toolbar_theme);
        if (colorAttrId != 0) {
            actionColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorAttrId), textColor);
        }

        ImageView playView = (ImageView)findViewById(com.mivorio.dev130378.app146358.R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(com.mivorio.dev130378.app146358.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView labelView = (TextView)findViewById(com.mivorio.dev130378.app146358.R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(textColor);
        }

        TextView timeView = (TextView)findViewById(com.mivorio.dev130378.app146358.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView)findViewById(com.mivorio.dev130378.app146358.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and item ids carry the row position, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.mivorio.dev130378.app146358.R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone, as setAsRingtoneOrSound requires.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int track = item.getItemId();
        // An item id of -1 has no row attached and goes to the superclass.
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stores the item and shows the progress dialog; onPrepareDialog then
                        // starts the fetch for it.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_TRACK_FETCH);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // Without write-settings permission it is requested first; in both paths
                    // applySoundWithPermission then checks storage permission.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String postText = formatNowPlaying(audioItem);
                            if (postText.length() == 0) {
                                postText = getString(com.mivorio.dev130378.app146358.R.string.listening_to, AppResources.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, postText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_no_playlist, 1).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download then play: a PendingIntent for AudioService carrying track index, playlist
            // id, manager prefix, title and a nested PendingIntent that reloads the playlist file
            // goes to the cache service as its autoplay intent. Live streams and items that are
            // not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem cacheAudioItem = playlist.getItem(track);
                    if (cacheAudioItem != null && cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = cacheAudioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio3376_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio3376_PlaylistManager.createLoadIntent(this, "Radio3376_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, which flag 0 would return with its old extras.
                        PendingIntent playAudio = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playAudio != null) {
                            // Through the bound service when connected, otherwise by a DOWNLOAD
                            // intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheAudioItem.uri, false, true, playAudio);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", cacheAudioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", playAudio);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;

            // Download only: through the bound service, or by a DOWNLOAD intent with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem cacheAudioItem = playlist.getItem(track);
                    if (cacheAudioItem != null && cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(cacheAudioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", cacheAudioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cacheAudioItem = playlist.getItem(track);
                    if (cacheAudioItem != null) {
                        audioCacheService.cancelDownload(cacheAudioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(track);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause applies only when this row is the current track of the playlist the service
            // holds.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio3376.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio3376.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // For the playing row the player is also reset; either way the cached playback
            // position for that URI goes back to 0, and rows are rebound when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(track), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(track), 0);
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

            // Deletes the cached file through the bound service or by a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem cacheAudioItem = playlist.getItem(track);
                    if (cacheAudioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(cacheAudioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", cacheAudioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unknown groups go to the superclass; handled ones return true without calling it.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Order of sources: the shown playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    /**
     * Repeat and shuffle choices live under this fixed name, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.mivorio.dev130378.app146358.R.id.play) {
                // The service takes this playlist before the play intent so the index refers to
                // it; without a playlist index 0 is sent. Ignored until the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev130378.app146358.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == com.mivorio.dev130378.app146358.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == com.mivorio.dev130378.app146358.R.id.prev) {
                // While the service holds this playlist it moves tracks; otherwise only the local
                // current index moves and rows are rebound.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_no_playlist
                                , 1).show();
                    }
                }
            } else if (id == com.mivorio.dev130378.app146358.R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_no_playlist
                                , 1).show();
                    }
                }
            } else if (id == com.mivorio.dev130378.app146358.R.id.indicator_shuffle) {
                // Flips between SEQUENTIAL and SHUFFLE; any other mode also goes to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev130378.app146358.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev130378.app146358.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev130378.app146358.R.id.indicator_repeat) {
                // The cycle OFF to ONE_TRACK to ALL_TRACKS to OFF starts from the playlist's
                // current mode.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(com.mivorio.dev130378.app146358.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(com.mivorio.dev130378.app146358.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(com.mivorio.dev130378.app146358.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether audio is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Does nothing unless the service holds this playlist. Sets the title only when titleView was
     * dropped, posts the progress updater one second out while playing, and syncs the buttons.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (null == titleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setCurrentTime(time != -1 ?
                        TimeFormatter.format(time)
                        : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Playback of another playlist counts as not playing here, so play stays visible; when both
     * views exist exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev130378.app146358.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev130378.app146358.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved
     * position. With a connected service, pending autoplay starts only if the service is stopped,
     * or paused on another playlist, so playback already running is never interrupted.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.mivorio.dev130378.app146358.R.layout.audio_list_row_radio3376));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {

            // Calling activity wants player to auto-play a track
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is consumed even when playback was not started.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the local index, takes the item from the adapter, installs the playlist in the service
     * and sends the play intent with the index. The same intent binds the service when not yet
     * bound. Without an adapter item or a service nothing is sent, though the local index still
     * moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null,Radio3376.this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Makes refreshPlaybackState reload the now-playing text for the new track.
            titleView = null;

            if (!audioBound) {
                audioBinding = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Asks the manager to load the playlist file with the given MAX_AGE_MILLISECS value; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.action.LOAD", null,
                this,
                Radio3376_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3376_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev130378.app146358.R.id.contentAdLayout));
    }

    /**
     * Binds the player unless bound or a bind is pending, and registers each receiver once thanks
     * to the null checks, before refreshing the UI from the service; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound) {
            if (!audioBinding) {
                audioBinding = true;
                Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null,
                        this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                lbm.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                lbm.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                lbm.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * The list to save goes to the manager through its static slot, set just before the intent is
     * sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.action.SAVE", null,
                this,
                Radio3376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3376_playlist.json");
        Radio3376_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds, unregisters the receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio3376_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            audioBinding = false;
        }

        if (audioReceiver != null) {
            lbm.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            lbm.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            lbm.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reconciles cache records with files on disk and with the player: downloaded flags are
     * cleared when the file is gone or there is no network, finished downloads are confirmed or
     * reset to NONE, queued items start on Wi-Fi, and play states move onto the current track.
     * Returns true when a record changed so onPostExecute rebinds rows.
     */
    final class SyncTask extends AsyncTask<Void, Integer, Boolean>{
        Radio3376 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Streaming needs any network; downloads wait for Wi-Fi.
                boolean okToStream = NetworkState.isAvailable();
                boolean okToDownload = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean inUse = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is compared instead, so no
                    // row matches the current track.
                    AudioItem currentTrack = inUse ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean matchesCurrentTrack = audioItem.matches(currentTrack);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    // A file stays marked downloaded only with network available
                                    // and the file present; otherwise the flag is cleared.
                                    if (!(okToStream && activity.cacheFileExists(url))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (okToStream && activity.cacheFileExists(url)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                if (okToDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING)
                                        && (!inUse || !matchesCurrentTrack)) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (inUse && matchesCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState caching = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.updateStatus(url, caching);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player connection only the downloaded checks run; every tracked
                    // row that reaches the end of this body sets result.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.downloaded) {
                                    if (okToStream && activity.cacheFileExists(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (okToStream && activity.cacheFileExists(url)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Skipped after cancel, which onStop does.
            if (!isCancelled() && aBoolean.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local list and stores REPEAT_MODE; a null or empty
     * message shows no toast, as for the menu items.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor pEditor = pref.edit();
            if (pEditor != null) {
                pEditor.putString("REPEAT_MODE", mode.name());
                pEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Also sets the mode on the service's active list, whichever list that is, and stores
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor pEditor = pref.edit();
            if (pEditor != null) {
                pEditor.putString("PLAYLIST_MODE", mode.name());
                pEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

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
     * Stores the first fully visible row, 0 when none, and with a playlist its player state and
     * current index; setupList scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pEditor = prefs.edit();
                if (pEditor != null) {
                    pEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        pEditor.putString("playerState", playlist.playerState.name());
                        pEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    pEditor.commit();
                }
            }
        }
    }

    /**
     * Runs each time showDialog shows a dialog. For track info, each optional section shows its
     * heading, separator and text only when the text is non-empty and hides all three otherwise.
     * For track fetch, it starts the matching info task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.title_text);
                    if (title != null) {
                        title.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle
                                        : getString(com.mivorio.dev130378.app146358.R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.artist_text);
                    boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.album_text);
                    boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.year_text);
                    boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.shoutcast_text);
                    boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.description_text);
                    boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, when the text height is
                            // known; it restores the saved offset, or 0 for a new track.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.scrollview);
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            // Live streams go to StreamInfoTask unless the URI equals lastBadHtml, which opens the
            // dialog with empty stream info; assets are opened from the app assets; anything else
            // is fetched remotely. Each task gets a listener built with this activity and the
            // item.
            case DIALOG_TRACK_FETCH: {
                AudioItem dataItem = pendingTrack;
                if (dataItem != null) {
                    if (dataItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(dataItem.uri)) {
                            pendingTrack = dataItem;
                            Radio3376$15 listener = new Radio3376$15(Radio3376.this, dataItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            loadTask = task;
                            task.execute(dataItem.uri);
                        } else {
                            showTrackInfo(dataItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = dataItem;
                        Radio3376$16 listener = new Radio3376$16(Radio3376.this, dataItem);
                        if (dataItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            loadTask = task;
                            try {
                                String assetFileName = dataItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder radio and file a.mp3 give radio/a.mp3; a null or
                                // empty folder uses the file name alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetFileName : assetFileName;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                loadTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio3376$17(Radio3376.this, dataItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            loadTask = task;
                            task.execute(dataItem.uri);
                        }
                    }
                } else {
                    // Shown with no track to fetch, so a runnable is posted to the handler instead
                    // of starting a task.
                    if (handler != null) {
                        handler.post(new Radio3376$18(Radio3376.this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds each dialog once until removeDialog; both ways of closing the info dialog clear
     * showingTrackInfo, so a saved state no longer reports it open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.mivorio.dev130378.app146358.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev130378.app146358.R.string.track_info_dialog_title)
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
            case DIALOG_TRACK_FETCH: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.mivorio.dev130378.app146358.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next fetch
                // builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_FETCH);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String newHtml) {
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Share is pinned to the bar with its icon when shareVisible, else removed; refresh is kept
     * only when needRefreshAction and held in refreshMenuItem so a pending spinner can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.mivorio.dev130378.app146358.R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem share = menu.findItem(com.mivorio.dev130378.app146358.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(com.mivorio.dev130378.app146358.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev130378.app146358.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev130378.app146358.R.id.refresh);
            if (refreshInProgress) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev130378.app146358.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev130378.app146358.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.no_current_track, 1).show();
                handled = true;
                break;

            // Saves the scroll position first, then rebuilds through expandPlaylist, which also
            // starts the spinner.
            case com.mivorio.dev130378.app146358.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.mivorio.dev130378.app146358.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev130378.app146358.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = enabledRepeatOff();
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case com.mivorio.dev130378.app146358.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text plus a remote item's URI, then the local
            // current item via formatNowPlaying, and finally a listening_to line with the app
            // name.
            case com.mivorio.dev130378.app146358.R.id.share:
                Intent shareIntent = null;
                String sharePlaylistText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.mivorio.dev130378.app146358.R.string.no_track))) {
                        sharePlaylistText = getString(com.mivorio.dev130378.app146358.R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (sharePlaylistText.length() > 0) {
                            sharePlaylistText += " ";
                        }
                        sharePlaylistText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharePlaylistText = formatNowPlaying(playlist.getCurrentItem());
                }
                if (sharePlaylistText.length() == 0) {
                    sharePlaylistText = getString(com.mivorio.dev130378.app146358.R.string.listening_to, AppResources.getAppName(Radio3376.this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePlaylistText);

                startActivity(shareIntent);
                handled = true;
                break;

            case com.mivorio.dev130378.app146358.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.mivorio.dev130378.app146358.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.mivorio.dev130378.app146358.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position, player state and current index every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * For an expandable list, picks up work the manager finished while stopped: an EXPANDED status
     * starts a new expansion, a SAVED status reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio3376_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads; the scroll offset is taken from the live dialog only while
     * it shows, otherwise the key is left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(com.mivorio.dev130378.app146358.R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * refreshInProgress means a spinner is wanted but the menu item did not exist yet;
     * onCreateOptionsMenu applies it once the menu is built, and it is saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    // Starts the refresh animation, or remembers to start it once the menu item exists
    private void updateRefreshMenuItem() {
        // Example: called from onCreate before the menu exists, the flag becomes true;
        // onCreateOptionsMenu later finds the item and calls here again, which sets the action
        // view and clears the flag.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Seeds the manager's static slot with a list built from an expander holding only path,
     * source, modes and id, then asks the manager to expand the four resource arrays into the
     * playlist file and save it; PLAYLIST_EXPANDED or ERROR answers.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app146358.Radio3376.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Radio3376_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio3376/radio_playlist_146358_130378_3376";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = enabledRepeatOff();
        expander.id = this.getClass().getName();
        Radio3376_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev130378.app146358.R.array.Radio3376_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev130378.app146358.R.array.Radio3376_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev130378.app146358.R.array.Radio3376_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev130378.app146358.R.array.Radio3376_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3376_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenuItem();
    }

    /**
     * Removes the spinner view if the item exists and always clears the wanted flag, so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }
}
