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
 * The activity is its own click listener for the control buttons and also the adapter's row-click
 * and context-menu listener, which is why refreshTrackList passes this activity three times when
 * it creates the PlaylistAdapter.
 */
public class Radio7368 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether a parent
     * screen can be reached, passing the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Managed dialog ids for showDialog. GET_TRACK_INFO is the indeterminate progress dialog shown
     * while a lookup runs and TRACK_INFO_VIEW shows the collected fields; onCreateDialog builds
     * each once until removeDialog drops it, and onPrepareDialog runs on each show.
     */
    private static final int TRACK_INFO_VIEW = 2;
    private static final int GET_TRACK_INFO = 3;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and restored in onCreate, and the STATE_CHANGED and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track to decide whether a
     * stopped player blanks the title.
     */
    private String statusText;
    /**
     * Set by onToolbarSwatchReady when it receives a visible color other than -1, and painted onto
     * the music_controls layout so the controls match the toolbar.
     */
    private int toolbarColor;
    /**
     * Turns the audio service's local broadcasts into UI updates on this screen. onStart registers
     * it with broadcastManager for state, now-playing text, position, track and error actions, and
     * onStop unregisters it and clears the field so the next onStart registers a fresh one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless audioService is bound and plays the same playlist
            // this screen shows, so playback started from another screen cannot move these
            // controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant exactly; a
                // missing or unknown name throws instead of reaching the switch.
                AudioService.PlaybackState ePlaybackState = AudioService.PlaybackState.valueOf(state);
                switch (ePlaybackState) {
                    case Preparing:
                        // While a track is preparing, the title comes from the service, the pause
                        // button replaces play, and the seek bar and time go back to zero so the
                        // previous track's position is not shown.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blink timer may have left the time view INVISIBLE on a pause, so
                        // stopping it must be followed by forcing the view back to VISIBLE.
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so the first stop broadcast after a restart
                        // looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears the title unless it already shows the "no track" text, so
                        // that message stays on screen; for example "Song A" becomes empty while
                        // the no_track string is left alone.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes title and time and, while the service reports
                        // playing, schedules progressRunnable to tick the time once a second.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // A pause shows the play button and starts the blink timer, which keeps
                        // toggling the time view until a later Preparing, Stopped or Playing
                        // broadcast stops it.
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is rebound so per-row playback markers follow
                // the new state; recyclerView is set in onCreate before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 and goes to TimeFormatter.format and the
                // seek bar as it is; the two branches differ only in whether a seek bar exists to
                // move.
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
                // Null or empty text becomes the "no track" string. When the service is stopped
                // and the title is not already the "no track" text, the new text is replaced by an
                // empty title; for example a stopped player with title "Song A" receiving "Song B"
                // shows nothing, while a title equal to no_track lets "Song B" through.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlaybackState ePlaybackState = audioService.getState();
                        if (ePlaybackState == AudioService.PlaybackState.Stopped &&
                                (statusText != null && !statusText.equals(
                                        getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title; a broadcast without
                // the ERROR_MESSAGE extra leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop; both branches leave the screen unchanged.
     */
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
     * Handles the results of load, expand, save and error requests sent to
     * Radio7368_PlaylistManager. The new playlist does not travel in the broadcast; it is fetched
     * from the manager's static getLoadedPlaylist, which expandPlaylist and savePlaylist also fill
     * through setLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service may adopt the new playlist only if it has none or is playing this
                // screen's current one; the check runs before the playlist field is replaced
                // because afterwards the old identity is gone. updateService is true only when
                // audioService is non-null.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        updateService = true;
                    }
                }
                // Repeat comes from the current playlist, shuffle from getShuffleMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // getShuffleMode reads the old playlist first, so the shuffle mode the user chose
                // survives the reload just as repeat does.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist, adapter and service untouched.
                Playlist newPlaylist = Radio7368_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    // The loaded playlist carries whatever modes were saved in the file;
                    // overwriting them with the carried values keeps the mode buttons' last
                    // choice.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist points the new playlist at the track the service is playing
                    // and hands it to the service when the service's playlist allows it.
                    applyPlaylist(Radio7368.this, playlist);
                    refreshTrackList();
                    // The playlist is written back right after loading so the saved file holds the
                    // carried repeat and shuffle modes.
                    savePlaylist();

                    // Runs only when audioService was non-null at the start, so the dereference is
                    // covered by the updateService check.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // updatePlaybackUi does not start blinking, so a playlist that loads while the
                    // service is paused restarts the blink timer here.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState ePlaybackState = audioService.getState();
                        if (ePlaybackState == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays through the manager's expand action.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, without savePlaylist because expandPlaylist
                // already asked the manager to save after expanding, and without the playback UI
                // refresh.
                boolean updateService = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        updateService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio7368_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Radio7368.this, playlist);
                    refreshTrackList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops whether or not an expanded playlist was available,
                // ending the animation started by expandPlaylist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING changes the screen, by stopping the spinner a failed expansion
                // would otherwise leave running.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ePlaylistStatus = PlaylistStatus.valueOf(status);
                    switch (ePlaylistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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
     * Fields of the track info dialog. A lookup result writes them, onPrepareDialog copies them
     * into the dialog views, and onSaveInstanceState and onCreate carry them across recreation so
     * a reopened dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched. It is set before showDialog(GET_TRACK_INFO),
     * cleared when a lookup finishes or is cancelled, and saved as a parcelable so a restored
     * progress dialog has an item to look up.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it and
     * clear the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream response stored by the StreamInfoTask error callback for codes -1 and -3;
     * isNewHtml returns false for a value equal to it. volatile makes a write from one thread
     * visible to the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager service's load, expand and save actions
     * instead of being built directly from resources; it decides whether onStop saves and whether
     * onRestart reloads, and is saved under PLAYLIST_IS_EXPANDABLE.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList and onServiceConnected play track 0 and then clear it; an
     * explicit autoPlayTrack takes precedence.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Inflated in onCreateDialog(TRACK_INFO_VIEW) and kept so onPrepareDialog can fill its
     * children and onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation can only attach
     * the spinner once it is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that a spinner was requested while refreshMenuItem was null, so onCreateOptionsMenu
     * starts it later; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean refreshActionNeeded;
    private boolean cacheBound;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareVisible = true;
    /**
     * Initial tint for the controls; applyToolbarTheme replaces it from the toolbar theme or a
     * palette color before the controls are painted.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the result dialog should be visible; the OK button and cancel clear it. It is
     * saved and restored, and a restored true value makes onCreate load the playlist with a zero
     * age limit.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7368_activity_title);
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
     * Each entry uses the row position as its item id and the action as its group id, and
     * onContextItemSelected decodes that pair; for example a long press on row 5 with sharing
     * allowed adds an entry with group 4 and id 5. Invalid positions get no menu at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // A null item still gets a generic header and the permitted sound and share
                // entries, but no track info entry.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only where the device reports a phone type, since
            // hasTelephony is false for PHONE_TYPE_NONE.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id holds the row position and the group id the action. An id of -1 cannot be a row,
     * so such items go to the base class. Groups 1 to 3 set sounds, 4 shares, 6 shows track info,
     * and 11 to 19 drive caching and playback for the chosen row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound groups need two grants in sequence: write-settings first, then storage. The
            // PERMISSION_WRITE_* constant doubles as the permission request code, and the row
            // position travels in pendingPermissionResult until a result arrives.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_WRITE_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_WRITE_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_NOTIFICATION, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_WRITE_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_ALARM, position);
                    }
                }
                break;
            }
            // Downloads the track and plays it afterwards. A PendingIntent for AudioService's PLAY
            // action carries the row index, player type 3, the playlist id, the manager's action
            // prefix, the title, and a nested PendingIntent that reloads the playlist file; the
            // cache service receives it to fire once the download completes. Live streams and
            // non-downloadable items are skipped without a message.
            case 11: {
                int errorId = -1;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code because PendingIntent
                            // matching ignores extras; reusing a code with flags 0 could return an
                            // earlier PendingIntent still carrying another track's extras.
                            int key = RequestCodes.next();
                            Playlist cacheList = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev130378.app146358.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                            playIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                            if (cacheList != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", cacheList.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio7368_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                            }
                            // The nested load intent lets the player reload
                            // "Radio7368_playlist.json" through the manager even when this
                            // activity is gone.
                            Intent loadIntent = Radio7368_PlaylistManager.createLoadIntent(
                                this, "Radio7368_playlist.json");
                            playIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    key,
                                    playIntent,
                                    0);

                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true, starting
                                // AudioCacheService if it is not running.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            selectedItem.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev130378.app146358.extra.FROM_URI",
                                            selectedItem.uri);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                errorId = R.string.error_unable_to_start_audio_service;
                            }
                        }
                    }
                }
                if (errorId != -1) {
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Downloads without playing: the direct call or an intent with AUTOPLAY false. Live
            // streams and non-downloadable items fall through to the final return.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app146358.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            case 13: {
               // Cancelling needs the bound cache service; unlike download and delete there is no
               // intent fallback, so nothing happens while it is unbound.
               if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 16: {
                // Pauses only when the row is the current track of the very playlist the service
                // plays; autoplay is switched off first so the pause is not followed by an
                // automatic start.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndSelected
                            = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylistAndSelected) {
                        isCurrentPlaylistAndSelected = playlist.isCurrentIndex(position);
                    }

                    if (isCurrentPlaylistAndSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            // Group 14 has no body and falls through, so groups 14 and 15 both start the selected
            // row.
            case 14: {
            }
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 18: {
                // On the playing row the service is reset and the row's cache progress returns to
                // 0; on any other row only the progress is zeroed, which needs a bound cache
                // service. true is returned only after the rows are refreshed.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndSelected
                            = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylistAndSelected) {
                        isCurrentPlaylistAndSelected = playlist.isCurrentIndex(position);
                    }

                    if (isCurrentPlaylistAndSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (audioCacheService != null) {
                            String uri = playlist.getItemUri(position);
                            audioCacheService.updateProgress(uri, 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    } else {
                        if (audioCacheService != null) {
                            String uri = playlist.getItemUri(position);
                            audioCacheService.updateProgress(uri, 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file for the row through the bound service, or through a
                // DELETE intent that starts AudioCacheService when it is not bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            case 17: {
                // Stops playback only when the row is the service's current track in this
                // playlist, again turning autoplay off before the stop action.
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylistAndSelected
                            = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylistAndSelected) {
                        isCurrentPlaylistAndSelected = playlist.isCurrentIndex(position);
                    }

                    if (isCurrentPlaylistAndSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            case 4: {
                // Shares plain text built by getListeningText; an empty result falls back to the
                // app name inside R.string.listening_to. A missing playlist or item shows an error
                // toast instead of the share sheet.
                if (shareAllowed) {
                    int errorId = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String listeningTo = getListeningText(shareItem);
                            String shareText;
                            if (listeningTo.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to, AppResources.getAppName(
                                                this, accentColor));
                            }
                            else {
                                shareText = listeningTo;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (errorId != -1) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // Only records the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog, which runs when the dialog is shown.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every break above ends here, so the menu item counts as handled even when a case found
        // nothing to act on.
        return true;
    }

    /**
     * Routes the control buttons. Play and the transport buttons talk to the bound service through
     * action intents, while previous and next only move the local cursor when the service plays
     * another playlist or none.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // The service is handed this screen's playlist before the play intent, so play
                // works even when the service held another list; the track index is the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                // Pause and stop just send the service's own action intents and do nothing while
                // the service is unbound.
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous is forwarded to it; otherwise
                // only the local cursor moves and the rows are redrawn so the highlight shifts
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Same split as previous; the local cursor advances with AdvanceMode.MANUAL.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
                // including null, becomes SEQUENTIAL.
                String toastText;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastText);
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
                // mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                String toastText;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the views, restores saved dialog and refresh state, reads the launch extras, and
     * starts getting a playlist. If the manager is already loading, the running request is left to
     * finish and its broadcast delivers the result; otherwise an expandable playlist is loaded
     * from its saved file and a fixed one is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcastManager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7368_activity_title);
        // The stub in audio_main is filled with the radio_controls layout; setInflatedId(-1) is
        // View.NO_ID, which leaves the inflated root with the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated controls, so they are looked up only after the stub
        // is inflated.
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

        // The adapter is attached later by refreshTrackList, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // -1 marks an unset accent; it is replaced by the theme id that later goes to
        // AppResources.getAppName for share text.
        if (accentColor == -1) {
            accentColor = AppResources.getThemeId(this);
        }

        // True when the saved state shows a track info dialog in progress or open; it forces the
        // playlist to load with a zero age limit below.
        boolean playlistCreated = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playlistCreated = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                playlistCreated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and sends fresh
            // now-playing text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on first creation; autoPlayTrack is not saved, so
            // after recreation it stays -1 and the launch track is not replayed.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, AUTO_PLAY_UNSPECIFIED_TRACK);
            }
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // While the manager is loading, no second request is sent.
        boolean loading = Radio7368_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7368_track_types, R.array.Radio7368_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // 86400000 ms is 24 hours; a restored track info dialog passes 0 instead.
                long maxAge = showingTrackInfo || playlistCreated ?
                        0L : 86400000L;

                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built directly from the four resource arrays with automatic
                // source, repeat off and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio7368/radio_playlist_146358_130378_7368";
                Playlist.PlaylistExpander allTracksExpander = expander.fromResources(
                        this, R.array.Radio7368_track_files, R.array.Radio7368_track_titles,
                        R.array.Radio7368_track_descriptions, R.array.Radio7368_track_types);
                allTracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                allTracksExpander.shuffleMode = getShuffleMode();
                allTracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id here and in expandPlaylist.
                allTracksExpander.id = getClass().getName();
                playlist = allTracksExpander.build();
                refreshTrackList();
            }
        }
        else {
            boolean expanding;
            if (savedInstanceState == null) {
                // With saved state, the expandable and refresh flags were already restored above,
                // so they are recomputed only on first creation.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio7368_track_types, R.array.Radio7368_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            expanding = Radio7368_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in startRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the color from the toolbar theme rather than from a
        // palette swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two track info dialogs. The progress dialog's cancel stops the running lookup;
     * the result dialog's OK and cancel clear showingTrackInfo so a later recreation does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a lookup task exists; clearing
                        // pendingTrackInfoItem keeps a saved state from restarting the lookup, and
                        // removeDialog discards the dialog so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            case TRACK_INFO_VIEW: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView so onPrepareDialog can fill
                // it each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    /**
     * For TRACK_INFO_VIEW, copies the trackInfo fields into the views. For GET_TRACK_INFO, starts
     * the lookup for pendingTrackInfoItem: stream statistics for live streams, tag reading for
     * asset and remote files. Results reach the UI thread through handler, remove the progress
     * dialog and show the result dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_VIEW) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows R.string.track_has_no_title instead of a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description each show or hide their
                // heading, divider and text together, so an empty field leaves no orphan heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is present,
                        // after the posted layout pass.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == GET_TRACK_INFO) {
            // Copied into a final local so the callbacks below can use it after the field is
            // cleared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried unless its uri equals lastBadHtml; either way the
                    // dialog opens, with empty stream info on errors or a known bad value.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public void onError(String response, int code) {
                                // Only error codes -1 and -3 record the response in lastBadHtml;
                                // other codes still show empty info but are retried next time.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = response;
                                }
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // showTrackInfo posts its work to the handler, so the progress dialog is
                    // removed after this preparation returns rather than inside it.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Shared by the asset and remote tasks. It clears the task fields and posts the
                // result to the UI thread, where the progress dialog is removed and the result
                // dialog shown.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO);
                                // A missing or empty tag title falls back to the playlist title; a
                                // null info object gives empty artist, album and year, and the
                                // description comes from the item in every case.
                                trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_VIEW);
                            }
                        });
                    }
                };
                // Asset tracks are opened from the APK. When the playlist folder is set it
                // prefixes the uri: folder "a" and uri "b.mp3" give "a/b.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the APK; the catch then shows the dialog with the item's own title
                        // and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_VIEW);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by uri through
                // RemoteInfoTask.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed on the next UI pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows share as a permanent action with its icon when shareVisible, keeps refresh only when
     * refreshActionNeeded, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            // refreshMenuItem is set here; startRefreshAnimation then attaches the progress view
            // to it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu through its three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items handled here return true; anything else goes to the base class. The shuffle items
     * leave handled false, so after changing mode the item is still passed on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position and player state are saved before the expanded playlist
                // replaces the rows, so refreshTrackList can scroll back to them.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String title = "";
                // Share text prefers the service's now-playing text, skipping the "no track"
                // placeholder, followed by the uri of a remote current item; for example now
                // playing "Tune" on a remote item with uri U gives listening_to("Tune") then a
                // space and U. Without a service track it uses the local current item, and an
                // empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null  && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = getListeningText(currentItem);
                }
                String shareText;
                if (title.length() == 0) {
                    shareText = getString(
                            R.string.listening_to, AppResources.getAppName(
                                    this, accentColor));
                }
                else {
                    shareText = title;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop sends the service's stop action and counts as handled even when the service is
            // unbound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Hands otherPlaylist to the service. When the service already holds a playlist that differs
     * from the activity's and is not the same playlist as otherPlaylist, it returns without
     * changes. Otherwise the new list's current index is pointed at the playing track and its
     * playerState copied from the service before setPlaylist; with no service playlist it is
     * handed over as it is.
     */
    private static void applyPlaylist(Radio7368 activity, Playlist otherPlaylist) {
        if (activity.audioService != null && otherPlaylist != null) {
            Playlist currentPlaylist = activity.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(activity.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(otherPlaylist)) {
                        return;
                    }
                    // Keep the current track when the service is already playing the same playlist.
                    int fixIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the one playing; otherwise
                    // the playing item is searched in the new list by item and then by uri. For
                    // example, service index 3 holding a different item than the one playing,
                    // found at uri index 5, gives 5; a missing item gives -1, which isValidIndex
                    // rejects.
                    if (fixIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(fixIndex),
                            activity.audioService.getCurrentItem())) {
                        AudioItem playingItem = activity.audioService.getCurrentItem();
                        if (playingItem != null) {
                            fixIndex = otherPlaylist.indexOf(playingItem);
                            if (fixIndex == -1) {
                                fixIndex = otherPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            fixIndex = -1;
                        }
                    }
                    if (otherPlaylist.isValidIndex(fixIndex)) {
                        otherPlaylist.setCurrentIndex(fixIndex);
                    }
                }
                // The copied playerState is what savePlaybackState stores under "playerState".
                otherPlaylist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(otherPlaylist);
            activity.audioService.playerType = 3;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A visible color of -1 means the swatch gave none, so the controls keep their background
     * while the tint is still updated.
     */
    @Override
    protected void onToolbarSwatchReady(int visibleColor, int color) {
        if (visibleColor != -1) {
            toolbarColor = visibleColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(color);
    }

    /**
     * Reuses a single Toast so rapid mode changes replace the text of the visible message; null or
     * empty messages show nothing.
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
     * Chooses the control tint: -1 takes the text color of the toolbar theme, any other value is
     * used directly. The accent color is then derived from that theme, and the tint is applied to
     * play, pause, stop, the title and the time text.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            // Without a palette color, take the primary color from the toolbar theme.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // getThemeResId returns 0 when the toolbar_theme attribute does not resolve, leaving
            // themeColor as it was.
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Writes the dialog, refresh and title state under the same keys that onCreate reads. The
     * scroll offset is taken from the live view only while the result dialog is showing; otherwise
     * the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Cancels a running lookup so its callback does not show dialogs for a finished activity, and
     * drops the service reference; unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the manager service to load "Radio7368_playlist.json" with the given age limit in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.action.LOAD",
                null, this, Radio7368_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                "Radio7368_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a sound. The type and row are stored first because the permission
     * answer arrives later in onRequestPermissionsResult. With storage access already granted the
     * sound is set at once and the pending fields reset to -1; otherwise a rationale dialog may
     * come first, and the type constant is used as the request code.
     */
    private void requestRingtonePermission(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int dialogItem) {
                                switch (dialogItem) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from pendingPermissionRequest,
                                        // which still holds the ringtone type unless the dialog
                                        // was dismissed.
                                        ActivityCompat.requestPermissions(Radio7368.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionResult = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Maps the request type to a RingtoneManager type; for example
            // PERMISSION_WRITE_NOTIFICATION (2) sets a TYPE_NOTIFICATION sound. Unknown types do
            // nothing.
            switch (ringtoneType) {
                case PERMISSION_WRITE_RINGTONE: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_WRITE_NOTIFICATION: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_WRITE_ALARM: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE value it receives; the cancel listener covers back-press dismissal.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sets the sound for the stored row once storage access is granted; an empty grantResults
     * array, as from an interrupted request, counts as denied. The pending fields are reset
     * afterwards for every request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * First step of setting a sound when the write-settings grant is missing. The type and row are
     * stored, and OK opens the system screen for this package; its result returns to
     * onActivityResult with REQUEST_SYSTEM_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionResult = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int dialogItem) {
                        switch (dialogItem) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI must match the application id, or the
                                // settings screen opens for another app.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(settingsIntent, REQUEST_SYSTEM_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                });
    }

    /**
     * The grant is checked again with canWriteSettings rather than read from resultCode; if
     * granted, the stored type and row continue to the storage permission step, otherwise they are
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SYSTEM_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionResult);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the file name travels in the intent; the playlist is placed with setLoadedPlaylist
     * before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.action.SAVE",
                null, this, Radio7368_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                "Radio7368_playlist.json");
        Radio7368_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Binds the audio service and registers the three receivers. Each is guarded by a null or flag
     * check, so repeated starts do not bind or register twice; onStop clears them so the next
     * start repeats the work.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playlistPreference = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested covers the gap between bindService and onServiceConnected, when
        // serviceBound is still false.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes with whatever service reference is held; onServiceConnected refreshes again
        // once binding completes.
        updatePlaybackUi();
    }

    /**
     * -1 means no sound request is waiting. pendingPermissionRequest holds a PERMISSION_WRITE_*
     * value and pendingPermissionResult the row position while a permission dialog or the settings
     * screen is open.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * Private preference file holding the PLAYLIST_MODE and REPEAT_MODE names written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The screen's playlist decides when it exists, even if its mode is null; without one the
     * service's mode is used, and without a service SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives into saved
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
     * Compares this screen's playlist with the service's using isSamePlaylist; false while either
     * is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, which may be the same
     * object, then persists the mode name. A null or empty message, as from the menu entries,
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                // commit writes synchronously, so the value is on disk before the toast shows.
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Repeat is set through the service's own setter and on the screen's playlist, then its name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Selects the row, hands the playlist to the service and sends PLAY with the row index. The
     * row must exist in the adapter, since a null selection or unbound service does nothing. If
     * the service is not bound, the same intent is used to bind, and onServiceConnected refreshes
     * the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selection = adapter != null ? (AudioItem) adapter.getItem(position) :
                null;

        if (selection != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch the service's
            // now-playing text, because it only sets the title when trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only while the service plays this screen's playlist. A position of -1 shows "0:00", and
     * while playing it schedules progressRunnable one second ahead to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown only when isPlaying is true and the service plays this playlist; for example
     * a playing broadcast for another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean toggle = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (toggle) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (toggle) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache syncing,
     * unbinds the service and unregisters every receiver. The cached title and seek views are
     * dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio7368_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset together so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * For expandable playlists, an EXPANDED status re-expands from resources and a SAVED status
     * reloads the file with a 24 hour (86400000 ms) limit; other statuses and fixed playlists
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio7368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from the expander's settings, with the current
     * shuffle mode, repeat off and the class name as id, then asks it to expand the four resource
     * arrays and save the result. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev130378.app146358.Radio7368.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio7368_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio7368/radio_playlist_146358_130378_7368";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio7368_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio7368_track_files);
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio7368_track_titles);
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio7368_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio7368_track_types);
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                "Radio7368_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState. With a bound service it may also start playback,
     * first an explicit autoPlayTrack, otherwise track 0 when autoPlayPending is set.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio7368);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // getPreferences is per activity, the same file savePlaybackState writes "listIndex" into;
        // 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean sameBasePlaylist;

            // An explicit track plays if the service is stopped, or paused on another playlist;
            // for example launch track 2 with the service paused elsewhere calls playTrack(2). The
            // request is consumed to -1 either way so it does not replay.
            if (autoPlayTrack >= 0) {
                sameBasePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameBasePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without an explicit track or a pending request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                sameBasePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameBasePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A file counts as cached only while the cache service is bound and the name is non-empty.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the player is doing. owner must point at the activity before execute, since doInBackground
     * dereferences it for the playlist and both services.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio7368 owner;

        /**
         * Returns true when any record changed so onPostExecute redraws the rows. With a bound
         * audio service it also updates queued downloads and playing states; without one it only
         * repairs download flags.
         */
        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean modified = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean storageReadable = NetworkState.isAvailable();
                boolean online = NetworkState.isWifiConnected();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean matchesCurrent = audioItem.matches(currentItem);
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is missing, or whose storage
                            // check fails, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                if (!(storageReadable && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued records start downloading when isWifiConnected reports true,
                            // and only for downloadable items that are not live streams.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.startDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !matchesCurrent)) {
                                owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING from the service, or PAUSED;
                        // when the service is neither playing nor paused its record is left as it
                        // is.
                        if (isCurrentPlaylist && matchesCurrent) {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.audioCacheService.updateStatus(uri, newState);
                            modified = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and DOWNLOADED state are
                    // repaired, with the same rules as above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * With the refresh item present the progress layout replaces its icon and the deferred flag
     * clears; otherwise the flag is set so onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        boolean waitingForOptionsMenu = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        else {
            waitingForOptionsMenu = true;
        }
        refreshProgressActive = waitingForOptionsMenu;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressActive = false;
    }

    /**
     * Marks that the activity is being kept for a configuration change before the base class
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, in the activity's private preferences; refreshTrackList
     * scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        if (listLayoutManager != null) {
            int listIndex = 0;
            int completelyVisible = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisible != RecyclerView.NO_POSITION) {
                listIndex = completelyVisible;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Assumes a phone when the service is unavailable; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyExists = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyExists = false;
            }
        }
        return telephonyExists;
    }

    /**
     * Builds the share sentence for an item. A missing title falls back to the uri with nothing
     * added; otherwise artist, album and year are appended in brackets, comma separated, followed
     * by the uri for remote items. For example title "Song", artist "A", year "1999" and remote
     * uri U give listening_to("Song (A, 1999) U"); a null item gives listening_to("").
     */
    private String getListeningText(AudioItem selectedItem) {
        String trackTitle = "";
        if (selectedItem != null) {
            trackTitle = selectedItem.title;
            String trackUri = null;
            if (trackTitle == null || trackTitle.length() == 0) {
                trackTitle = "";
                trackUri = selectedItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackTitle = selectedItem.uri;
                }
            }
            else {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String songInfo = trackTitle + " (";
                    if (hasArtist) {
                        songInfo += artist;
                        if (hasAlbum) {
                            songInfo += ", " + album;
                        }
                        if (hasYear) {
                            songInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        songInfo += album;
                        if (hasYear) {
                            songInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        songInfo += year;
                    }
                    songInfo += ")";
                    trackTitle = songInfo;
                }
                if (selectedItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type only. Each failure shows its own toast; on success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        boolean telephony = hasTelephony();
                        if (telephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(
                                    Radio7368.this, SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                        else {
                            int errorMessageId = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorText = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    int errorMessageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                int errorMessageId = R.string.error_no_playlist;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorText = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /** Used by the track info helpers: drops the finished lookup, as showTrackInfo does. */
    void clearTrackInfoViews() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Used by the track info helpers: a new info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Used by the track info helpers; onPrepareDialog fills the dialog from the fields when it is shown. */
    void refreshTrackInfoViews() {
    }

    /**
     * Ends a stream lookup on the UI thread. Without empty info, the title becomes the item title,
     * two line separators and the current song, and the stream block lists status, listeners,
     * peak, maximum and bitrate on separate lines; for example "Station" with song "Tune" shows
     * "Station", a blank line, then "Tune". Empty info shows the plain title and no stream block.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                String title = "";
                String shoutcast = "";
                String lineSeparator = System.getProperty("line.separator");

                removeDialog(GET_TRACK_INFO);
                // StreamInfo.empty() is compared by identity, so only that exact object counts as
                // no data.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    if (streamInfo.getSongTitle().length() > 0) {
                        title = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                    }
                    else {
                        title = item.title;
                    }

                    // A nonzero status shows the online text, zero the offline text.
                    shoutcast = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator;

                    shoutcast +=
                            getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                else {
                    title = item.title;
                }

                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_VIEW);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Keys for the launch intent extras and the saved state flag read in onCreate and written in
     * onSaveInstanceState.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request code for the write-settings screen. The three PERMISSION_WRITE_* values are both
     * permission request codes and the pending type, so they must stay distinct from 50 and from
     * each other.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;
    private static final int PERMISSION_WRITE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_ALARM = 3;

    /**
     * Matches the initial autoPlayTrack; every check uses >= 0, so -1 means no track was asked
     * for.
     */
    private static final int AUTO_PLAY_UNSPECIFIED_TRACK = -1;
    private int startRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own object when
     * both are the same playlist, after which index and mode changes made here reach the service
     * directly.
     */
    private Playlist playlist;
    private PlaylistLoadTask audioCacheDialogTask;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested is set as soon as a bind
     * is requested, and both reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Null while cacheConnection is not connected; most cache actions then fall back to starting
     * AudioCacheService with an intent, while cancelling does nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * On connection the binder's reference gives the cache service, which selects
     * "audio_cache.dat" and then merges "Radio7368_cache.dat"; selectFile runs before mergeCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio7368_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheDialogTask = null;
        }
    };

    private PlayerType playlistPreference = PlayerType.STREAM;

    /**
     * Each tick shows or hides the time view from titleBlinkVisible and flips it, making the time
     * blink while paused; STATE_CHANGED and onServiceConnected start and stop it.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted by lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private Toast toast = null;

    /**
     * Refreshes the time, and the seek bar when present, from the service position; -1 shows
     * "0:00". It reschedules itself one second ahead while the service reports playing, posting
     * through the seek bar or, without one, the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the time view up lazily because it may be requested before or after the controls are
     * inflated; a missing view leaves the text unset.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps RingtoneManager types to their display names for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(id);
    }

    /**
     * When the audio service connects, the UI is refreshed and blinking starts if it is paused on
     * this playlist. Then the playlists are reconciled: a non-empty service playlist that matches
     * this one is adopted as the screen's object and the adapter rebound, an empty or missing one
     * receives the screen's playlist, and a different non-empty one is left alone. Pending
     * auto-play runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState ePlaybackState = audioService.getState();
                if (ePlaybackState == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // Adopting the service's object keeps its current index and state, so the
                // highlighted row matches what is playing.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit launch track wins and also cancels the pending track 0 request; each
                // is consumed so a reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * False for null and for a value equal to lastBadHtml, so that value is not fetched again.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * -1 means unset; onCreate replaces it with AppResources.getThemeId, and the value is passed
     * to AppResources.getAppName for share text.
     */
    private int accentColor = -1;
}
