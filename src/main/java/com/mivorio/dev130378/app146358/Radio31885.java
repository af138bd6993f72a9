/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives its
 * playback through a bound AudioService. The playlist is either built at once from resource arrays
 * or loaded, expanded and saved by Radio31885_PlaylistManager, which answers through local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist instance for both the list
 * adapter and the service. Playback changes come back through AudioServiceReceiver and the
 * once-a-second progressUpdater, and broadcast-driven updates are applied only while the service
 * is playing this activity's playlist. Context-menu actions use the row position as the menu item
 * id and the action as the group id, and the sound-setting actions carry their request through
 * pendingRequestCode and pendingTrackIndex across permission dialogs. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so broadcasts are
 * handled only between those two calls.
 */
package com.mivorio.dev130378.app146358;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

import com.mivorio.dev130378.app146358.AudioService.PlaybackState;
import com.mivorio.dev130378.app146358.CacheItem.CacheState;
import com.mivorio.dev130378.app146358.Playlist.AdvanceMode;
import com.mivorio.dev130378.app146358.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app146358.Playlist.PlaylistSource;
import com.mivorio.dev130378.app146358.Playlist.RepeatMode;
import com.mivorio.dev130378.app146358.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and serves as the row-click and
 * context-menu listener handed to PlaylistAdapter in setupAdapter, so every user action on this
 * screen arrives through methods of this class.
 */
