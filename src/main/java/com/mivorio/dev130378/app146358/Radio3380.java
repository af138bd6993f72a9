/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, a current-time
 * label and a seek bar, and drives playback through a bound AudioService. The list is either built
 * at once from resource arrays or loaded, expanded and saved by Radio3380_PlaylistManager, which
 * returns it through its static current-playlist slot and a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds the playback service and registers the local receivers,
 * and onStop unregisters and unbinds them, so UI updates from broadcasts only arrive while the
 * screen is started. The playlist, audioService and cacheService fields are shared by every
 * handler, and pendingRequestCode/pendingRequestArg carry a row position through the multi-step
 * permission flows for setting a system sound. Context-menu groups select per-row actions (track
 * info, sharing, system sounds, caching, play/pause/stop), and the trackInfo fields feed the info
 * dialog and survive recreation through the saved instance state.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity itself is the click listener for the control buttons and the adapter's item-click
 * and context-menu listener; refreshList passes it as those listeners when it creates the
 * PlaylistAdapter.
 */
public class Radio3380 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
    private static boolean defaultEnabled = true;

    /**
     * ARGB colour used to tint the control icons and texts. applyTheme replaces it, except when it
     * is called with -1 and the toolbar theme attribute resolves to 0, in which case this starting
     * value stays.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Set only from a toolbar swatch in onToolbarSwatchReady, where it also becomes the background
     * of the controls bar.
     */
    private int toolbarColor;

    /**
     * Reacts to the playlist manager's results. Every branch that takes a new list reads it from
     * Radio3380_PlaylistManager.getCurrentPlaylist(), because the broadcast itself carries no
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares against the list this
                // screen showed until now: it is true when the service has no list or is already
                // playing this screen's list, and only then is the service switched to the new
                // object below.
                boolean syncPlayers = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Captured before replacement; with no list yet it falls back to OFF, and the
                // shuffle mode falls back through getShuffleMode().
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null slot means nothing was produced; the screen then keeps its old list and
                // skips the save and UI refresh.
                Playlist pendingList = Radio3380_PlaylistManager.getCurrentPlaylist();
                if (pendingList != null) {
                    playlist = pendingList;
                    // Repeat mode is kept from the old list and shuffle comes from getShuffleMode().
                    // Any modes stored in the loaded file are replaced before the list is used.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current index and player state into the
                    // new list when the service holds the same playlist; a list that is unrelated
                    // to the service's is left out of the service there.
                    syncPlaylist(playlist);
                    refreshList();
                    // Writes the list back with the mode values that were just overwritten, which
                    // also puts this object into the manager's static slot.
                    savePlaylist();
                    if (syncPlayers) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // The playback state may already be Paused from before the reload, and no
                    // STATE_CHANGED broadcast follows, so the blinking time must be started here.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            else if ("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as for PLAYLIST_LOADED except that there is no save here (the
                // expand request asked the manager to save after expanding) and no playback UI
                // refresh. The refresh spinner is stopped even when no list arrived.
                boolean syncPlayers = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pendingList = Radio3380_PlaylistManager.getCurrentPlaylist();
                if (pendingList != null) {
                    playlist = pendingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (syncPlayers) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            else if ("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // A finished save needs no change to the screen.
                return;
            }
            else if ("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // IllegalArgumentException for a name that is not one of its constants. Only
                // ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist started;
                // save and load errors leave the screen as it is.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with the playback state, then refreshes the rows if any record changed. The activity field
     * must be assigned before execute, because doInBackground reads the playlist, services and
     * file checks through it; onStop cancels the running task.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio3380 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioCacheService cacheService = activity.cacheService;
                // The disk check only runs when the network is reported available; otherwise
                // onDisk and stillOnDisk are false, so downloaded records are marked not
                // downloaded and DOWNLOADED records go back to NONE.
                boolean online = NetworkState.isAvailable();
                // Queued downloads are only started while this is true.
                boolean allowDownloading = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean wasChanged = false;
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one so that item.matches has a non-null argument to compare against.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled() is checked before each item so that cancel(true) from onStop
                    // ends the loop between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.matches(current);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // Two mismatches are repaired: a record flagged downloaded whose
                                // file is gone loses the flag, and a record in state DOWNLOADED
                                // without the flag gets the flag back if its file exists, or drops
                                // to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    boolean onDisk = online && activity.isFileOnDisk(cacheItem.fileName);
                                    if (!onDisk) {
                                        cacheService.setDownloaded(uri, false);
                                        wasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillOnDisk = online && activity.isFileOnDisk(cacheItem.fileName);
                                    if (stillOnDisk) {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above, so a status changed in this pass is not seen again until
                                // the next run.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is only downloaded when it is downloadable and not
                                // a live stream; live streams stay queued.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !currentItem) {
                                        cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        wasChanged = true;
                                    }
                                }
                            }
                            // For the item the service is playing from this list, the record
                            // follows the service: STREAMING or PLAYING while playing, PAUSED
                            // while paused; this runs whether or not the uri was already tracked.
                            if (isCurrentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    wasChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                    anyChanges = wasChanged;
                }
                else {
                    boolean wasChanged = false;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean onDisk = online && activity.isFileOnDisk(cacheItem.fileName);
                                    if (!onDisk) {
                                        cacheService.setDownloaded(uri, false);
                                        wasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillOnDisk = online && activity.isFileOnDisk(cacheItem.fileName);
                                    if (stillOnDisk) {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                    anyChanges = wasChanged;
                }
            }
            // Boxed so onPostExecute can unbox it; false when there is no playlist or cache
            // service.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatesNeeded = (Boolean)result;
            // No refresh when the task was cancelled or nothing changed, which avoids rebinding
            // every row on each run.
            if (!isCancelled() && updatesNeeded.booleanValue()) {
                if (activity.recyclerView != null) {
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

    /**
     * Handles playback broadcasts from the service. The guard drops every broadcast unless the
     * service is playing this screen's list, so events about another screen's playlist never touch
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            // TRACK_CHANGED is also registered in onStart but matches none of these branches, so
            // it changes nothing here.
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState constant name turned back into the enum.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: the title comes from the service, updatePlayButtons(true) shows
                    // pause and hides play (the guard above already made this the playing list),
                    // and the seek bar and time restart at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: the title is cleared, except when it is null or already shows the
                    // no-track text, in which case that text stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Do nothing.
                        }
                        else {
                            setTitleText("");
                        }
                        break;
                    // Playing: refreshPlaybackUi also schedules progressUpdater to tick the time
                    // every second.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused: the play button comes back and the current time starts blinking
                    // until the next state change.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:break;
                }
                // Rows may show per-track playback status, so every state change rebinds them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // Do nothing.
                            }
                            else {
                                newText = "";
                            }
                        }
                    }
                }
                setTitleText(newText);
            }
            else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // Show error, if any.
                String error = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Both set by cacheConnection when the cache service connects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together these keep bindService from being called twice: onStart binds only when both are
     * false, playTrack binds only when not bound, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gate the context-menu entries and their actions; ringtone, notification and alarm start
     * disabled and share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is hidden;
     * progressWhenReady remembers that the spinner was asked for before this item existed, and
     * refreshNeeded decides in onCreateOptionsMenu whether the item is kept.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    private TextView currentTimeView;
    /**
     * Created with the activity, so posted runnables run on the UI thread; dialog changes
     * requested from lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private Toast toast = null;
    private AudioService audioService;
    private boolean playlistExpandable;
    private PlaylistLoadTask cacheStatus;
    private CacheSyncTask cacheTask;
    /**
     * Row to start once the list and the service are both ready; -1 means none. It comes from the
     * "AutoPlayTrack" extra only on a fresh start and is reset to -1 after use.
     */
    private int autoPlayIndex = -1;
    /**
     * Copy of the last title text given to setTitleText, kept even when the view is missing; it is
     * saved in the instance state and compared with the no-track string.
     */
    private String statusText;
    private boolean autoPlayFirst;
    /**
     * A request pending across permission steps: the code is 1, 2 or 3 (ringtone, notification,
     * alarm) and the arg is the row position; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private int rotation = -1;

    /**
     * Values shown by the track-info dialog. setTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState/onCreate carry them across recreation, including the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean trackInfoShowing;
    private View trackInfoView;
    /**
     * The item whose info is being fetched and the task fetching it; showTrackInfo, cancelling the
     * progress dialog and onDestroy clear them.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the html given to the stream lookup's onError for response codes -3 and -1; the
     * live-stream lookup in onPrepareDialog is skipped for an item whose uri equals this value.
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate loads the theme id; it is also passed when looking up the app name for
     * share text.
     */
    int themeColor = -1;

    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Builds the share text for one item and wraps it in the listening_to string. An item with no
     * title gives its uri alone; with a title, any artist, album and year follow in parentheses,
     * then a remote item's uri. Example: title "Song", artist "A", year "1999", remote uri u gives
     * "Song (A, 1999) u". A null item gives an empty info part.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            if (item.title == null || item.title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    info = item.uri;
                }
            }
            else {
                info = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are only added when at least one of the three parts is
                // non-empty, and the commas only separate parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else {
                        info += year;
                    }
                    info += ")";
                }
                // The length check keeps a leading space off when nothing came before the uri.
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Final permission step before a system sound is set. The pair is stored first because the
     * dialog callback and onRequestPermissionsResult only get the request code back, not the row.
     * With storage permission already granted it acts at once and clears the pair; otherwise it
     * asks, showing an explanation first if the user denied before.
     */
    private void requestRingtonePermission(int requestCode, int position) {

        // Save the request for later...
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain why we need the permission only if the user has denied it before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored code is reused as the request code, so
                                        // onRequestPermissionsResult sees the same 1, 2 or 3 and
                                        // reads the row from pendingRequestArg.
                                        ActivityCompat.requestPermissions(
                                                Radio3380.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    // Cancel or any other button drops the pending request so a
                                    // later result cannot act on a stale row.
                                    case DialogInterface.BUTTON_NEGATIVE:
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
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Request codes map to sound types 1, 2 and 4 as getSoundTypeName expects. Example:
            // code 3 for row 5 calls setAsSystemSound(5, 4), the alarm sound.
            switch (requestCode) {
                case 1: setAsSystemSound(position, 1); break;
                case 2: setAsSystemSound(position, 2); break;
                case 3: setAsSystemSound(position, 4); break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list; the answer arrives later as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while the info dialog is showing
     * or a lookup is pending and one day otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Build the intent...
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.action.LOAD", null, this, Radio3380_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3380_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Load an existing playlist.
        startService(playlistIntent);
    }

    /**
     * Drops the finished lookup, as showTrackInfo() does.
     */
    void clearTrackInfo() {
        pendingItem = null;
        pendingTask = null;
    }

    /**
     * onPrepareDialog() fills the views from the fields; a new item starts at the top.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Called from lookup callbacks. The pending fields are cleared at once, and the dialog change
     * is posted to the UI thread, where the progress dialog is removed and the info dialog opens
     * with the new values scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        pendingItem = null;
        pendingTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for one item. With no stream info (null or the StreamInfo.empty()
     * instance, compared by identity), only title and description are set and the other sections
     * are blank, so onPrepareDialog hides them. Artist, album and year are blank in both cases.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoShoutcast = "";
        }
        else {
            String newline = System.getProperty("line.separator");

            // Set title...
            {
                String streamTitle = info.getSongTitle();
                if (streamTitle.length() > 0) {
                    // The song reported by the stream goes under the station title after a blank
                    // line. Example: item "Station" and song "Tune" give "Station", an empty line,
                    // then "Tune"; an empty song title leaves just "Station".
                    trackInfoTitle = item.title + newline + newline + streamTitle;
                }
                else {
                    trackInfoTitle = item.title;
                }
            }

            // Set up Shoutcast data.
            {
                // Five lines joined with the platform line separator: online or offline (online
                // when the status is non-zero), current and unique listeners, peak, maximum and
                // bitrate.
                StringBuilder builder = new StringBuilder();

                String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                builder.append(status);
                builder.append(newline);

                String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                builder.append(current);
                builder.append(newline);

                String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                builder.append(peak);
                builder.append(newline);

                String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                builder.append(max);
                builder.append(newline);

                String rate = getString(R.string.metadata_bitrate, info.bitrate);
                builder.append(rate);

                trackInfoShoutcast = builder.toString();
            }

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            trackInfoDescription = item.description;
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button id; a dialog
     * dismissed with back goes to cancelHandler instead.
     */
    private void showPermissionDialog(String content, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(content)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler)
            .create().show();
    }

    /**
     * Makes exactly one of play and pause visible. Play shows when nothing is playing or the
     * service is playing another list. Example: isPlaying true but another screen's list in the
     * service gives play visible, pause hidden. The buttons are looked up lazily because onStop
     * does not keep them.
     */
    private void updatePlayButtons(boolean isPlaying) {

        boolean enablePlay = !isPlaying || !isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!enablePlay) {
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
            if (enablePlay) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise whether
     * the file exists at that path.
     */
    private boolean isFileOnDisk(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * True for a non-null value that differs from the last html stored by the stream lookup's
     * error callback.
     */
    private boolean hasNewBadHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * First step when the app may not write system settings. The pair is stored, then OK opens the
     * system screen for this package with request code 50, and onActivityResult continues with
     * requestRingtonePermission once the permission is held.
     */
    private void requestWriteSettings(int requestCode, int position) {

        // Save the request for later...
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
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
     * Hands a new list to the service while keeping its place. When the service holds the same
     * playlist in another object, its current index is reused if it still points at the service's
     * current item; otherwise that item is looked up in the new list, first as an item and then by
     * uri. A list unrelated to the service's is not handed over.
     */
    private void syncPlaylist(Playlist pendingPlaylist) {
        if (audioService != null && pendingPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (currentPlaylist.isSamePlaylist(pendingPlaylist)) {
                        int index = currentPlaylist.getCurrentIndex();
                        // An index of -1, or one whose item differs from what the service is
                        // playing, cannot be trusted, so the position is searched again; with no
                        // current item it stays -1 and the new list's index is left unchanged.
                        if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = pendingPlaylist.indexOf(item);
                                if (index == -1) {
                                    index = pendingPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (pendingPlaylist.isValidIndex(index)) {
                            pendingPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }
                // The service's playback state is copied so the new list shows the same state as
                // the one it replaces.
                pendingPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(pendingPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, which may be the same
     * object, and stores its name under PLAYLIST_MODE in the shared app preferences. A null or
     * empty message shows no toast, which is what the options-menu callers use.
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
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service applies the mode through setRepeatMode, the
     * screen's list is updated and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so a quick second message replaces the text of the first instead of
     * queueing behind it.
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
     * Tints the play, pause and stop icons and the title and time texts. -1 means no colour was
     * given, so the text colour of the toolbar theme is used when that attribute resolves;
     * onCreate calls it that way and onToolbarSwatchReady passes the swatch text colour.
     */
    private void applyTheme(int toolbarBaseColor) {
        if (toolbarBaseColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarBaseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                textColor = toolbarBaseColor;
            }
        }
        else {
            textColor = toolbarBaseColor;
        }
        toolbarTextColor = textColor;
        // toolbarTextColor starts as the text colour and becomes the themed accent colour when a
        // toolbar theme exists.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for one row after checks in this order: external storage mounted,
     * a playlist, a valid row, not a live stream, and for type 1 a phone device. The type must be
     * 1, 2 or 4, because getSoundTypeName throws for any other value on the live-stream and
     * no-storage paths.
     */
    private void setAsSystemSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Plays one row. It does nothing until the playback service is connected, which is why pending
     * autoplay waits for onServiceConnected. The list's index is set first, so the service gets a
     * list that already points at the row, and the play intent also carries TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent activateIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                activateIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);

                startService(activateIntent);

                // Clearing the cached view makes the next refreshPlaybackUi copy the service's
                // now-playing text, since that method only sets the title when this is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    // When not bound, this binding's onServiceConnected refreshes the UI; when
                    // bound, it is refreshed at once.
                    bindService(activateIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still keeps
     * the text.
     */
    private void setTitleText(String messageText) {
        statusText = messageText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(messageText);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case 1: stringId = R.string.ringtone; break;
            case 2: stringId = R.string.notification_sound; break;
            case 4: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays in the manager service. A list with this screen's
     * id, path and shuffle mode, and repeat OFF, goes into the static slot before the intent is
     * sent; the manager reports back with PLAYLIST_EXPANDED or ERROR, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        // Build the intent for background thread...
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio3380_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio3380/radio_playlist_146358_130378_3380";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();
        Radio3380_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Provide data for the new playlist.
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3380_track_files);
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3380_track_titles);
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3380_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3380_track_types);
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3380_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist.
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshProgress();
    }

    /**
     * Shows the current list, creating the adapter the first time and swapping the list after
     * that, then scrolls to the row saved by savePosition (0 if none). It also consumes a pending
     * autoplay request when the service is connected; without a service the request stays for
     * onServiceConnected.
     */
    private void refreshList() {

        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3380));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            boolean isSamePlaylist;
            if (autoPlayIndex >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on another list; in
                // every other case the request is still cleared. Example: autoPlayIndex 4 while
                // the service plays another list is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                // else - this will be handled when the service is bound and
                //        it is communicating changes with the current list.
                autoPlayIndex = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * A preferences file shared by name, separate from the activity-private getPreferences file
     * that holds the scroll position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Fallback order: the screen's list, then the service, then SEQUENTIAL.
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3380_activity_title);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a list exists,
     * its player state and current index; refreshList reads the row back. Called on pause and
     * before a refresh.
     */
    void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when the service is connected, this screen has a list and the service is playing
     * that same playlist; many UI updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Connection to the playback service; the service object is taken from the binder's reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The playback UI is refreshed before the list is reconciled, so it reflects the list
            // the service already had.
            refreshPlaybackUi();
            boolean startBlinking = false;
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    startBlinking = true;
                }
            }
            if (startBlinking) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this screen's list; a service already holding the same
                // playlist keeps its own object, and the screen adopts it so both share one
                // current index and state. A service busy with another list is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // Pending autoplay runs here without the stopped-or-paused check that refreshList
                // applies, and is then cleared.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Once connected, the cache service selects audio_cache.dat and merges this screen's
     * Radio3380_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Radio3380_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Before API 23 no runtime grant exists for writing system settings, so it is treated as held.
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
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE means a device without
     * one.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a spinner in place of the refresh item. Before the menu exists the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred request so a later menu creation does not show a stale spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this screen's list. The title is only taken from
     * the service when no title view is cached, so text already put there by a broadcast is kept;
     * a position of -1 shows as 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Change text, based on service, if receiver did not put it there already.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The first progress tick is scheduled a second later; progressUpdater
                        // keeps rescheduling itself while playback continues.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * The list goes into the manager's static slot before the service starts, because the save
     * intent carries only the file name.
     */
    private void savePlaylist() {

        // Build the intent for background thread...
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.action.SAVE", null, this, Radio3380_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3380_playlist.json");
        Radio3380_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the updated playlist.
        startService(playlistIntent);
    }

    // Support for continuous blinking while paused...
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The last tick may have left the label hidden, so it is forced visible; with no cached label
     * nothing is stopped.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again when onStop has dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A negative position is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position;
     * onContextItemSelected reads both back. The ringtone entry is only offered on phone devices
     * and the track-info entry only for a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
     * Ticks the time once a second while playing and stops rescheduling when playback stops or
     * pauses; a position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                // Use time from audio service.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finishes the storage-permission step for a system sound using the row stored in
     * pendingRequestArg; codes 1, 2 and 3 map to types 1, 2 and 4, as in
     * requestRingtonePermission. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestArg, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestArg, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingRequestArg, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, so a later result cannot reuse an old row.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * permission is now held and a request is pending, the flow moves on to the storage-permission
     * step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this screen's list to the service and plays its current index, or
					// 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent activateIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					activateIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					activateIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
					startService(activateIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent activateIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(activateIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent activateIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(activateIntent);
				}
			}
            else if (id == R.id.prev) {
                // While the service plays this list it moves the track itself; otherwise only the
                // list's current index moves and the rows are redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent activateIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(activateIntent);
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
				if (isPlayingPlaylist()) {
					Intent activateIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(activateIntent);
				}
				else if (playlist != null) {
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
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}
            else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step;
				// without a list it starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));break;
					case ONE_TRACK:setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));break;
					case ALL_TRACKS:setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));break;
					default:break;
				}
				return;
			}
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stored the row position as the item id and the action as the
        // group id.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {

                // System-sound entries first need permission to write settings, then storage
                // permission, and then the sound is set. Each returns true even when the entry is
                // disabled, so the click goes no further.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    return true;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    return true;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    return true;
                }

                // Shares a text description of the row through any app that takes plain text; if
                // the description is empty, the app name is used instead.
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareData = describeItem(audioItem);
                                if (shareData.length() == 0) {
                                    shareData = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareData);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }

				// Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
				// starts the actual lookup for pendingItem.
				case 6: {
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
						}
					}
					return true;
				}

                // Downloads the row and plays it when the download finishes. The play intent
                // carries the row, player type, playlist id, manager prefix, title, and a pending
                // intent that reloads the saved list, so playback can start without this screen.
                // Each PendingIntent gets its own request code so one request does not overwrite
                // another.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String itemTitle = audioItem.title;
                            Intent playbackIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                            playbackIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                            playbackIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playbackIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", playlist.id);
                            }
                            playbackIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio3380_PlaylistManager.getPrefsName());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playbackIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", itemTitle);
                            }
                            Intent playlistLoadIntent = Radio3380_PlaylistManager.createLoadIntent(this, "Radio3380_playlist.json");
                            playbackIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same
                            // download is sent to it as an intent, which starts it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                // Downloads without autoplay, by the same direct-or-intent route as above.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                // Cancelling only works while the cache service is bound.
                case 13: {
					if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
				}

				case 14: case 15: {
                    playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				    return true;
				}

				// Pause and stop only act when the row is the current index of the list the
				// service is playing; for any other row they do nothing.
				case 16: {
					if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValidIndex = isSamePlaylist ? playlist.isCurrentIndex(position) : false;
                        if (isSamePlaylist && isValidIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent activateIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(activateIntent);
                        }
				    }
				    return true;
				}

				case 17: {
					if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValidIndex = isSamePlaylist ? playlist.isCurrentIndex(position) : false;
                        if (isSamePlaylist && isValidIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent activateIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(activateIntent);
                        }
				    }
				    return true;
				}

				// Starting the row over: for the playing row the service is reset and the stored
				// progress set to 0; for any other row only the stored progress is reset, which
				// needs the cache service. Rows are redrawn only if something changed.
				case 18: {
					if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValidIndex = isSamePlaylist ? playlist.isCurrentIndex(position) : false;
                        if (isSamePlaylist && isValidIndex) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                String audioUri = playlist.getItemUri(position);
                                cacheService.updateProgress(audioUri, 0);
                            }
                            needsRefresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                String audioUri = playlist.getItemUri(position);
                                cacheService.updateProgress(audioUri, 0);
                                needsRefresh = true;
                            }
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
				    return true;
				}

				// Deletes the row's cached file through the bound service, or through an intent
				// when the cache service is not bound.
				case 19: {
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
			}
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The order matters: the controls must be inflated before the buttons are looked up, the
     * recycler and layout manager must exist before refreshList, and the saved state must be
     * restored before deciding how to obtain the list, because trackInfoShowing and pendingItem
     * choose the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio3380_activity_title);

		ViewStub track = (ViewStub)findViewById(R.id.music_controls);
		if (track != null) {
            track.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout root already has instead of giving it a new
            // one.
            track.setInflatedId(ViewStub.NO_ID);

			View inflated = track.inflate();
			if (inflated == null) {
				track.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppResources.getThemeId(this);
		}

        // Restores the info dialog's values and pending lookup, the title text, and the refresh
        // state saved by onSaveInstanceState.
        boolean isRestoring = savedInstanceState != null;
        boolean retrievingLyricsInfo = false;
        if (isRestoring) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		    retrievingLyricsInfo = pendingItem != null;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		// Load settings for new list.
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay extra is only read on a fresh start, so recreating the activity after
			// rotation does not start the track again.
			if (savedInstanceState == null) {
				autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

        // While the manager is already loading or expanding, no second request is sent; its result
        // still arrives through the receiver, and the spinner is shown if it is expanding.
        boolean activeSession = Radio3380_PlaylistManager.isLoadingOrExpanding(this);

        if (!activeSession) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio3380_track_types, R.array.Radio3380_track_files);
            if (playlistExpandable) {
                // The playlist will be expanded in the background if necessary.
                refreshNeeded = true;

                // 0 when the info dialog is showing or a lookup is pending, otherwise one day.
                // Example: after a rotation with the info dialog open, the load is asked for with
                // maximum age 0.
                long maxAgeMillis = trackInfoShowing || retrievingLyricsInfo ? 0 :  DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that cannot be expanded is built here directly from the resource arrays
                // with no manager round trip, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio3380/radio_playlist_146358_130378_3380";
                playlistExpander = playlistExpander.fromResources(this, R.array.Radio3380_track_files, R.array.Radio3380_track_titles, R.array.Radio3380_track_descriptions, R.array.Radio3380_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the flags are worked out again; a restored instance keeps the
            // values it saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio3380_track_types, R.array.Radio3380_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio3380_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ads.
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adView);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyTheme(-1);
    }

    /**
     * A toolbar colour of -1 leaves the controls bar background unchanged; the text colour goes to
     * applyTheme, where -1 also means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int colorSwatchToolbar, int colorSwatchText) {

        if (colorSwatchToolbar != -1) {
            toolbarColor = colorSwatchToolbar;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(colorSwatchText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. The
     * inflated info view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the info dialog clears the flag so it is not shown again
                            // after recreation.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Runs each time a managed dialog is shown: dialog 2 copies the stored fields into its views,
     * and dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {

            case 2: {
                // Each section (artist, album, year, stream data, description) is shown with its
                // heading and divider only when its text is non-empty, and is hidden completely
                // otherwise.
                if (trackInfoShowing && trackInfoView != null) {

                    // Title...
                    {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text.setText(trackInfoTitle);
                            }
                            else {
                                text.setText(getString(R.string.track_has_no_title));
                            }
                        }
                    }

                    // Artist...
                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Album...
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Year...
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Shoutcast...
                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (value != null) {
                                value.setText(trackInfoShoutcast);
                                value.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (value != null) {
                                value.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Description...
                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView value = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (value != null) {
                                value.setText(trackInfoDescription);
                                value.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; scrolling at once could be clamped to the old content
                                    // height.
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (value != null) {
                                value.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {

                    // Live streams are queried for stream data unless their uri equals the last
                    // stored html, in which case empty info is shown without a request.
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    showTrackInfo(item, (StreamInfo) result);
                                }

                                @Override
                                public void onError(String html, int responseCode) {
                                    // Only response codes -3 and -1 store the html; every error
                                    // still shows the dialog, with empty stream data.
                                    if (responseCode == -3 || responseCode == -1)
                                        lastBadHtml = html;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoListener listener = new Radio3380TrackInfoListener(this, item);
                    // Asset items are read through a file descriptor from the app's assets; every
                    // other non-stream item is looked up remotely by its uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String targetFile = item.uri;
                            String filesFolder = playlist != null ? playlist.folder : null;
                            // The asset path is the list's folder joined with the uri. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            if (filesFolder == null || "".equals(filesFolder)) {
                                filesFolder = targetFile;
                            } else {
                                filesFolder += "/" + targetFile;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filesFolder) });
                            return;
                        } catch (IOException error) {
                            error.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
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
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }
                // Nothing to look up.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Share is shown as an always-visible action or removed. Refresh is kept only for lists that
     * can be expanded, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the options menu. The shuffle entries leave handled false, so they are also passed
     * to the superclass; the repeat entries count as handled only when a list exists.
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
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // The scroll position is saved first so refreshList can return to it after the
            // expanded list arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent activateIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(activateIntent);
                }
                handled = true;
                break;
            }
            // Prefers what the service is playing: the now-playing text (unless it is the no-track
            // text), then the uri for a remote item. Without a current service track it describes
            // this list's current item, and it falls back to the app name when the text is empty.
            case R.id.share: {
                String shareData = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        shareData = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareData.length() > 0) {
                            shareData += " ";
                        }
                        shareData += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareData = describeItem(playlist.getCurrentItem());
                }
                if (shareData.length() == 0) {
                    shareData = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareData);
                startActivity(intent);

                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


	/**
	 * Saves the scroll position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
        retainingInstance = false;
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll offset is read from the live view only while the info dialog is
     * showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless it is bound or a bind is pending, and registers each local
	 * receiver once; the null checks match onStop, which unregisters the receivers and sets them
	 * back to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

			Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio3380.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        // audioService keeps its old reference across a stop, so after a restart the controls
        // refresh from it before the new connection arrives.
        refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is saving or expanding, cancels
	 * the cache task, unbinds the service and unregisters the receivers. The cached title view and
	 * seek bar are dropped, so they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Radio3380_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The lookup is cancelled before the superclass tears the activity down, so its callback does
	 * not open dialogs on a destroyed screen.
	 */
	@Override
	protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
		audioService = null;

		super.onDestroy();

	}

    /**
     * For expandable lists, the manager's last status decides what happens: after an expansion the
     * list is expanded again, and after a save it is reloaded with a one-day maximum age. Any
     * other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Radio3380_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

}
