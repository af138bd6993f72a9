/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play, pause and stop controls, the title and the elapsed-time label in step with the
 * service. onCreate either builds the playlist from resource arrays or asks
 * Radio3375_PlaylistManager to load or expand it. Results come back as local broadcasts to
 * PlaylistManagerReceiver, which hands the new playlist to the list and the service. onStart binds
 * the service and registers three receivers, and onStop undoes both in the same order.
 * Long-pressing a row leads to ringtone, notification or alarm setting behind two permission
 * steps, sharing, cache actions, or a track info dialog filled by an asynchronous fetch.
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
 * The activity is its own listener for the control buttons and for the adapter's row-click and
 * context-menu callbacks, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio3375 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean blinkEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    private LocalBroadcastManager broadcastManager;

    private Playlist playlist;
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects so no stale task is kept past the connection.
     */
    private PlaylistLoadTask cacheConnectionTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppResources.getThemeId, and the
     * resolved value is later passed to AppResources.getAppName for share text.
     */
    int listIconColor = -1;
    private View trackInfoView;
    private boolean playlistIsExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored with the instance state so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built, or when refresh is removed; showRefreshProgress and
     * hideRefreshProgress only touch the action view while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu consumes
     * it once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm) between asking for a
     * permission and getting the answer; -1 means nothing is pending, and the same value is used
     * as the permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the playlist position of the row the sound request is for; -1
     * means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int normalColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound and serviceBinding together stop onStart from issuing a second bindService
     * while a bind is already in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blink tick so the elapsed-time label alternates between hidden and shown.
     */
    private boolean progressVisible = false;
    /**
     * The running track info fetch; it is cancelled from the progress dialog's cancel handler and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK and cancel handlers, and saved
     * so a recreated activity knows a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog; captured in onSaveInstanceState and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written just before showDialog(2) and read back in
     * onPrepareDialog, so they must be set before the dialog is shown or restored.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private String statusText;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; fetch
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * The last stream uri or html that produced no usable info; volatile so a write from one
     * thread is seen by another, and isDifferentFromLastBad uses it to skip a repeat fetch.
     */
    volatile String lastBadHtml;
    /**
     * Filled from the default display's rotation in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index asked for by the launching intent; -1 means none, and it is reset once used so a
     * rebind does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track is set, the first track is started once both the playlist
     * and the service are ready.
     */
    private boolean autoPlayPending;
    private int toolbarBackgroundPlaceholder;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The row whose info is being fetched; it is parcelled under "GettingTrackInfo" so a fetch in
     * progress survives recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Runs once the bind made in onStart or playTrack completes: it takes the service from the
     * binder, refreshes the controls, and reconciles which playlist object the activity and the
     * service share.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's reference object, and the checks below allow for
            // that lookup yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlayerState();
            // A paused service means the time label should blink again after a reconnect.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's object so both read one current index and one player state.
                    boolean needSet = playlist.isSamePlaylist(servicePlaylist);
                    if (needSet) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is given this activity's playlist
                    // instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // If we were launched to play a specific track
                if (autoPlayTrack >= 0) {
                    // The pending autoplay request is consumed here and cleared, so a later
                    // reconnect does not start the track again.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference and the null checks
            // elsewhere still pass.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: once bound, it selects the shared cache file and then
     * merges this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio3375_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Dropping the task reference here means a later connection starts from a clean slate.
            cacheConnectionTask = null;
        }

    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With progressVisible initially false, the first tick hides the label and sets the
            // flag, and the next tick shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service once for its position and posts itself again after 1000 ms while the
     * service is playing, so the poll ends by itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            int position;
            if (seekBar != null) {
                // A position of -1 means the service has none yet; the label then shows "0:00"
                // instead of a formatted time.
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The repost goes on whichever view is present, the seek bar when it exists
                    // and otherwise the time label.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * A private preferences file used only for PLAYLIST_MODE and REPEAT_MODE; the list scroll
     * index lives in getPreferences instead.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps the three RingtoneManager types to a display label; any other value throws
     * IllegalArgumentException, so callers may pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    private static String getEventName() {
        // Lower-cases the fixed prefix and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Attaches the adapter the first time and afterwards just swaps in the current playlist,
     * restores the scroll position saved by savePlaybackState, and then settles any pending
     * autoplay once a service is present.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and menu listener; later calls
        // reuse it so the list keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio3375));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to item
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" falls back to 0, so a first launch starts at the top.
            int topItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItemIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A stopped service starts the requested track; a paused one does so only when it
            // holds a different playlist, so a paused copy of this playlist is left to resume.
            if (autoPlayTrack >= 0) {
                boolean needSet = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack(autoPlayTrack);
                else if (audioService.isPaused())
                    if (!needSet) playTrack(autoPlayTrack);
                // The request is cleared even when the service is playing and nothing was started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean needSet = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) playTrack(0);
                else if (audioService.isPaused())
                    if (!needSet) playTrack(0);
            } else return;
            autoPlayPending = false;
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony; only then
     * does it hand the item, its folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int position, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range position yields null here, which takes the error toast below instead of
        // throwing.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The service works in the background and reports back with RINGTONE_SET or ERROR
                // broadcasts, for which SetRingtoneReceiver is registered in onStart.
                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                service.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(service);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so they are current even
        // if the process is killed after leaving the screen.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Takes the shuffle mode from the activity's playlist first, then from the service, and
     * otherwise uses SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the mode to the activity's playlist and the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE with a synchronous commit; the toast appears
     * only for a non-empty message, so menu paths pass null to change it silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPlaybackPrefs();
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
     * Same pattern as setPlaylistMode for the repeat setting: the service gets it through
     * setRepeatMode, the local playlist through its field, and the name is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaybackPrefs();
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
     * Stores the first fully visible row plus the playlist's player state and current index in the
     * activity's own preferences; it does nothing until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, for example with an empty list or when no row is fully visible, is stored
        // as 0.
        if (topItemIndex == RecyclerView.NO_POSITION) topItemIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", topItemIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; with lastBadHtml equal to "s",
     * the url "s" gives false, and a null url also gives false so no fetch is tried.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * One listener serves both the OK and Cancel buttons and tells them apart by its which
     * argument; back or touching outside goes to cancelCallback instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * A textColor of -1 means derive the colour from the toolbar theme; if that theme attribute is
     * 0 as well, normalColor keeps its previous value.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.normalColor = textColor;
            }
        } else this.normalColor = textColor;
        // The accent defaults to the normal colour and is replaced by the themed accent only when
        // a toolbar theme exists.
        accentColor = this.normalColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.normalColor);
        }

        // Every lookup is null-checked because these controls come from the inflated control stub
        // and might be absent.
        ImageView btnPlay = (ImageView) findViewById(R.id.play);
        if (btnPlay != null) btnPlay.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView btnPause = (ImageView) findViewById(R.id.pause);
        if (btnPause != null) btnPause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(normalColor);
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) trackTime.setTextColor(normalColor);
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) stopBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings check, so this returns true there; from
        // API 23 it returns Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(this)) return false;
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false, which keeps the ringtone option off WiFi-only devices.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request first because the grant arrives later in onRequestPermissionsResult,
     * which reads the stored position; requestType doubles as the request code, so 1, 2 and 3 map
     * back to ringtone, notification and alarm.
     */
    private void checkPermissionThenSet(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog asks first; OK requests the
            // permission and Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Run-time permissions
                                        ActivityCompat.requestPermissions(Radio3375.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // Run-time permissions
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        } else {
            // With the permission already granted the sound is set right away and the pending
            // state is cleared, because no callback will follow.
            switch (pendingPermissionRequest) {
                case 1: setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResult) {
        switch (requestCode) {
            case 1:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permission, grantResult);
                break;
        }
        // The pending request is cleared after every outcome, including codes handed to super.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * When the menu item does not exist yet, the request is parked in startProgressWhenReady and
     * picked up by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the flag also cancels any parked request, so a menu built later does not show a
        // stale spinner.
        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            // The label is made visible again because the blink may have stopped on a hidden tick.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again here because onStop sets the cached reference to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Every broadcast is ignored while the service holds a different playlist, so playback started
     * from another screen does not change this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                String trackTitle;
                // The STATE extra must carry the name of a PlaybackState constant; valueOf throws
                // for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the title comes from the service, the pause button shows,
                    // blinking stops and progress goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the "no track" text, which
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                            setTrackTitle(trackTitle);
                        }
                        break;

                    case Playing: {
                        // syncPlayerState refreshes the title and time and restarts the one-second
                        // position poll.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0, which the label then shows as the formatted
                    // zero time.
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string; a real text is blanked
                // instead when the service is stopped and the title is not already "no track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If stopped, clear the title
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                // A null error message leaves the current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Refreshes the controls from the service, but only while the service holds this activity's
     * playlist.
     */
    private void syncPlayerState() {

        if (audioService != null) {
            if (isPlaybackActive()) {

                if (audioService.hasCurrentTrack()) {
                    // The title is rewritten only when the cached title view is null, which
                    // happens after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    String timeStr;
                    if (currentTime != -1) {
                        timeStr = TimeFormatter.format(currentTime);
                    } else {
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    // Starts the position poll one second from now; progressRunnable then keeps
                    // reposting itself while playback continues.
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                // Button visibility follows the service even when it has no current track.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start, so a change made elsewhere
        // applies when the screen returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind twice.
        if ((serviceBound == false) && (serviceBinding == false)) {
            serviceBinding = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev130378.app146358.audio.action.START",
                    null, this, AudioService.class);
            // Both this bind intent and the playlist assignments in this class use player type 3.
            bindIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, matching onStop,
        // which unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the controls from whatever service reference is already held; a fresh bind
        // triggers another refresh in onServiceConnected.
        syncPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistIsExpandable && !Radio3375_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound == true) {
            unbindService(audioServiceConnection);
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

        // Cached views are dropped so the next update looks them up again, which also makes
        // syncPlayerState rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Hiding the spinner also clears any parked spinner request.
        hideRefreshProgress();
    }

    private void savePlaylist() {
        // The playlist does not travel in the intent; setCurrentPlaylist hands it to the manager
        // statically, so that call must come before startService.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.action.SAVE", null, this, Radio3375_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3375_playlist.json");
        Radio3375_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Carries the play position of the service's playlist over to the newly loaded one
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service already plays something that matches neither the current playlist nor the
        // new one, the method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the service's
                    // current item; otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri. Example: service index 4 points elsewhere,
                    // the current item sits at 2 in the new list, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the list draws the
                // right row state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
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
     * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests and its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service should take the new one
                // only if it has none or holds the old one.
                boolean needSet = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The reloaded playlist takes the user's current repeat and shuffle modes, since
                // the object from the manager carries its own.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist tempPlaylist = Radio3375_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupList();
                    // After a load, the playlist is written back through the manager.
                    savePlaylist();
                    if (needSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from file is rebuilt from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSet = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist tempPlaylist = Radio3375_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupList();
                    if (needSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant; only an expanding error hides the
                // spinner, while saving and loading errors leave the screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries the path, source, modes and this class
     * name as id, then passes the four resource array ids so the manager fills it and saves it to
     * the JSON file afterwards.
     */
    private void expandPlaylist() {
        // The intent uses the application context, and the spinner shows until PLAYLIST_EXPANDED
        // or an expanding error arrives.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio3375_PlaylistManager.class);
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.path = "Radio3375/radio_playlist_146358_130378_3375";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getPlaylistMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.id = getClass().getName();
        Radio3375_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3375_track_files);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3375_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3375_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3375_track_types);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3375_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * False without a cache service or for a null or empty path; otherwise it checks whether the
     * cache's local file for that path exists.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and the current playback, returning whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio3375 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The second flag comes from NetworkState.isWifiConnected and gates the start of
                // queued downloads below.
                boolean networkAvailable = NetworkState.isAvailable();
                boolean isBufferingOrPlaying = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean currentIsInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays a different playlist, items are compared with
                    // AudioItem.empty(), so no item counts as the service's current one.
                    AudioItem currentItem = currentIsInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsInCurrentService = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked downloaded is demoted unless the network is
                                // available and the local file exists.
                                if (cacheItem.downloaded) {
                                    if (!(networkAvailable && activity.isCachedFilePresent(url))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (networkAvailable && activity.isCachedFilePresent(url)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The status is read from the record fetched before the updates
                                // above, so changes made in this iteration are not seen here.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when that flag is true and
                                // the item is downloadable and not a live stream.
                                if (isBufferingOrPlaying && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!currentIsInService || !itemIsInCurrentService)) {
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED;
                            // if the service is neither playing nor paused the item is skipped
                            // unchanged.
                            if (currentIsInService && itemIsInCurrentService) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.updateStatus(url, newStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-flag reconciliation runs, with
                    // the same rules as above; items needing no change are skipped by the continue
                    // statements.
                    int playlistLength = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (networkAvailable && activity.isCachedFilePresent(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFilePresent(url)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or a missing list leaves the view alone even when records changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Setup order matters: the broadcast manager must exist before onStart registers receivers,
     * and the list and adapter must exist before setupList or any playlist broadcast runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio3375_activity_title);

        // The stub is replaced by the radio control layout; NO_ID as inflated id lets the inflated
        // root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation gives no view the stub is hidden, and the null checks on the buttons
            // below cover that case.
            if (inflated == null) stub.setVisibility(View.GONE);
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
        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
        // it can skip a full relayout on them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listIconColor == -1) listIconColor = AppResources.getThemeId(this);

        boolean retrievedRetainedObject = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog that was open or a fetch that was running counts as restored state, which
            // changes the max age passed to loadPlaylist below.
            retrievedRetainedObject = showingTrackInfo || pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title text is restored straight into the view so it does not flash empty before
            // the service reports.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // A track number may be passed to start playing it automatically
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so rotating the screen does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is made and the result arrives through PlaylistManagerReceiver.
        if (!Radio3375_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio3375_track_types, R.array.Radio3375_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Passes 86,400,000 ms as the maximum age on a plain launch, and 0 when dialog
                // state was restored.
                loadPlaylist(!showingTrackInfo && !retrievedRetainedObject ? (24 * 60 * 60 * 1000L) : 0L);// 24 hours
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.path = "Radio3375/radio_playlist_146358_130378_3375";
                b = b.fromResources(this, R.array.Radio3375_track_files, R.array.Radio3375_track_titles, R.array.Radio3375_track_descriptions, R.array.Radio3375_track_types);
                b.source = Playlist.PlaylistSource.AUTOMATIC;
                b.shuffleMode = getPlaylistMode();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.id = getClass().getName();
                playlist = b.build();
                setupList();
            }
        } else {
            // On a fresh launch the flags are recomputed; after a recreation the saved values
            // stand.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio3375_track_types, R.array.Radio3375_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio3375_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }
        // Hardware volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    // Load the playlist asynchronously
    private void loadPlaylist(long maxAgeMillis) {
        // The manager gets the file name and the maximum age, and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3375.PlaylistManager.action.LOAD", null, this, Radio3375_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3375_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        // Routes each control by view id; the same handler serves play, pause, stop, previous,
        // next, shuffle and repeat.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service first, then sends the play action with
                // the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, previous and next go to the service;
            // otherwise only the local cursor moves and the list is redrawn.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for each.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3375_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

        // When shown, share is forced into the toolbar with a share icon; otherwise it is removed.
        if (shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        if (needRefreshAction) {
            // The refresh item is looked up here so a spinner request parked earlier can now be
            // shown.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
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

    /**
     * On return to an expandable playlist, an EXPANDED status triggers a fresh expand and a SAVED
     * status a reload with the one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio3375_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(24 * 60 * 60 * 1000L);// 24 hours
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before delegating and reset in the following onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch is in progress; otherwise the key is
        // absent and restores as null.
        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live scroll view only while the dialog is
        // showing; otherwise the key is left out and restores as 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 means no swatch colour, so the control strip keeps its current
     * background.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour is passed on unchanged, where -1 again means use the theme.
        applyToolbarColors(textColor);
    }

    /**
     * Returns true only for handled items; shuffle choices leave result false, so super also sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are consumed only when a playlist exists.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.share:
                result = true;
                String shareText = "";
                // With a current service track the text is the "listening to" form of its title,
                // skipping the "no track" text, and a remote item's uri is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // An empty text falls back to the "listening to" form of the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppResources.getAppName(this, listIconColor));
                }
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so setupList restores it when the
                // new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
        }
        // Anything not handled above goes to super.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the "material" parent can be reached.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Code 50 matches the write-settings screen started by requestWriteSettingsPermission; a
     * pending sound request continues to the storage check only if the permission is now granted,
     * and is dropped otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    checkPermissionThenSet(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request and position first, then after confirmation opens this app's
     * write-settings page; the answer returns through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int mode, int position) {
        this.pendingPermissionRequest = mode;
        pendingPermissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * The group id of each entry selects the action in onContextItemSelected and the item id
     * carries the row position; 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share,
     * each gated by its flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position, so -1 goes to super; group 6 opens track info and the other
     * groups go through the switch below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int target = item.getItemId();
        if (target == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                // Sound entries need write-settings access first; with it, the storage permission
                // check follows, otherwise the settings page is requested and the flow resumes in
                // onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(1, target);
                            return true;
                        }
                        requestWriteSettingsPermission(1, target);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(2, target);
                            return true;
                        }
                        requestWriteSettingsPermission(2, target);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(3, target);
                            return true;
                        }
                        requestWriteSettingsPermission(3, target);
                        return true;
                    }
                    break;
                // Share breaks out of the switch and reaches the final return true.
                case 4:
                    if (shareAllowed) {
                        shareItem(target);
                    }
                    break;
                default:
                    switch (groupId) {
                        // Downloads the item and plays it afterwards, using a PendingIntent that
                        // carries the index, playlist id, manager prefix, title and a pending load
                        // intent.
                        case 11:
                            if (playlist != null) {
                                AudioItem clickedItem = playlist.getItem(target);
                                if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own code from RequestCodes.next
                                    // so it does not match and replace an earlier one with the
                                    // same intent.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = clickedItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", target);
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio3375_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio3375_PlaylistManager.createLoadIntent(this, "Radio3375_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    // The bound cache service is called directly; without it the
                                    // same request goes out as a DOWNLOAD intent to
                                    // AudioCacheService.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(clickedItem.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", clickedItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    // This break leads to the analytics calls and return true
                                    // after the inner switch.
                                    break;
                                }
                            }
                            return true;
                        // Downloads without autoplay, using the bound cache service when present
                        // and a DOWNLOAD intent otherwise.
                        case 12:
                            if (playlist != null) {
                                AudioItem clickedItem = playlist.getItem(target);
                                if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(clickedItem.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", clickedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            return true;
                        // Cancelling needs the bound cache service; without it the selection is
                        // consumed and nothing happens.
                        case 13:
                            if (playlist != null && audioCacheService != null) {
                                AudioItem clickedItem = playlist.getItem(target);
                                if (clickedItem != null) {
                                    audioCacheService.cancelDownload(clickedItem.uri);
                                    return true;
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            playTrack(target);
                            break;
                        // Pause and stop act only when the row is the current item of the playlist
                        // the service is playing.
                        case 16:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(target)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            return true;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(target)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            return true;
                        // Resets playback when the row is the service's current item and zeroes
                        // the stored progress of that uri; with neither, nothing changes and no
                        // redraw happens.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(target)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.reset();
                                    if (audioCacheService != null) {
                                        audioCacheService.updateProgress(playlist.getItemUri(target), 0);
                                    }
                                    changed = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getItemUri(target), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;
                        // Deletes the cached file through the bound cache service, or through a
                        // DELETE intent when it is not bound.
                        case 19:
                            if (playlist != null) {
                                AudioItem clickedItem = playlist.getItem(target);
                                if (clickedItem != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCachedFile(clickedItem.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", clickedItem.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }
        } else if (playlist != null) {
            AudioItem clickedItem = playlist.getItem(target);
            if (clickedItem != null) {
                clickedItem.type.isLiveStream();
                pendingTrackItem = clickedItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, then wraps it in the
     * "listening to" text. Example: title T, artist A, no album, year Y gives "T (A, Y)"; a remote
     * item also gets a space and its uri.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            // With no title the uri is used alone, without the artist, album and year part.
            if (description == null || description.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;

                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artistName;
                        if (hasAlbum) {
                            description = description + ", " + albumName;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + albumName;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            }
        }
        // Even a null item ends up wrapped here, giving the "listening to" text with an empty
        // description.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Shares one row's description; a missing playlist or item shows an error toast and starts no
     * share.
     */
    private void shareItem(int position) {
        Intent intent = null;
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String shareText = describeItem(item);
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppResources.getAppName(this, listIconColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

    public void setCurrentTimeText(String timeText) {
        // The label is looked up lazily because it can be needed before or after the cached
        // reference is set.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when no view exists yet, so it is still saved with the instance
        // state and restored later.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playback of the given track through the audio service.
     *
     * @param startItem The index of the track to play
     */
    private void playTrack(int startItem) {
        // The playlist index is set before the adapter lookup, so it changes even when the method
        // then returns early.
        if (playlist != null)
            playlist.setCurrentIndex(startItem);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(startItem) : null;
        // Nothing is sent when the adapter has no item at that index or no service is bound yet.
        if (currentItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent startIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", startItem);
        startService(startIntent);
        // Clearing the cached title view makes the next syncPlayerState take the title from the
        // service.
        trackTitleView = null;

        // If the service is not bound, the same start intent is used to bind, and
        // onServiceConnected then refreshes the screen.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Redraw UI to reflect selected item
            syncPlayerState();
        }
    }

    private boolean isPlaybackActive() {
        // True only when a service is present and holds a playlist that isSamePlaylist reports as
        // this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause are shown one at a time; playing is shown only for this activity's
        // playlist, so playing=true with another playlist still shows the play button.
        boolean isPlaying = playing && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String text) {
        if (text == null
                || text.length() <= 0
                ) {
            return;
        }
        // One Toast is reused, so quick repeated toggles replace its text instead of queueing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    // Fills the track info fields from the stream metadata
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // The empty marker is compared by reference with StreamInfo.empty().
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title S for an item titled R, the title becomes R, two line separators,
            // then S; an empty song title leaves just R.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Builds five lines of stream statistics: status, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no artist, album or year, so those sections are blanked and onPrepareDialog
        // hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // the pending fetch is over, as at the start of showTrackInfo
    void resetTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    // a new result opens scrolled to the top, as in showTrackInfo
    void updateTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the track info views when showDialog(2) shows them; nothing to do before
    void refreshTrackInfoViews() {
    }

    // Called asynchronously
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once; the dialog work is posted to the handler so it runs on
        // the handler's thread.
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it does not report to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows a progress indicator while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio3375.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog aborts the fetch only when one is
                        // running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the "no title" text.
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, line and text together, or hides all three when
                // its value is empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, after layout, and
                        // only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless the uri is the last known bad one, assets use
            // AssetInfoTask on a file descriptor, and all other items use RemoteInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // An empty result records the uri as bad so the next request for
                                // it shows empty info without fetching.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int error) {
                                // Error codes -3 and -1 record the html passed to onError; other
                                // codes record nothing, and every error shows empty info.
                                switch (error) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = html;
                                }
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A uri already known to be bad gets empty info at once, without a fetch.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        // A null result is replaced by a blank TrackInfo, and its title falls back
                        // to the item's title.
                        if (info == null) info = new TrackInfo();
                        trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins folder and uri, so folder f and uri a.mp3 give
                        // f/a.mp3; a null or empty folder leaves the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio3375.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted runnable.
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
}