public class Radio31885 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy managed dialogs: showDialog with the pending id shows a progress dialog
     * whose onPrepareDialog starts the background fetch, and the result later replaces it with the
     * track info dialog id.
     */
    private static final int DIALOG_TRACK_INFO_PENDING = 3;
    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult matches on it to resume a pending sound action.
     */
    private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The values 1, 2 and 3 of the ringtone, notification and alarm groups are reused as the
     * typeCode of setAsSound and as the permission request codes that onRequestPermissionsResult
     * switches on, so these three numbers must stay in step with those switches.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Download, cancel, play, stream, pause, stop, reset and delete groups are handled in
     * onContextItemSelected; each item added with them must carry the row position as its item id.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * File name sent as the FILENAME extra to the playlist manager for load, save and expand
     * requests, so all three operate on the same stored playlist.
     */
    private static final String Radio31885_playlist_file_name = "Radio31885_playlist.json";
    /**
     * Path given to every PlaylistExpander built here, in expandPlaylist and in the non-expandable
     * branch of onCreate.
     */
    private static final String Radio31885_playlist_id = "Radio31885/radio_playlist_146358_130378_31885";

    /**
     * Name of the shared preferences store opened by getPreferences2, where the shuffle and repeat
     * modes are written; the list position keys below go to the activity's own getPreferences
     * store instead.
     */
    private static final String PREF_NAME = "com.mivorio.dev130378.app146358.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Used as an intent extra key in onCreate, not as a preference key; its int value picks the
     * track to play once the service is connected.
     */
    private static final String PREF_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys for the instance state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Static
    private static ActivityHelper sharedHelper = new ActivityHelper();
	private static boolean sEnabled = true;

    // Public
    int accentColor = -1;

    // Private
    private boolean retainingConfig;
    /**
     * May stay null when the layout has no view with the seekbar id; the progress code has a
     * separate branch that only updates the time label in that case.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created in onCreate before any other method uses it; setupAdapter returns early while it is
     * null, but several handlers call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request to play track 0 once both the service and the playlist are available; onCreate
     * clears it, and it is consumed by onServiceConnected or setupAdapter, whichever runs with
     * both present.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the launching intent on first creation; -1 means none. It wins over
     * pendingAutoPlay and is reset to -1 once consumed so the track is started at most once.
     */
    private int autoPlayTrack = -1;
    private TextView trackTitleView;
    private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when it is set, and it is saved so a recreated activity can tell a dialog was open.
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
     * Item whose information is being fetched; non-null marks a fetch in progress. It is saved
     * across recreation, and onCreate treats a restored value as a configuration change.
     */
    AudioItem gettingTrackInfo;
    /**
     * Background task of the current fetch, kept so the pending dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose last fetch failed with one of the recorded error codes; isNewHtml compares against
     * it so that URL is not fetched again. It is written from the fetch error callback, hence
     * volatile.
     */
    volatile String lastBadHtml;
    /**
     * Action waiting on a permission: 1, 2 or 3 as in setAsSound, or -1 for none.
     * pendingTrackIndex holds the row for the same action, with -1 for none.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the manager; it
     * decides between loading through the service and building the playlist directly, and whether
     * onStop and onRestart touch the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu checks it and starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; when false onCreateOptionsMenu removes it and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Gates which entries onCreateItemContextMenu adds and which of those actions
     * onContextItemSelected carries out.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the pause blink; each BlinkTimer tick shows or hides the time label according to it
     * and then flips it.
     */
    private boolean blinkState = false;
	/**
	 * Last text passed to setTitleText, even when the title view was missing; it is saved across
	 * recreation and compared with the no_track string to decide whether a stop should clear the
	 * title.
	 */
	private String statusText;
    private int toolbarColor;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Refresh item found in onCreateOptionsMenu, or null before the menu exists or when the
     * refresh entry was removed; showRefreshProgress uses null to defer the spinner.
     */
    private MenuItem refreshMenuItem;

    // Services
    private AudioService audioService;
    /**
     * True between onServiceConnected and the unbind in onStop or a service disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested so onStart and playTrack do not bind a second time before
     * the connection callback arrives; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Null until cacheConnection reports a connection; every cache action checks it and falls back
     * to sending an intent to the cache service when it is missing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Running cache reconciliation task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart creates
     * and registers it when null and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Timers
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each BlinkTimer tick toggles the current-time label, so a paused track shows a blinking
        // time; it is started on Paused, and every place that stops it also makes the label
        // visible again so it cannot be left hidden.
        @Override
        public void run()
        {
            // The label is looked up lazily by setTimeText and cleared nowhere else, so it can
            // still be null before the first time update.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created during construction on the main thread, so runnables posted to it from background
     * callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the position from the service on each run and posts itself again one second later only
     * while the service reports playing, so the loop ends by itself after a pause or stop. A
     * position of -1 means nothing is playing and shows as 0:00; for example 75000 is passed to
     * TimeFormatter for the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // Without a connected service there is nothing to read and the loop is not
            // rescheduled.
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        // Playing, update using actual play position
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // Stopped, update to 0
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar's message queue, which runs it on
                    // the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated, and the next tick is
                    // posted on that label instead.
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        // Playing, update using actual play position
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // Stopped, update to 0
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
     * A receiver installed to listen for task completion notifications from the set ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A receiver installed to listen for state changes from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the service's local broadcasts for state, position, now-playing text and
         * errors; the receiver is registered in onStart and removed in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped here, so playing something else never
            // changes this screen's controls or title.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // the service must always send a valid state name.
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                int player = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer && null != currentTimeView) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it shows the no_track message, which
                        // is left in place.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        // While preparing, the title comes straight from the service, and the
                        // controls switch to the playing layout before any sound starts.
                        if (null != audioService) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer && null != currentTimeView) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts progressUpdater, which had ended itself when
                        // playback last stopped or paused.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (null != blinkTimer && null != currentTimeView) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused starts the blink; the Stopped, Preparing and Playing cases each
                        // stop it and make the label visible again.
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        // Ignore
                        break;
                }
                // Rows are redrawn after any state change so the list shows which item is now
                // playing, paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position extra defaults to 0, and the label is formatted from the same
				// value used for the bar.
				if (null != seekBar) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track message; when the service is stopped
                // and the title is not already that message, the last metadata is replaced by an
                // empty title.
                if (null == nowPlaying || 0 == nowPlaying.length()) {
                    nowPlaying = getString(R.string.no_track);
                } else if (null != audioService && PlaybackState.Stopped == audioService.getState() &&
                        null != statusText && !statusText.equals(getString(R.string.no_track))) {
                    // Not playing anymore, so don't show the last metadata.
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            } else if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered but takes no action here; only an ERROR broadcast
                // with a message replaces the title with that message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
				    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * A receiver for notifications from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A receiver installed to listen for state changes from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the playlist manager's results and swaps in the playlist it holds; this is the
         * only path by which an expandable playlist reaches this activity.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // autoPlay below is computed against the old playlist before the field is replaced, so
            // it reflects what the service was playing when the broadcast arrived.
            if ("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or is using this one
                boolean autoPlay = (null != audioService && (null == audioService.getPlaylist() ||
					audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat comes from the current playlist (OFF without one), and shuffle from
                // getPlaylistMode. Both are set on the instance before it reaches the service, so
                // the service never sees the file's saved modes.
                Playlist.RepeatMode repeatMode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over its playlist through a static getter; null means nothing
                // was loaded, and then nothing on screen changes.
                Playlist newPlaylist = Radio31885_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    // Set the repeat and shuffle mode before using the new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter so both end up holding the same new
                    // instance with the same current index.
                    syncServicePlaylist(playlist);

                    // Set the new playlist as current
                    setupAdapter();

                    // The loaded playlist, now carrying this activity's modes, is written back
                    // through the manager.
                    savePlaylist();

                    // Only when the service had no playlist or the same one is the new instance
                    // forced into it, and the player type is set to 3 as on every hand-off in this
                    // class.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service gets the blinking time label here too, as in
                    // onServiceConnected.
                    if (null != audioService && isPlayingThisPlaylist() && PlaybackState.Paused == audioService.getState()) {
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports the file was not loaded, the playlist is rebuilt from
                // the track resource arrays, and that rebuild ends with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or is using this one
                boolean autoPlay = (null != audioService && (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Same handling as a loaded playlist except that no save is sent, since
                // expandPlaylist asks the manager to save after expanding, and the refresh spinner
                // is hidden even when no playlist came back.
                Playlist.RepeatMode repeatMode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio31885_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    // Set the repeat and shuffle mode before using the new playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Set the new playlist as current
                    setupAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // PlaylistStatus.valueOf throws for a name that is not a constant; only an
	            // expanding error stops the refresh spinner, while load and save errors are
	            // ignored.
	            String statusString = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
	            if (null != statusString) {
                    PlaylistStatus playlistStatus;
                    playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the bind requested in onStart or playTrack completes; the binder is expected
        // to be a ServiceBinder whose reference yields the AudioService.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The UI is refreshed only after the service field is set, because refreshPlaybackUi
            // does nothing without it.
            serviceBound = true;

            // Refresh UI now that things are hooked up
            refreshPlaybackUi();
            if (null != audioService && isPlayingThisPlaylist() &&
                    PlaybackState.Paused == audioService.getState()) {
                if (null != blinkTimer) {
                    blinkTimer.start();
                }
            }
            // Three cases: a service with no usable playlist is given ours; a service already
            // holding an equivalent one keeps its instance, which this activity and its adapter
            // adopt; any other playlist is left playing untouched.
            if (null != playlist && null != audioService) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (null == currentPlaylist || 0 == currentPlaylist.size()) {
                    // The service has no usable playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Use the service's playlist instance.
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A track from the launching intent takes priority over the generic request for
                // track 0, and both requests are cleared so they run only once; when the playlist
                // is still missing, setupAdapter consumes them later instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; the service reference itself is left as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache service is told which file to use before this activity's own cache file is
            // merged, and the two calls run in that order.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio31885_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The playlist load task is dropped when the cache service goes away.
            serviceTask = null;
        }
    };
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask serviceTask;

    /**
     * Formats the play status of an item for a SEND intent.
     *
     * @return A string containing the play status
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)" with only the parts that are present and appends
        // the URI for remote items. For title "Song", artist "A", no album and year "1999" the
        // text is "Song (A, 1999)"; an item without a title falls back to its URI alone, and a
        // null item yields an empty string, all then wrapped in the listening_to format.
        String nowPlaying = "";
        if (null != audioItem) {
            String title = audioItem.title;
            if (null != title && 0 < title.length()) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (null != artist && 0 < artist.length());
                boolean hasAlbum = (null != album && 0 < album.length());
                boolean hasYear = (null != year && 0 < year.length());
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += album;
                        }
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // For a remote item the URI is added after a space so the shared text includes a
                // link to the stream.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (null != audioItem.uri && 0 < audioItem.uri.length()) {
                nowPlaying = audioItem.uri;
            }
        }
        // The result is passed through the listening_to format string even when nowPlaying is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a file as an alarm sound, ringtone, or notification sound
     *
     * @param typeCode If 1, the chosen file is set as the ringtone.
     *                 If 2, the chosen file is set as the notification sound.
     *                 If 3, the chosen file is set as the alarm sound.
     */
    private void setAsSound(int typeCode, int trackIndex)
    {
        // See if we can write to the media
        pendingRequestCode = typeCode;
        // The request is stored before any dialog is shown so the dialog callbacks and
        // onRequestPermissionsResult know which action and row to resume.
        pendingTrackIndex = trackIndex;
        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, request the permission.
                String discription = getString(R.string.file_save_permission_request);
                // The explanation dialog asks only after the user confirms; negative, cancel and
                // any other button clear the pending action.
                showConfirmDialog(
                        discription,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type code, 1 to 3, so
                                        // onRequestPermissionsResult can map it back to a ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Radio31885.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Falls through to default on purpose so a refusal clears the
                                    // pending action the same way as any other button.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user doesn't want to give us permission
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // The user doesn't want to give us permission
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeCode);
            }
        } else {
            // With write access already granted, the type code is mapped to a RingtoneManager type
            // and the work starts at once; any other code does nothing.
            switch (typeCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending action is cleared in this branch because nothing remains to resume.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Start the playlist manager service to load the playlist from the local file.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Sends a load request to the playlist manager; the result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Class<?> klass = Radio31885_PlaylistManager.class;
        Intent i = new Intent("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.action.LOAD", null, this, klass);
        i.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", Radio31885_playlist_file_name);
        // maxAgeMillis limits how old the stored file may be; onCreate passes 0 after a
        // configuration change or while track info is showing, and a day otherwise.
        i.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    // Used by the track info helpers (Radio31885$16, $17) around filling the dialog fields.
    void resetTrackInfo()
    {
        // Clears both markers of an in-flight fetch so the next request starts fresh.
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    void refreshTrackInfoLabels()
    {
        // The labels are filled from the fields by onPrepareDialog(2) when the dialog is shown.
    }

    void prepareTrackInfoDialog()
    {
        // A newly opened dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Called when track info is ready or an error occurred.
     *
     * @param audioItem  The audio item to get track info for.
     * @param streamInfo The result of the download
     */
    void onTrackInfoReady(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        // The task and item are cleared at once on the calling thread, while the dialog work is
        // posted to the main-thread handler.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed first, the fields are filled, the scroll
                    // reset, and showingTrackInfo set before showDialog, because onPrepareDialog
                    // skips filling the dialog while that flag is false.
                    removeDialog(DIALOG_TRACK_INFO_PENDING);
                    fillTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from an item and its stream info.
     *
     * @param audioItem  The audio item.
     * @param streamInfo The stream info, or null if there is none.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String shoutcast;
        // Stream statistics are used only when a result other than the StreamInfo.empty() marker
        // is present; otherwise the dialog shows just the item title and description.
        if (null != streamInfo && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = audioItem.title;
            if (streamInfo.getSongTitle().length() > 0) {
                // A song title from the stream is added after two line separators, so "Station"
                // with song "Tune" becomes "Station", a blank line, then "Tune".
                trackInfoTitle += newLine + newLine + streamInfo.getSongTitle();
            }
            // Status 0 selects the offline text and any other value the online text, followed by
            // listener, peak, maximum and bitrate lines.
            shoutcast = getString((0 == streamInfo.status) ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine;
            shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine;
            shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine;
            shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine;
            shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        // Artist, album and year are set to empty strings here, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Sets the shuffle mode and saves it in the preferences.
     *
     * @param mode    The shuffle mode.
     * @param message Message to show, or null.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        // The mode goes to both this activity's playlist and the service's, which may be separate
        // instances or the same one.
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences2();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Stored by enum name under PLAYLIST_MODE in the getPreferences2 store; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode and saves it in the preferences.
     *
     * @param mode    The repeat mode.
     * @param message Message to show, or null.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (null != audioService) {
            // The service is given the mode through its setter, while this activity's playlist
            // gets the field directly.
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences2();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                // Stored by enum name under REPEAT_MODE in the same store as the shuffle mode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a simple AlertDialog with OK and Cancel buttons.
     *
     * @param message  The message to show in the dialog.
     * @param listener A DialogInterface.OnClickListener that will receive the button events.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers dismissal by back or an outside tap.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows either the play or the pause button
     *
     * @param playing If true, show the pause button and hide the play button, if false, do the
     *                opposite.
     */
	private void updatePlayPauseButtons(boolean playing)
	{
        // The pause button is shown only if the service is playing this playlist, whatever the
        // caller passes.
        playing = playing && isPlayingThisPlaylist();
		// Each button is looked up once and cached; a missing view is skipped.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private boolean isNewHtml(String url)
    {
	    // True for a non-null URL that differs from the last failed one, so a null URL is never
	    // fetched.
	    return (null != url && !url.equals(lastBadHtml));
    }

    /**
     * Requests write settings permission.
     *
     * @param code Request code for this permission.
     */
    private void requestWriteSettingsPermission(final int code, final int trackIndex)
    {
        // The action is stored before the dialog so onActivityResult can resume it after the user
        // returns from the system settings screen.
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        String discription = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                discription,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for the package named in
                                // the URI; the answer is read in onActivityResult by calling
                                // canWriteSettings again.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user doesn't want to give us permission.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // The user doesn't want to give us permission.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private Toast toast = null;

    /**
     * Display a message in a short time toast.
     *
     * @param message The message to display.
     */
    private void showToast(String message)
    {
        // Empty or null messages are ignored.
        if (null == message || message.length() <= 0) {
            return;
        }
        // A single Toast is created and reused, so a new message replaces the text of one still
        // showing instead of queueing behind it.
        if (null == toast) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != toast) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies a color to the controls.
     *
     * @param textColor The color to apply, or -1 to use the toolbar theme's color.
     */
	private void applyThemeColor(int textColor)
	{
        // -1 means take the text color of the toolbar theme; if the theme attribute is not set,
        // the previous textColor is kept.
        if (textColor == -1) {
            int defaultToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != defaultToolbarTheme) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultToolbarTheme));
            }
        } else {
            this.textColor = textColor;
        }

        // tintColor starts as the text color and becomes the theme's accent color when a toolbar
        // theme is set.
        tintColor = this.textColor;
        int currentToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != currentToolbarTheme) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, currentToolbarTheme), this.textColor);
        }

		// Views are looked up fresh here rather than from the cached button fields, and each
		// missing view is skipped.
		ImageView playButton = (ImageView) findViewById(R.id.play);
        if (null != playButton) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (null != stopButton) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
	}

    /**
     * Starts the service that sets the item as ringtone, notification sound or alarm sound.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
	    // Requires mounted external storage; each failed check shows a long toast and starts
	    // nothing.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
		        if (null != audioItem) {
                    // Live streams cannot become a sound, and a ringtone needs telephony; both
                    // cases stop with a toast.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the ringtone type are sent to
                    // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
	 * Set the "current time" text
	 *
	 * @param text String to put in time field.
	 */
	private void setTimeText(String text)
	{
		// The label is looked up once and cached; onStop does not clear this cached label.
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

    /**
     * Play the track.
     *
     * @param trackIndex The index of the track to play.
     */
    private void playTrack(int trackIndex)
    {
        // The playlist's current index moves even when no service is connected, so the list still
        // marks the chosen row.
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the adapter, which holds the same playlist set in setupAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (null != adapter) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (null != audioItem && null != audioService) {
            // Place the playlist in the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The same play intent starts the service and, when not yet bound, is used for the
            // bind.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi set the title again, since it
            // only sets it while that reference is null.
            trackTitleView = null;
            // When not bound yet, the UI refresh happens in onServiceConnected instead.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Set the title text
     *
     * @param title String to put in title field.
     */
	private void setTitleText(String title)
	{
		// The text is kept in statusText even when no title view exists, so it can be saved and
		// restored.
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeId;
        // Maps a RingtoneManager type to its display string; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    /**
     * Start the playlist manager service to expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        // Uses the application context so the request does not depend on this activity instance.
        Class<?> klass = Radio31885_PlaylistManager.class;
        Intent expandIntent = new Intent("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), klass);
        // A playlist with this path, id and the current shuffle mode, with repeat off, is
        // registered as the manager's current one before the expand request is sent.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = Radio31885_playlist_id;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        // The id is the class name, the same id used when the playlist is built directly in
        // onCreate.
        expander.id = getClass().getName();
        Radio31885_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource arrays give the files, titles, descriptions and types the manager
        // expands into tracks.
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31885_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31885_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31885_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31885_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", Radio31885_playlist_file_name);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler sends no
        // save of its own.
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an expanding error arrives.
        showRefreshProgress();
    }

    private void setupAdapter()
    {
        // Called from several places; before onCreate sets the list view it does nothing.
        if (null == recyclerView) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap its playlist.
        if (null == recyclerView.getAdapter()) {
            final Activity activity = this;
            PlaylistAdapter adapter = new PlaylistAdapter(activity, this, this, playlist,
	            R.layout.audio_list_row_radio31885);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved by savePlaylistState is read from the activity's own
        // preferences, with row 0 as the default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay starts only when the service is stopped, or paused on a different list, so a
        // paused track from this list is not restarted. For example with autoPlayTrack 2 and the
        // service paused on this list, nothing plays and autoPlayTrack still becomes -1.
        if (null != playlist && null != audioService) {
	        if (autoPlayTrack >= 0) {
            	boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
			        playTrack(autoPlayTrack);
		        }
		        autoPlayTrack = -1;
	        } else if (pendingAutoPlay) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
			        playTrack(0);
		        }
	        } else {
	        	// With no request pending, pendingAutoPlay is left as it is.
	        	return;
	        }
	        pendingAutoPlay = false;
        }
    }

    /**
     * Called when a {@link ContextMenu} is about to be shown.
     *
     * @param menu     The context menu that is being built
     * @param position The position of the row that was tapped
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each item uses the row position as its id, which onContextItemSelected reads back; an
        // invalid row gets an empty menu.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if (ringtoneEnabled && hasTelephony()) {
                // Can set ringtone only if we have a phone that will ring
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private SharedPreferences getPreferences2()
    {
        // Opens the named store where the shuffle and repeat modes are kept.
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Get the playlist shuffle mode.
     *
     * @return The shuffle mode that should be applied.
     */
    private ShuffleMode getPlaylistMode()
    {
        // Uses the playlist's mode, then the service's, and SEQUENTIAL when neither exists.
        ShuffleMode mode = null;
        if (null == mode) {
            if (null != playlist) {
                return playlist.shuffleMode;
            }
            if (null != audioService) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the current list index and playlist state in the shared prefs.
     */
    private void savePlaylistState()
    {
        if (null != layoutManager) {
            // The first fully visible row is saved, with -1 (no such row) stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (-1 != index) ? index : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (null != playlist) {
                        // The player state is stored by enum name together with the current index.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * Return true if the playlist being played is the same as the one used to build
	 * this activity.
	 *
	 * @return True if the playlist being played is the same as the one used to build
	 *         this activity, else return false.
	 */
	private boolean isPlayingThisPlaylist()
	{
        // False when either the service or the playlist is missing; otherwise isSamePlaylist
        // decides.
        boolean result = false;
        if (null != audioService && null != playlist) {
            Playlist otherPlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(otherPlaylist);
        }
		return result;
	}

    /**
     * Gets a value indicating whether we can write system settings.
     * @return  True if allowed, else false.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; earlier versions grant the permission at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Determines if the device has a telephony adapter.
     * @return True if it has one or it cannot be determined.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony, so only a confirmed
        // PHONE_TYPE_NONE returns false.
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress()
    {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner later.
        startProgressWhenReady = null == refreshMenuItem;
        if (!startProgressWhenReady) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    private void hideRefreshProgress()
    {
        // Clears the spinner and any deferred request.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sync UI with the audio service state.
     * <p/>
     * Must be called on the main thread since it affects the UI.
     */
    private void refreshPlaybackUi()
    {
        // Nothing changes unless the service is playing this playlist.
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only while the cached title view is null, which playTrack
                // arranges before a new track.
                if (null == trackTitleView) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // -1 means no position and shows as 0:00.
                int position = audioService.getPosition();
                String timeText = (-1 != position) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                // While playing, progressUpdater is restarted so the label and bar keep advancing.
                if (audioService.isPlaying()) {
                    if (null != currentTimeView) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons follow the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to storage using the playlist manager service.
     */
    private void savePlaylist()
    {
        // The manager saves its static current playlist, so this one is registered there before
        // the save request is sent.
        Class<?> klass = Radio31885_PlaylistManager.class;
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.action.SAVE", null, this, klass);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", Radio31885_playlist_file_name);
        Radio31885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track of an
     * equivalent playlist the service is playing.
     *
     * @param newPlaylist The new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called with the new playlist already stored in the playlist field, so the match test
        // below compares the service's list with the new one.
        if (null != audioService && null != newPlaylist) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (null != currentPlaylist) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    // A different playlist in the service is left alone and the new one is not
                    // handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Not the same instance but equivalent based on contents.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The current index is kept if its item is what the service plays; otherwise
                    // the playing item is looked up in the new list, then by URI. For example, if
                    // the playing item sat at index 4 and is at index 5 in the new list, index 5
                    // becomes current.
                    if (-1 == currentIndex || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (null != nowPlayingItem) {
                            // Find the most likely match for now playing item
                            currentIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (-1 == currentIndex) {
                                currentIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list is ignored, leaving the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Set playlist state to be equivalent to the one that is playing
                newPlaylist.playerState = audioService.getState();
            }

            // Set the new playlist in the audio service.
            audioService.setPlaylist(newPlaylist);
            // Player type 3 again, as on every hand-off.
            audioService.playerType = 3;
        }
    }

    /**
     * Checks whether a cached file exists.
     *
     * @param fileName The cached file name.
     * @return True if the file exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // False without a cache service or with an empty name; otherwise the file at the service's
        // local path must exist.
        return null != audioCacheService && null != fileName && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Reconciles the cache records with the files on disk and with the service's playback state
     * off the main thread, returning whether anything changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads every field through it.
         */
        Radio31885 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Keep track of whether anything changed so the UI can be updated.
            Playlist currentPlaylist = activity.playlist;
            // Every branch that changes a record sets this so the list is redrawn.
            boolean updated = false;

            if (null != currentPlaylist && null != activity.audioCacheService) {
                // Network state is read once per run and applied to every item.
                boolean isConnected = NetworkState.isAvailable();
                boolean isWiFi = NetworkState.isWifiConnected();
                if (null != activity.audioService) {
                    // For another list the playing item is an empty item, so sameItem stays false
                    // for every row.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = (sameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks cancellation before each item, so onStop can end it early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (null != audioItem) {
                            String key = audioItem.uri;
                            boolean sameItem = audioItem.matches(nowPlayingItem);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem status = activity.audioCacheService.getCacheItem(key);
                                // A record marked downloaded is unmarked when offline or when its
                                // file is missing; offline counts as unavailable.
                                if (status.downloaded) {
                                    if (!(isConnected && activity.isCachedFileAvailable(status.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (CacheState.DOWNLOADED == status.state) {
                                    if (isConnected && activity.isCachedFileAvailable(status.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(key, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheState state = status.state;
                                // Queued items start downloading only on Wi-Fi, and only if
                                // downloadable and not a live stream.
                                if (isWiFi && CacheState.QUEUED == state) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((CacheState.PLAYING == state || CacheState.STREAMING == state) && (!sameList || !sameItem)) {
                                    // Only the item being played keeps a playing state.
                                    activity.audioCacheService.updateStatus(key, CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (sameList && sameItem) {
                                // This item is being played by the service; track its state.
                                if (activity.audioService.isPlaying()) {
                                    // A playing item is recorded as streaming or playing according
                                    // to the service; a paused one as paused.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(key, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(key, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(key, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (null != audioItem) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem status = activity.audioCacheService.getCacheItem(key);
                                if (status.downloaded) {
                                    if (!(isConnected && activity.isCachedFileAvailable(status.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (CacheState.DOWNLOADED == status.state) {
                                    if (isConnected && activity.isCachedFileAvailable(status.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(key, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can read it back.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object booleanChanged)
        {
            Boolean updateUi = (Boolean) booleanChanged;
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && updateUi && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Called when a track is selected by click or keypad.
     *
     * @param row The index of the row that was clicked.
     */
    @Override
    public final void onItemClick(int row)
    {
        // A negative row, such as no position, is ignored.
        if (row < 0) {
            return;
        }
        playTrack(row);
        getEventName();
        getActivityTitleForAnalytics();
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 goes straight to the
		// superclass.
		int index = item.getItemId();

        if (-1 != index) {
            int group = item.getGroupId();
            switch (group) {
                // Stores the item and shows the pending dialog, whose onPrepareDialog starts the
                // fetch.
                case CONTEXT_GROUP_TRACK_INFO:
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(index);
						if (null != audioItem) {
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(DIALOG_TRACK_INFO_PENDING);
						}
					}
                    break;
                case CONTEXT_GROUP_RINGTONE:
                    // Each sound action runs at once if settings are writable, or after the
                    // write-settings screen; it returns true only when enabled.
                    if (ringtoneEnabled) {
                        // Set the item as ringtone
                        if (canWriteSettings()) {
                            setAsSound(CONTEXT_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        // Set the item as notification sound
                        if (canWriteSettings()) {
                            setAsSound(CONTEXT_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmEnabled) {
                        // Set the item as alarm
                        if (canWriteSettings()) {
                            setAsSound(CONTEXT_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, index);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    // Shares the text built by buildNowPlayingText, with the app name as fallback.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (null != audioItem) {
                                // Build "now playing" text from item contents
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // A bound cache service starts the download directly; otherwise an intent to the
                // cache service asks for it without autoplay.
                case CONTEXT_GROUP_DOWNLOAD:
                    // Put this item in the download set
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(audioItem.uri);
                                return true;
                            }
                            Class<?> klass = AudioCacheService.class;
                            final Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), klass);
                            intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Cancel needs a bound cache service; otherwise the case only falls through to the
                // final return.
                case CONTEXT_GROUP_CANCEL:
                    // Cancel downloading the item
                    if (null != playlist && null != audioCacheService) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Deletes through the bound service or, without one, through a DELETE intent.
                case CONTEXT_GROUP_DELETE:
                    // Delete a downloaded file
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Class<?> klass = AudioCacheService.class;
                                final Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), klass);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Queues a download and hands over an intent that plays this row when it
                // completes, along with an intent to reload the playlist.
                case CONTEXT_GROUP_DOWNLOAD_PLAY:
                    // Download the file, queue playback after complete
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes keep the two PendingIntents from being
                            // treated as the same one, since a PendingIntent's identity includes
                            // its request code.
                            int requestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String itemTitle = audioItem.title;
                            // The autoplay intent carries the row, player type 3, playlist id,
                            // manager prefix and title.
                            Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                            if (null != currentList) {
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", currentList.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio31885_PlaylistManager.getActionPrefix());
                            if (null != itemTitle && !itemTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Radio31885_PlaylistManager.buildLoadIntent(this, Radio31885_playlist_file_name);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (null != pendingIntent) {
                                // As for plain downloads, a bound service is called directly and
                                // an intent is used otherwise.
                                if (null != audioCacheService) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Class<?> klass = AudioCacheService.class;
                                    final Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), klass);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Play and stream both go through playTrack.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the current row of the list the service is playing.
                case CONTEXT_GROUP_PAUSE:
                    // Send a pause request to the service
                    if (null != audioService && null != playlist) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    // Send a stop request to the service
                    if (null != audioService && null != playlist) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (sameList && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_GROUP_RESET:
                    // Reset the playback position of the item
                    if (null != audioService && null != playlist) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Resets the service only when this row is the one playing; the cache
                        // progress is set to 0 either way when a cache service exists.
                        boolean playing = sameList && playlist.isCurrentIndex(index);
                        boolean notify = false;
                        if (playing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (null != audioCacheService) {
                                audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            }
                            notify = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            notify = true;
                        }
                        // The list is redrawn so the reset progress shows.
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Unknown groups are passed to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            // Cases that break out land here and report the item handled even if nothing was done.
            return true;
        }
		return super.onContextItemSelected(item);
	}

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return true to consume this click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // Builds share text from the service's track when it has one, otherwise from the
            // playlist's current item.
            case R.id.share:
                // Build "now playing" text
                String nowPlaying = "";
                // A title equal to no_track is not shared; a remote item's URI is added after a
                // space.
                if (null != audioService && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // Build the "now playing" text from the playlist item
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                // Empty text falls back to the listening_to string with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                }

                // Launch activity to share "Now Playing" text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shows a toast only.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and rebuilds the playlist from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items leave handled false, so the superclass also gets the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items are handled only with a playlist.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Sends a stop to the service when connected and reports handled either way.
            case R.id.stop:
                if (null != audioService) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Handled items return true; others go to the superclass.
        if (!handled) {
            // Default action/menu processing
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings request is handled; canWriteSettings decides, not resultCode.
        if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Permission was granted - if there is a pending action, complete it now
                if (-1 != pendingRequestCode && -1 != pendingTrackIndex) {
                    // setAsSound may still ask for storage permission before anything is set.
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission was denied - drop the pending action
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	/**
	 * Handle the control buttons being clicked.
	 *
	 * @param view View that was clicked.
	 */
	@Override
	public void onClick(View view)
	{
        // Control clicks map to service requests by view id.
        if (null == view) {
            return;
        }
		switch (view.getId()) {
            // The playlist is handed to the service and its current index sent; with no playlist,
            // index 0 is sent.
            case R.id.play:
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (null != audioService) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            // With the service playing this list, the service moves; otherwise only the playlist
            // index moves and rows redraw without playing.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (null != playlist) {
                    // Moves the playlist index locally without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Same as previous, using a manual advance.
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (null != playlist) {
                    playlist.next(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggle between on and off
                ShuffleMode shuffleMode = getPlaylistMode();
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle between off, one, and all
                RepeatMode repeatMode = (null != playlist && null != playlist.repeatMode) ? playlist.repeatMode : RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing mode counts as
                // OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager is fetched here because onStart registers receivers with it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the toolbar title from the activity's title string.
        setToolbarTitle(R.string.Radio31885_activity_title);

        // Inflate the media controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into the stub; a null result hides the stub.
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (null == view) {
                stub.setVisibility(View.GONE);
            }
        }

        // View Event Listeners
		if (null == playButton) {
			// Buttons are cached and this activity listens to all three.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

        // Recycler and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Accent color is read once when still -1.
        if (-1 == accentColor) {
            accentColor = AppResources.getThemeId(this);
        }

        // Restore state
        boolean isChangingConfig = false;
        // Restores the track info fields, flags and title from the saved state.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A saved in-flight item marks this as a configuration change, which later forces a
            // fresh load.
            if (null != gettingTrackInfo) {
                isChangingConfig = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (null != statusText) {
				// The saved title is shown again at once.
				setTitleText(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Get autoplay intent extras
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so recreation does not replay autoplay.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra(PREF_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading, nothing new is started; flags are recomputed only
        // when there is no saved state.
        if (!Radio31885_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31885_track_types, R.array.Radio31885_track_files);
            if (playlistExpandable) {
	            needRefreshAction = true;
                // After a configuration change or while info shows, maxAge is 0; otherwise one
                // day.
                long maxAge = (isChangingConfig || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the resource arrays and shown
                // at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = Radio31885_playlist_id;
                PlaylistExpander tracks = expander.fromResources(this, R.array.Radio31885_track_files, R.array.Radio31885_track_titles,
                        R.array.Radio31885_track_descriptions, R.array.Radio31885_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            if (null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio31885_track_types, R.array.Radio31885_track_files);
            }
			// A running expand shows the spinner.
			if (Radio31885_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
        }

        // Switch hardware volume control to media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Keep track of the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is kept when a display is found.
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad after the superclass handles the delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any fetch so no result arrives after destruction.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
		// With the service cleared, the null checks elsewhere skip service calls from any later
		// callback.
		audioService = null;
        super.onDestroy();
    }

	/**
	 * Create the options menu.
	 *
     * @param menu The menu to inflate.
     * @return True if successful, else false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Inflates the radio options menu.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an action with an icon when visible, otherwise removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only when needed; a deferred spinner starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's overload taking the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs; other ids go to the superclass.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PENDING:
                // Indeterminate progress while the fetch runs.
                ProgressDialog pendingDialog = new ProgressDialog(this);
                pendingDialog.setMessage(getString(R.string.getting_track_info));
                pendingDialog.setIndeterminate(true);
                pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops the task and clears the markers only while a task exists.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    }
                });
                dialog = pendingDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
								// Clears the flag when the dialog is closed by OK or by cancel.
								showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            default:
                break;
        }
        if (null != dialog) {
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and player state.
		savePlaylistState();
        retainingConfig = false;
	}

	/**
	 * Called just before each dialog is displayed.
	 *
	 * @param id The id of the dialog to prepare.
	 * @param dialog The actual dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
        // Runs before every showing, so fields are refreshed each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog should show and its view exists.
                if (!showingTrackInfo || null == trackInfoView) {
                    break;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    // An empty title shows the no-title string.
                    String title = (null != trackInfoTitle && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text show only when its field is non-empty and
                // are hidden otherwise; the album, year, stream and description sections follow
                // the same pattern.
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != descriptionText) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after layout, restoring trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Restore the scroll position once laid out
						if (null != scrollView) {
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != descriptionText) {
						descriptionText.setVisibility(View.GONE);
					}
				}
                break;
			case DIALOG_TRACK_INFO_PENDING:
                // Showing the pending dialog starts the fetch for the stored item.
                final AudioItem audioItemToInfo = gettingTrackInfo;
				if (null != audioItemToInfo) {
					// Live streams fetch stream statistics unless the URL already failed.
					if (audioItemToInfo.type.isLiveStream()) {
                        // Live stream: fetch the station's metadata unless the URL already failed
                        if (isNewHtml(audioItemToInfo.uri)) {
                            gettingTrackInfo = audioItemToInfo;
                            StreamInfoTask.FetchListener callbacks = new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo)
                                {
                                    onTrackInfoReady(audioItemToInfo, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code)
                                {
                                    // As Radio31885$15: a page without status (-1) or an HTTP error (-3) is not asked again
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                    onTrackInfoReady(audioItemToInfo, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
                            // The task is kept so the cancel listener can stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItemToInfo.uri});
                            break;
                        }
                        // A URL that already failed shows the dialog at once with empty info.
                        onTrackInfoReady(audioItemToInfo, StreamInfo.empty());
                        break;
                    }

                    gettingTrackInfo = audioItemToInfo;
                    // The track info passed in is not used; null makes fillTrackInfo show only the
                    // title and description.
                    TrackInfoListener callbacks = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            onTrackInfoReady(audioItemToInfo, null);
                        }
                    };
                    // Assets are opened under the playlist folder; folder "music" with URI "a.mp3"
                    // gives "music/a.mp3".
                    if (audioItemToInfo.isAsset()) {
                        // Asset track - read from the playlist's asset folder
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = audioItemToInfo.uri;
                            String folder = null != playlist ? playlist.folder : null;
                            String rawPath = (null != folder && !"".equals(folder)) ? folder + "/" + url : url;
                            AssetManager assetManager = getAssets();
                            // openFd throws when the asset is missing or stored compressed.
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(rawPath);
                            AssetFileDescriptor[] params = {assetFileDescriptor};
                            assetInfoTask.execute(params);
                        } catch (IOException unexpected) {
                            unexpected.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_TRACK_INFO_PENDING);
                                        fillTrackInfo(audioItemToInfo, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Other track - read from URL
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItemToInfo.uri});
                } else {
					// No track - remove the pending dialog
					if (null != handler) {
						// The dialog is removed after this callback returns.
						handler.post(new Runnable() {
							@Override
							public final void run()
							{
								removeDialog(DIALOG_TRACK_INFO_PENDING);
							}
						});
					}
                }
            	break;
            default:
                break;
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the type codes from setAsSound.
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	protected void onRestart()
	{
		super.onRestart();

        // Only an expandable playlist is refreshed; EXPANDED expands again and SAVED reloads with
        // a day's max age.
        if (playlistExpandable) {
            AdHelper.reset();

	        PlaylistStatus status = Radio31885_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the track info and playlist flags.
	 *
	 * @param outState Bundle to save the state in.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // The in-flight item is saved only when set.
        if (null != gettingTrackInfo) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live view when the dialog shows.
        if (showingTrackInfo && null != trackInfoView) {
            View view = trackInfoView;
            int scrollViewId = R.id.scrollview;
            View scrollView = view.findViewById(scrollViewId);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// Flags and title are saved for onCreate.
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Connect to the service and register the receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        // Player type preference is refreshed on each start.
        sourceType = PodcastPreferences.getPlayerType(this);
        // Binds only once; BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Class<?> klass = AudioService.class;
            final Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, klass);
            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
		// Each receiver is registered once and removed in onStop.
		if (null == audioServiceReceiver) {
			// Listen for the track state changing
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (null == setRingtoneReceiver) {
			// Listen for the ringtone service results
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (null == playlistManagerReceiver) {
			// Listen for the playlist manager results
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio31885.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Always refresh the playback state from the audio service state
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

        // Saves unless the manager is already saving.
        if (playlistExpandable && !Radio31885_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stops reconciliation.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds and clears both flags so the next onStart binds again.
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared and looked up again lazily.
		trackTitleView = null;
        seekBar = null;

		// The spinner is cleared along with any deferred request.
		hideRefreshProgress();
	}

    /**
     * Applies the toolbar colors to the control panel.
     *
     * @param solidColor The new color of the toolbar, or -1.
     * @param textColor  The text color.
     */
    @Override
    protected void onToolbarSwatchReady(int solidColor, int textColor)
    {
        // -1 leaves the controls' background unchanged.
        if (solidColor != -1) {
			toolbarColor = solidColor;
			LinearLayout toolbarButtons = (LinearLayout) findViewById(R.id.music_controls);
			if (null != toolbarButtons) {
				toolbarButtons.setBackgroundColor(toolbarColor);
			}
        }
		// The text color is applied to the controls either way.
		applyThemeColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
       return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Sets the main audio layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio31885_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns the names of parent class activities for this page.
     * @return The names of parent activities.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        // Parent names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns a value indicating whether or not this is a detail page or top-level one.
     * @return False.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Gets a value indicating whether or not an up arrow should be enabled.
     * @return Returns True if up should be supported, or False if disabled.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Up navigation depends on the shared helper.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
