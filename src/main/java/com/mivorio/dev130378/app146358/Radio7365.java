/*
 * Shows a list of audio tracks and live streams and controls their playback: the playlist is built
 * from resources or loaded through Radio7365_PlaylistManager, shown in a RecyclerView, and play,
 * pause, stop, skip, shuffle and repeat requests go to a bound AudioService as intents carrying
 * its actions. The service reports back through local broadcasts, which update the title, time
 * text, seek bar and play/pause buttons. Playlist-manager broadcasts swap in a loaded or expanded
 * playlist and keep it in step with the service's copy. Each row's context menu can set a sound
 * through a chain of permission checks, share a track, drive cache-service downloads, or fetch
 * track details into a managed dialog on background tasks. Bindings and receivers made in onStart
 * are released in onStop, and dialog and refresh state survive recreation through the
 * saved-instance bundle.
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
 * Acts as the row click and context-menu listener for its own PlaylistAdapter and as the click
 * listener for the transport buttons, so every user action in the list or control bar lands in a
 * method of this class.
 */
public class Radio7365
    extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Keys used only with the saved-instance Bundle in onSaveInstanceState and onCreate; each must
     * stay identical in both places or the restored value silently reads back as null, false or 0.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Content of the track info dialog. showTrackInfo, the TrackInfoListener and the asset error
     * path fill these, onPrepareDialog copies them into the dialog views, and the bundle carries
     * them across recreation so the dialog can be redrawn without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is requested until its OK button or cancel clears it;
     * onCreate uses it to pick a zero max age when loading the playlist, and onSaveInstanceState
     * reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item,
     * playlistExpandable gates saving in onStop and reloading in onRestart, and progressWhenReady
     * remembers a spinner request made before the menu existed.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    /**
     * Inflated once in onCreateDialog for TRACK_INFO_DIALOG and reused by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched; set before showDialog(GETTING_INFO_DIALOG) and
     * cleared when a result, error or cancel arrives, and saved in the bundle so a recreated
     * activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * Last stream URL whose info lookup failed with error type -3 or -1; isDifferentFromLastBad
     * compares against it so the same URL is not fetched again. It is volatile because task
     * callbacks write it and the main thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * Starts at -1 and is replaced in onCreate by AppResources.getThemeId; getAppName later
     * receives it when building fallback share text.
     */
    int accentColor = -1;

    /**
     * Intent extra naming the track index to start once the service and playlist are ready; read
     * only when the activity starts without a saved state.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String EVENT_CATEGORY = "Radio";

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    /**
     * Request to play track 0 once both playlist and service exist; onServiceConnected and
     * refreshList consume it after autoPlayTrack, and both clear it.
     */
    private boolean autoPlayPending;

    /**
     * Index to play automatically, or -1 for none; each consumer resets it to -1 so the track
     * starts at most once per activity start.
     */
    private int autoPlayTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Group ids of the row context menu; onCreateItemContextMenu puts the row position in the item
     * id, so onContextItemSelected decodes the action from the group and the row from the id.
     * Values must stay distinct.
     */
    private static final int TRACK_CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int TRACK_CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    private static final int TRACK_CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int TRACK_CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int TRACK_CONTEXT_MENU_TRACKINFO_GROUP = 6;
    private static final int TRACK_CONTEXT_MENU_STREAM_DOWNLOAD_GROUP = 11;
    private static final int TRACK_CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int TRACK_CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int TRACK_CONTEXT_MENU_STREAM_GROUP = 15;
    private static final int TRACK_CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int TRACK_CONTEXT_MENU_STOP_GROUP = 17;
    private static final int TRACK_CONTEXT_MENU_RESET_DOWNLOAD_GROUP = 18;
    private static final int TRACK_CONTEXT_MENU_DELETE_DOWNLOAD_GROUP = 19;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private PlaylistLoadTask playlistLoader;
    private int themeColor;
    private int themeColorDark;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private String statusText;

    private static boolean enabled = true;

    /**
     * Picks the shuffle mode in priority order: the activity's playlist, then the service's, then
     * SEQUENTIAL when neither exists. For example, with no playlist loaded yet but a bound service
     * set to SHUFFLE, the result is SHUFFLE.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode retval = null;
        if (retval == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            retval = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retval;
    }

    /**
     * Request codes for ringtone, notification and alarm double as the pending request type and as
     * the runtime-permission request code, so onRequestPermissionsResult can map the code straight
     * back to a sound type; SETTINGS_REQUEST_CODE marks the return from the write-settings screen.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE go into the activity-private preferences written
     * by savePlaybackState, while PLAYLIST_MODE and REPEAT_MODE go into the shared file returned
     * by getPrefs.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Remember which sound request and row position are waiting for a permission answer; -1 means
     * none. Every end of the permission flow, whether granted, refused or cancelled, resets both
     * to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestArg = -1;

    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds them and
     * onPrepareDialog fills them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set when
     * bindService is called; checking both in onStart keeps a second bind from being issued while
     * the first is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    private boolean shareMenuEnabled;

    /**
     * Flipped on every tick of progressTicker to alternate the time text between visible and
     * invisible.
     */
    private boolean textBlinkState;
    /**
     * Created in the constructor on the thread that builds the activity, so runnables posted to it
     * run on that thread's looper; the dialog work that task callbacks trigger goes through it.
     */
    private final Handler handler;

    private CacheSyncTask activeCacheTask;

    private Toast toast;
    private int displayRotation;

    /**
     * Sets defaults before onCreate: no auto-play, no pending permission request, sharing allowed,
     * sound-setting menu entries off, and a fixed theme color until applyThemeColor replaces it.
     */
    public Radio7365() {
        retainedInstance = false;
        shareMenuEnabled = true;
        shareAllowed = true;
        serviceBound = false;
        serviceBindRequested = false;
        playbackSource = PlayerType.STREAM;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        autoPlayTrack = -1;
        autoPlayPending = false;
        pendingRequestType = -1;
        pendingRequestArg = -1;
        textBlinkState = false;
        handler = new Handler();
        toast = null;
        themeColor = 0xdfffffff;
        themeColorDark = 0xdfffffff;
        cacheBound = false;
        displayRotation = -1;
    }

    /**
     * Receives the AudioService binding; besides storing the service it syncs the UI and
     * reconciles which Playlist object the activity and the service share.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The binder holds the service through serviceReference, so get() can yield null;
                // the checks below test audioService rather than the bind result.
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                serviceBound = true;
                syncPlaybackUi();
                // A paused track of this playlist restarts the blinking time text, matching what
                // the Paused broadcast does.
                if ((audioService != null) &&
                    isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused) &&
                    (progressTicker != null)) {
                    progressTicker.start();
                }
                // With an empty or missing service playlist the activity's list is pushed to the
                // service; with the same playlist already there, the service's object is adopted
                // so both sides and the adapter share one current index and mode state.
                if ((playlist != null) && (audioService != null)) {
                    Playlist asp = audioService.getPlaylist();
                    if ((asp == null) ||
                        (asp.size() == 0)) {
                        // Set the current playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(asp)) {
                            // Use the playlist object from the service
                            playlist = asp;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(asp);
                            }
                        }
                    }
                    // Auto-play waits for the connection because playTrack needs audioService; an
                    // explicit index wins over the generic request for track 0, and both flags are
                    // cleared so the track starts only once.
                    if (autoPlayTrack >= 0) {
                        // We've specified an auto-play track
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
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * Called from lookup callbacks with the item and the stream info, or with StreamInfo.empty()
     * after an error; the work is posted to the handler so dialog calls run on the handler's
     * thread, and it ends by replacing the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_INFO_DIALOG);
                        // Create information string
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after two line
                        // separators, for example "Jazz Station", a blank line, then "Blue in
                        // Green".
                        if ((info != null) && (info.getSongTitle().length() > 0)) {
                            trackInfoTitle = item.title + newLine +
                                newLine +
                                info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The empty sentinel is compared by identity; with null or that sentinel
                        // the status block is blanked and the title reverts to the item title
                        // alone.
                        if ((info == null) || (info == StreamInfo.empty())) {
                            trackInfoShoutcast = "";
                            trackInfoTitle = item.title;
                        } else {
                            String statMessage;
                            // A status of 0 is reported as offline and any other value as online.
                            if (info.status == 0) {
                                statMessage = getString(R.string.metadata_status_offline);
                            } else {
                                statMessage = getString(R.string.metadata_status_online);
                            }
                            // Builds five lines separated by the system line separator: status,
                            // current and unique listeners, peak, maximum, and bitrate; for
                            // example current 12 and unique 9 both go into the current-listeners
                            // format string.
                            String onlineMessage = statMessage + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                            trackInfoShoutcast = onlineMessage;
                        }
                        // Not included with Shoutcast tracks
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // Include the description
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog calls onPrepareDialog, which copies the fields set above into
                        // the dialog views, so they must be set before this call.
                        showDialog(TRACK_INFO_DIALOG);
                        isDifferentFromLastBad(item.uri);
                    }
                });
        }
    }

    /**
     * Used by the track info helpers: drops the finished lookup, as showTrackInfo does.
     */
    void clearTrackInfoDialog() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Used by the track info helpers: a new info dialog always starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Used by the track info helpers. onPrepareDialog fills the dialog's views from the trackInfo
     * fields when the dialog is shown, so nothing is left to do here.
     */
    void refreshTrackInfoUi() {
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the max age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent svc = new Intent("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.action.LOAD",
                                        null,
                                        this,
                                        Radio7365_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                             "Radio7365_playlist.json");
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                             maxAgeMs);
        startService(svc);
    }

    /**
     * Builds share text. With a title it appends the non-empty album, artist and year fields in
     * that order inside parentheses and then the uri for remote items; without a title it uses the
     * uri alone. For example title "Intro", album empty, artist "Ann", year "2001", remote uri u
     * gives "Intro (Ann, 2001) u", which is then placed in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String retstr = "";
        if (item != null) {
            if ((item.title != null) &&
                (item.title.length() > 0)) {
                retstr = item.title;
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null) && (shoutcast.length() > 0);
                // The nested branches place commas only between fields that are present, so album
                // and year without artist give "(album, year)" with no empty slot.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    retstr += " (";
                    if (hasAlbum) {
                        retstr += album;
                        if (hasArtist) {
                            retstr += ", " + artist;
                        }
                        if (hasShoutcast) {
                            retstr += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        retstr += artist;
                        if (hasShoutcast) {
                            retstr += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        retstr += shoutcast;
                    }
                    retstr += ")";
                }
                // Only remote items get the uri appended, so local files are never shared with a
                // file path.
                if (item.isRemote()) {
                    if (retstr.length() > 0) {
                        retstr += " ";
                    }
                    retstr += item.uri;
                }
            } else if ((item.uri != null) &&
                       (item.uri.length() > 0)) {
                retstr = item.uri;
            }
        }
        // Every result, empty or not, goes through the listening_to format string.
        retstr = getString(R.string.listening_to, retstr);
        return retstr;
    }
    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types handled below.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String sfx;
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
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        sfx = getString(resId);
        return sfx;
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone needs a phone radio. Only when
     * all pass does SetRingtoneService receive the item, the playlist folder and the type; each
     * failure shows its own long toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {
                    // Live streams are refused for every sound type, and the message names the
                    // chosen type through ringtoneTypeName.
                    if (ai.type.isLiveStream()) {
                        String message =
                            getString(R.string.unable_to_set_live_stream,
                                      ringtoneTypeName(ringtoneType));
                        Toast.makeText(this,
                                       message,
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                               (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Notification and alarm sounds are still allowed on devices without phone
                        // service; only the ringtone type is refused here.
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();

                    } else {
                        // The work is handed to a started service; its result comes back as a
                        // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", ai);
                        svc.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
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
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                          ringtoneTypeName(ringtoneType));
            Toast.makeText(this,
                           message,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * neither action changes any activity state.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // We've finished setting the ringtone
            } else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both swap in the manager's
     * current playlist while keeping the user's repeat and shuffle modes; NOT_LOADED falls back to
     * expanding from resources; ERROR only matters for a failed expansion, which must drop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Modes are captured from the old playlist before it is replaced, because the
                // manager's playlist carries its own modes that would otherwise override the
                // user's choice.
                final Playlist.RepeatMode oldRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();
                // Whether the service should get the new list is decided before the field changes,
                // since afterwards isSamePlaylist would compare against the new list instead of
                // the one the service is using.
                boolean sync = false;
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    sync = true;
                }
                Playlist pl = Radio7365_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncServicePlaylist carries the service's current track position over to the
                    // new list; refreshList then rebinds the adapter and may trigger auto-play.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is written back through the manager; the EXPANDED branch
                    // below does not do this here, since the expand request sent by reloadPlaylist
                    // already asks for saving after expansion.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes time and buttons for the new object, and a paused track restarts
                    // the blinking time text as in the Paused broadcast.
                    syncPlaybackUi();
                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused) &&
                            (progressTicker != null)) {
                        progressTicker.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from file is rebuilt from the resource
                // arrays; the EXPANDED broadcast then delivers it.
                reloadPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist.RepeatMode oldRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();
                boolean sync = false;
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    sync = true;
                }
                Playlist pl = Radio7365_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist was delivered, so the refresh spinner started by
                // reloadPlaylist always stops.
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name the enum lacks.
                String statusStr = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts. Each broadcast is ignored unless the service's playlist
     * is this activity's playlist, because other screens share the same service and broadcast
     * actions.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // we were notified by a different activity
                // using a different playlist, so ignore it
                return;
            }
            // The player type extra is read but the switch depends only on the state name; after
            // any state change the adapter is told to redraw so row states follow the player.
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                    intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the pause button early, stops the blink and forces the time
                    // text visible (the blink may have left it hidden), and resets the seek bar
                    // and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((progressTicker != null) &&
                            (timeCurrentView != null)) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing re-reads position and title through syncPlaybackUi, which also
                    // schedules the once-per-second progressUpdater.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((progressTicker != null) &&
                            (timeCurrentView != null)) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink timer so the stopped clock flashes; Preparing,
                    // Playing and Stopped stop it and force the view visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;
                    // The seek bar is looked up lazily because onStop clears the field; after a
                    // stop the title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((progressTicker != null) &&
                            (timeCurrentView != null)) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds and defaults to 0; the seek bar is updated
                // only when it has been found, but the time text is set either way.
                if (seekBar != null) {
                    int positionMs = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION",
                                                        0);
                    seekBar.setProgress(positionMs);
                    setTimeText(TimeFormatter.format(positionMs));
                } else {
                    int positionMs = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION",
                                                        0);
                    setTimeText(TimeFormatter.format(positionMs));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String txt =
                    intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no-track, which
                // keeps text from a stopped track off the screen.
                if ((txt == null) ||
                    (txt.length() == 0)) {
                    txt = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getState() ==
                            AudioService.PlaybackState.Stopped) &&
                           (statusText != null) &&
                           !statusText.equals(getString(R.string.no_track))) {
                    txt = "";
                }
                setTitleText(txt);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a broadcast without the message
                // extra changes nothing.
                String errorString =
                    intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTitleText(errorString);
                }
            }
        }
    }

    /**
     * Defines no reaction to cache-service broadcasts; its onReceive body is empty.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Binding to the audio cache service; when connected it selects the shared cache file and
     * merges this screen's own cache file into it, so download state is known before the context
     * menu uses cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeCache("Radio7365_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                // On disconnect both the bound flag and playlistLoader are cleared.
                playlistLoader = null;
            }
        };

    /**
     * Retrieve the activity title for analytics purposes.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7365_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lets the base class run its delayed-ad hook first, then loads the ad into the same
     * contentAdLayout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Rebuilds the playlist from the app's resource arrays: an empty playlist with fixed path,
     * automatic source, current shuffle mode, repeat off and the class name as id is stored as the
     * manager's current playlist, then an EXPAND request names the four parallel arrays of files,
     * titles, descriptions and types.
     */
    private void reloadPlaylist() {
        Intent svc = new Intent("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.action.EXPAND",
                                        null,
                                        getApplicationContext(),
                                        Radio7365_PlaylistManager.class);
        // The expander snapshots currentShuffleMode, so a shuffle choice made before the refresh
        // carries into the rebuilt list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio7365/radio_playlist_146358_130378_7365";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The playlist is stored in the manager before the service is started, so the expand
        // request runs after it is already in place.
        Radio7365_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
                             R.array.Radio7365_track_files);
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
                             R.array.Radio7365_track_titles);
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                             R.array.Radio7365_track_descriptions);
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                             R.array.Radio7365_track_types);
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                             "Radio7365_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads, so the next load can reuse it.
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                             true);
        startService(svc);
        // Shows the refresh spinner, or records the request until the options menu exists; the
        // EXPANDED or ERROR_EXPANDING broadcast hides it.
        updateRefreshMenu();
    }

    /**
     * Builds the row context menu. Every entry uses the row position as its item id, which
     * onContextItemSelected reads back; invalid positions produce an empty menu, and each sound
     * entry appears only when its allowed flag is set.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) &&
            (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the row has an item; a null item just
                // gets the generic header.
                menu.add(TRACK_CONTEXT_MENU_TRACKINFO_GROUP,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone;
            // notification and alarm entries do not.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(TRACK_CONTEXT_MENU_RINGTONE_GROUP,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(TRACK_CONTEXT_MENU_NOTIFICATION_GROUP,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TRACK_CONTEXT_MENU_ALARM_GROUP,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(TRACK_CONTEXT_MENU_SHARE_GROUP,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the result is always
     * true there; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retval;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * Reports true when no TelephonyManager is available, and otherwise false only for
     * PHONE_TYPE_NONE; for example a tablet reporting PHONE_TYPE_NONE gets false and cannot set a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) ||
               (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step when the app may not write system settings: the request and row are stored before
     * the dialog appears, because the answer arrives later in onActivityResult with only the
     * request code.
     */
    private void requestWriteSettingsPermission(final int requestType,
                                                final int requestArg) {
        pendingRequestType = requestType;
        pendingRequestArg = requestArg;
        String message = getString(R.string.write_settings_permission_request);
        // One listener serves both buttons, so the switch on which decides; cancelling the dialog
        // by back or an outside tap goes to the cancel listener and also clears the pending
        // request.
        showPermissionDialog(message,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             // Open the system settings, and handle the result in our
                                             // onActivityResult() callback
                                             Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             // The system screen is opened for this app's own
                                             // package and started for a result so
                                             // onActivityResult can resume the request.
                                             settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                             startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE);
                                             break;
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingRequestType = -1;
                                             pendingRequestArg = -1;
                                             // No other action -- the user doesn't want to do this
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingRequestType = -1;
                                     pendingRequestArg = -1;
                                 }
                             });
    }

    /**
     * Second step after write-settings access: checks the storage permission, asking for it when
     * missing, or sets the sound at once when it is granted. The request type is reused as the
     * permission request code for onRequestPermissionsResult.
     */
    private void startRingtoneRequest(final int requestType,
                                      final int requestArg) {
        pendingRequestType = requestType;
        pendingRequestArg = requestArg;
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionStatus = ContextCompat.checkSelfPermission(this, perm);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // With a rationale to show, the explanation dialog comes first and its OK button
            // triggers the system request; otherwise the system request is made at once. In both
            // cases the result arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // Request the permission, and handle the result in our
                                                     // onRequestPermissionsResult() callback
                                                     ActivityCompat.requestPermissions(Radio7365.this,
                                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                       pendingRequestType);
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     pendingRequestType = -1;
                                                     pendingRequestArg = -1;
                                                     // No other action -- the user doesn't want to give us the permission,
                                                     // so don't do what we were going to ask
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             pendingRequestType = -1;
                                             pendingRequestArg = -1;
                                         }
                                     });
            } else {
                // Request the permission, and handle the result in our
                // onRequestPermissionsResult() callback
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestType);
            }
        } else {
            // We already have the permission, so start the service
            switch (requestType) {
                // The request code picks the sound type, for example NOTIFICATION_REQUEST_CODE
                // with row 4 sets item 4 as the notification sound.
                case RINGTONE_REQUEST_CODE:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no callback will follow when the permission was already
            // granted.
            pendingRequestType = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Builds a two-button dialog in which OK and Cancel share one click listener that tells them
     * apart by the which argument, plus a separate cancel listener for back or outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Dispatches a row context-menu choice by group id, with the row position taken from the item
     * id; returns true when this class handled the group and defers to the base class otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound items check write-settings access first; the flow then goes through storage
            // permission and finally setAsRingtone with the row as argument.
            case TRACK_CONTEXT_MENU_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(RINGTONE_REQUEST_CODE, pos);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, pos);
                    }
                }
                break;
            case TRACK_CONTEXT_MENU_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(NOTIFICATION_REQUEST_CODE, pos);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, pos);
                    }
                }
                break;
            case TRACK_CONTEXT_MENU_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneRequest(ALARM_REQUEST_CODE, pos);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, pos);
                    }
                }
                break;
            // Shares a text description of the row's item through ACTION_SEND; a missing playlist
            // or item gives a toast instead of a share.
            case TRACK_CONTEXT_MENU_SHARE_GROUP:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    String toastMsg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // Falls back to the app name inside the listening_to string when the
                            // description is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 AppResources.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            toastMsg = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        toastMsg = getString(R.string.error_no_playlist);
                    }
                    if ((toastMsg != null) &&
                        (toastMsg.length() > 0)) {
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; the actual lookup starts in
            // onPrepareDialog for GETTING_INFO_DIALOG.
            case TRACK_CONTEXT_MENU_TRACKINFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
            // Download-then-play for non-live downloadable items: a PendingIntent that will start
            // playback of this row is handed to the cache service, which fires it when the
            // download is ready.
            case TRACK_CONTEXT_MENU_STREAM_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if ((audioItem != null) &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // since Android matches PendingIntents by request code and intent without
                        // comparing extras and would otherwise reuse an older one with stale
                        // extras.
                        int reqCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID",
                                                pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio7365_PlaylistManager.getActionPrefix());
                        if ((title != null) &&
                            !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                        }
                        // A second PendingIntent, carried inside the play intent, reloads the
                        // playlist JSON, so the service can rebuild the list even when this
                        // activity is gone.
                        Intent load = Radio7365_PlaylistManager.createLoadIntent(this,
                                                                               "Radio7365_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        // A null PendingIntent means playback could not be arranged; a toast is
                        // shown and the menu event still counts as handled.
                        if (pendingIntent == null) {
                            String message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets a direct call; otherwise a DOWNLOAD intent
                        // with autoplay and the same PendingIntent starts AudioCacheService.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent svc = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            svc.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                            svc.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(svc);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Plain download without autoplay, with the same item checks and the same choice
            // between a direct call and a started service.
            case TRACK_CONTEXT_MENU_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if ((audioItem != null) &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent svc = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            svc.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; when none is bound nothing happens.
            case TRACK_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and stream entries both go through playTrack, which sets the current index and
            // starts the service.
            case TRACK_CONTEXT_MENU_PLAY_GROUP:
            case TRACK_CONTEXT_MENU_STREAM_GROUP:
                playTrack(pos);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track in this same
            // playlist, so a menu on another row does not stop unrelated playback.
            case TRACK_CONTEXT_MENU_PAUSE_GROUP:
                if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            case TRACK_CONTEXT_MENU_STOP_GROUP:
                if ((audioService != null) &&
                    (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            // Resetting the current track also resets the player before its cached progress is set
            // to 0; another row only gets its cached progress zeroed. The list is redrawn only
            // when something changed.
            case TRACK_CONTEXT_MENU_RESET_DOWNLOAD_GROUP:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(pos), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(pos), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row's uri, through the bound service or a DELETE
            // intent to the cache service.
            case TRACK_CONTEXT_MENU_DELETE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent svc = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            svc.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                            startService(svc);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reuses one Toast, created on first use, so quick repeated messages replace the text on
     * screen instead of queuing; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) &&
            (message.length() > 0)) {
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
     * Applies the mode to the activity's playlist and to the service's playlist, which can be the
     * same object or two separate ones, then stores the mode name in the shared preferences with a
     * synchronous commit and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, shuffleMode.name());
                ed.commit();
            }
        }
        if ((message != null) &&
            (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Goes through audioService.setRepeatMode rather than touching the service's playlist, then
     * updates the local list and stores the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if ((message != null) &&
            (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Row taps start the tapped track; negative positions, such as RecyclerView.NO_POSITION (-1)
     * for a row being removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the lowercase analytics event name from EVENT_CATEGORY, which gives "radio_event".
     */
    private static String eventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Reads the service position in milliseconds and shows it, then reposts itself one second
     * later while the service is playing; once playback stops the chain ends, and syncPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // A position of -1 means none is known, so the text shows 0:00.
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            String msg = TimeFormatter.format(pos);
                            setTimeText(msg);
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Schedule another progress update
                            seekBar.postDelayed(this, 1000);
                        }
                    } else {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            String msg = TimeFormatter.format(pos);
                            setTimeText(msg);
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Schedule another progress update
                            timeCurrentView.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Drives the flashing time text while paused; each tick flips textBlinkState and shows or
     * hides the time view, and the state broadcasts start and stop it.
     */
    private BlinkTimer progressTicker =
        new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (textBlinkState) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    textBlinkState = !textBlinkState;
                }
            }
        });

    /**
     * Aligns the control bar with the service, but only when the service is using this activity's
     * playlist; otherwise the controls are left unchanged.
     */
    private void syncPlaybackUi() {
        if ((audioService != null) &&
            isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only while trackTitleView is unset; playTrack and onStop
                // clear that field, which lets the next sync show the service's now-playing text,
                // while otherwise titles come from broadcasts.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // Shows the current position or 0:00 when it is -1, for example 83000 ms formatted
                // by TimeFormatter; while playing it also starts the once-per-second
                // progressUpdater.
                int pos = audioService.getPosition();
                String msg = "0:00";
                if (pos != -1) {
                    msg = TimeFormatter.format(pos);
                }
                setTimeText(msg);
                if ((audioService.isPlaying()) &&
                    (timeCurrentView != null)) {
                    // Schedule another progress update
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Passes the service's playing flag; updatePlayPauseButtons also requires this
            // playlist before showing the pause button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Finds the time view lazily, because onStop and broadcasts can run before or after the view
     * is cached; a missing view makes this a no-op.
     */
    private void setTimeText(String msg) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(msg);
        }
    }

    /**
     * statusText is stored even when the view is missing, since onSaveInstanceState, the Stopped
     * handling and the now-playing handling compare against it.
     */
    private void setTitleText(String txt) {
        statusText = txt;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(txt);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when something is playing and it
     * belongs to this playlist, play otherwise. For example, playback of another screen's playlist
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from the last URL recorded as failing; a null URL
     * gives false, so onPrepareDialog skips the fetch and shows empty info.
     */
    private boolean isDifferentFromLastBad(String url) {
        return ((url != null) &&
                          !url.equals(lastBadHtml));
    }

    /**
     * Removes the spinner action view and also drops a pending spinner request, so a menu created
     * later does not show it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * A color of -1 means the text color of the toolbar theme is used; that color then tints the
     * play, pause and stop icons and colors the title and time text. themeColorDark falls back to
     * themeColor when the theme attribute is missing.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int tool_bar_style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tool_bar_style != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tool_bar_style));
            }
        } else {
            themeColor = color;
        }
        // The accent color is derived from the themed toolbar context with themeColor as the
        // default value.
        themeColorDark = themeColor;
        int tool_bar_style = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tool_bar_style != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tool_bar_style), themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = (TextView)findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(themeColor);
        }
        TextView statusText2 = (TextView)findViewById(R.id.time_current);
        if (statusText2 != null) {
            statusText2.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private int toolbarColor;

    /**
     * A swatch color of -1 leaves the control bar background unchanged, but the text color is
     * still applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicContainer =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicContainer != null) {
                musicContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Default used by the repeat button when the playlist or its repeat mode is null.
     */
    private Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The shared preferences file used for shuffle and repeat modes; savePlaybackState uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist and asks the manager to
     * write it to the JSON file; the manager reports PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent svc = new Intent("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.action.SAVE",
                                        null,
                                        this,
                                        Radio7365_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                             "Radio7365_playlist.json");
        // Must come before startService so the manager saves this list and not an older one.
        Radio7365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new list is handed over directly; otherwise the current
        // track is carried over first unless the service is using an unrelated playlist, in which
        // case the method returns and the service keeps its own list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares the service list with the activity's playlist field; the receiver has
                // already set that field to newPlaylist before calling.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Uses the service's index when the item there is still the service's current
                    // item; otherwise the current item is looked up in the new list by indexOf and
                    // then by uri. For example, index -1 with the current item found at 5 makes 5
                    // the new list's current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, restores the saved
     * scroll position, and then handles a pending auto-play request once both playlist and service
     * exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutRes = R.layout.audio_list_row_radio7365;
            PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this, playlist, layoutRes);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved by savePlaybackState in the activity-private preferences; 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int idx = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
        if ((playlist != null) &&
            (audioService != null)) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // it does not interrupt playback already running. The request is cleared even when it
            // did not play.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the index as current in the playlist, hands the playlist to the service and starts its
     * play action with that index. The adapter must exist, since the item is taken from it, and
     * nothing plays while no service is connected.
     */
    private void playTrack(int trackIndex) {
        int itemIndex = trackIndex;
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if ((item != null) &&
            (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent =
                new Intent(audioService.getPlayAction(),
                              null,
                              this,
                              audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing the cached title view lets the next syncPlaybackUi write the new track's
            // title.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind;
            // onServiceConnected then runs syncPlaybackUi, otherwise it runs right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent,
                                    playbackConnection,
                                    Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the playlist's player
     * state and current index, in the activity-private preferences with a synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, idx);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist exist and the service's playlist is the same list as
     * this activity's; the receivers and button handlers use it to tell this screen's playback
     * from another's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets the spinner on the refresh item when the menu exists; otherwise progressWhenReady stays
     * true so onCreateOptionsMenu sets it once the menu is built.
     */
    private void updateRefreshMenu() {
        boolean startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        progressWhenReady = startProgressWhenReady;
    }

    /**
     * Sets up controls and list, restores dialog and refresh state, decides how the playlist is
     * obtained, loads the ad and applies theme colors; binding to the audio service waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call base class implementation
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7365_activity_title);

        // The stub's layout is replaced with the radio control layout before inflating;
        // setInflatedId(View.NO_ID) leaves the inflated view with the id it has in its own layout.
        ViewStub musicControls =
            (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            // Hide the stub if nothing was inflated
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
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

        // The layout manager is kept in a field because refreshList scrolls with it and
        // savePlaybackState reads the visible position from it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppResources.getThemeId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores dialog text and flags; a saved pendingTrackItem means a lookup was in progress
        // and sets gettingTrackInfo, which affects the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved title is shown at once so the control bar is not blank before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent i = getIntent();
        if (i != null) {
            // The auto-play extra is honoured only on a fresh start, so a recreated activity does
            // not start the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = i.getIntExtra(AUTO_PLAY_TRACK, -1);
            }
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle the playlist is either loaded from file (expandable case) or
        // built in memory from the resource arrays; when it is busy the activity waits for its
        // broadcast.
        if (!Radio7365_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                                     R.array.Radio7365_track_types,
                                                                     R.array.Radio7365_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day in milliseconds, 86,400,000, is the max age of the saved file; it drops to
                // 0 when the info dialog was showing or being fetched.
                long ageLimit = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo ||
                    gettingTrackInfo) {
                    ageLimit = 0;
                }
                loadPlaylist(ageLimit);
            } else {
                // A list that needs no expansion is built in place from the four resource arrays
                // and shown immediately, so no broadcast is awaited.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio7365/radio_playlist_146358_130378_7365";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                                         R.array.Radio7365_track_files,
                                                         R.array.Radio7365_track_titles,
                                                         R.array.Radio7365_track_descriptions,
                                                         R.array.Radio7365_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh start, since a
            // saved state already restored the flags; an expansion under way puts the spinner on
            // the refresh item.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                                         R.array.Radio7365_track_types,
                                                                         R.array.Radio7365_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio7365_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Set hardware volume keys to control audio stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take the toolbar theme's text color until a swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Inflates the options menu, forces the share item into the action bar when sharing is
     * enabled, and keeps the refresh item only for expandable playlists, re-showing its spinner if
     * a request was made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the base class overload that takes the inflater and a flag, rather than the
        // framework method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles menu commands; shuffle items leave handled false and so are also passed to the base
     * class, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position before reloading so refreshList can scroll back to it when
            // the rebuilt list arrives.
            case R.id.refresh:
                savePlaybackState();
                reloadPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               null);
                break;
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text and remote uri, then the
            // playlist's current item through describeTrack, and finally the app name in the
            // listening_to string.
            case R.id.share:
                String text = "";
                AudioItem currentItem = null;
                // The no-track text is skipped so a stopped player does not share a placeholder
                // title.
                if ((audioService != null) &&
                    audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) &&
                        (trackName.length() > 0) &&
                        !trackName.equals(getString(R.string.no_track))) {
                        text += getString(R.string.listening_to, trackName);
                    }
                    currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                        currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                           (playlist.getCurrentIndex() != -1)) {
                    currentItem = playlist.getCurrentItem();
                    text += describeTrack(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                                     AppResources.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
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

    /**
     * Fills managed dialogs each time they are shown. The info dialog copies the trackInfo fields
     * into its views; the progress dialog starts the lookup that will later replace it with the
     * info dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            // Needs trackInfoView from onCreateDialog; each of the five sections below shows its
            // heading, rule line and text together when the field is non-empty and hides all three
            // otherwise.
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo &&
                    (trackInfoView != null)) {
                    TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    String artist = trackInfoArtist;
                    if ((artist != null) &&
                        (artist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(artist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    String album = trackInfoAlbum;
                    if ((album != null) &&
                        (album.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(album);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    String year = trackInfoYear;
                    if ((year != null) &&
                        (year.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(year);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcast = trackInfoShoutcast;
                    if ((shoutcast != null) &&
                        (shoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(shoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    String description = trackInfoDescription;
                    if ((description != null) &&
                        (description.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(description);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out; applying it at once could be
                            // clipped to the old content height.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the lookup by item kind: live streams query stream info, assets read tags
            // from the packaged file, and other items read remote tags. Each path ends in the info
            // dialog.
            case GETTING_INFO_DIALOG:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;
                        // A URL that last failed with error -3 or -1 is not fetched again and
                        // shows the info dialog without stream details.
                        if (isDifferentFromLastBad(url)) {
                            pendingTrackItem = item;
                            StreamInfoTask task =
                                new StreamInfoTask(new StreamInfoTask.FetchListener() {
                                    @Override
                                    public void onStreamInfo(StreamInfo info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String url, int errorType) {
                                        // As Radio7365$15: -3 and -1 record the URL.
                                        if (errorType == -3 || errorType == -1) {
                                            // Only these two error types record the URL; other
                                            // errors leave lastBadHtml unchanged so a later retry
                                            // is still made.
                                            lastBadHtml = url;
                                        }
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            pendingTask = task;
                            task.execute(new String[]{url});
                        } else {
                            // The known-bad URL path still goes through showTrackInfo with the
                            // empty sentinel, so the progress dialog is removed and title and
                            // description are shown.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }
                    // For non-live items one listener serves both asset and remote lookups; a null
                    // TrackInfo leaves artist, album and year empty.
                    pendingTrackItem = item;
                    TrackInfoListener infoHandler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Tags fill artist, album and year, as in Radio7365$16; without them
                            // only the title and description show.
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                            trackInfoTitle = item.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask(infoHandler);
                        pendingTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            // Asset paths are relative to the playlist folder when it is set, for
                            // example folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset is missing or compressed;
                            // the catch below then shows a dialog with only the title.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // Clears the lookup state and posts the fallback dialog through the
                            // handler so the progress dialog is removed after the current
                            // showDialog call returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = "";
                                        trackInfoTitle = item.title;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are read from their uri on a background task that reports
                        // to the same listener.
                        RemoteInfoTask remoteInfoTask =
                            new RemoteInfoTask(infoHandler);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    // With no item to look up, for example when it was cleared before the dialog
                    // was prepared, the progress dialog is removed in a posted step.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the two managed dialogs once; later showings reuse them and go through
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up child
                // views in it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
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
            // An indeterminate progress dialog shown while a lookup runs.
            case GETTING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task with interruption and drops the dialog;
                // without a task the cancel does nothing extra here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds to the audio service unless a bind is already bound or requested, registers the three
     * local receivers once, and syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Stored in playbackSource as read from the preferences.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3, the same type value this
        // class writes to audioService.playerType.
        if (!serviceBound &&
            !serviceBindRequested) {
            serviceBindRequested = true;
            Intent svc = new Intent("com.mivorio.dev130378.app146358.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);
            svc.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null; onStop unregisters them and sets them back to
        // null, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver
                = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver
                = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7365.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The service may already be connected from an earlier start, so the controls are
        // refreshed right away.
        syncPlaybackUi();
    }

    /**
     * Saves dialog, lookup and refresh state; the info dialog's live scroll offset is read from
     * its view just before saving so onCreate and onPrepareDialog can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a lookup runs, so its presence in the bundle tells
        // onCreate that one was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise onCreate reads
        // the default of 0.
        if (showingTrackInfo &&
            (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Resumes the sound request after the storage prompt using the row kept in pendingRequestArg.
     * An empty grantResults array, which Android gives when the prompt was interrupted, counts as
     * refusal; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // If request is granted, start the service
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                // If request is granted, start the service
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                // If request is granted, start the service
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every answer, granted or not.
        pendingRequestType = -1;
        pendingRequestArg = -1;
    }

    /**
     * Returns from the write-settings screen: access granted resumes the stored request through
     * startRingtoneRequest, otherwise it is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Both values must be set; a row position of 0 is valid, so only -1 blocks.
                    if ((pendingRequestType != -1) &&
                        (pendingRequestArg != -1)) {
                        startRingtoneRequest(pendingRequestType, pendingRequestArg);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the file system and
     * the player: it corrects downloaded flags, starts queued downloads under the connected flag,
     * and marks the current item as streaming, playing or paused. It reads the activity's fields
     * through radio.
     */
    final class CacheSyncTask
        extends AsyncTask {
        Radio7365 radio;

        CacheSyncTask(Radio7365 radioMap) {
            radio = radioMap;
        }

        /**
         * Returns TRUE when any cache record changed, so onPostExecute knows whether to redraw the
         * list.
         */
        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;
            boolean audioPlaying = false;
            if ((radio.playlist != null) &&
                (radio.cacheService != null)) {
                // Names stand as given: archivedNetwork holds NetworkState.isAvailable and
                // mobileNetwork holds NetworkState.isWifiConnected.
                boolean archivedNetwork = NetworkState.isAvailable();
                boolean mobileNetwork = NetworkState.isWifiConnected();
                // With a service, player state is reconciled too; without one, only downloaded
                // flags and file presence are checked in the loop further down.
                if (radio.audioService != null) {
                    audioPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem playerItem = null;
                    if (audioPlaying) {
                        playerItem = radio.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, AudioItem.empty() is used as the
                        // player item, so currentItem is worked out against it.
                        playerItem = AudioItem.empty();
                    }
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on each item so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String cacheKey = playlistItem.uri;
                            // currentItem is computed for every item, tracked or not, because the
                            // player-state block at the end of the loop uses it.
                            boolean currentItem = playlistItem.matches(playerItem);
                            if (radio.cacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem =
                                    radio.cacheService.getCacheItem(cacheKey);
                                boolean exists = false;
                                // A record flagged as downloaded keeps the flag only when the file
                                // is found; the file check runs only while archivedNetwork is true
                                // and the record has a file name, and otherwise exists stays false
                                // and the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (archivedNetwork) {
                                        if (radio.cacheService != null) {
                                            String key = cacheItem.fileName;
                                            if (key != null &&
                                                (key.length() > 0)) {
                                                String pathname =
                                                    radio.cacheService.getLocalPath(cacheKey);
                                                File f = new File(pathname);
                                                exists = f.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        // The cached file is gone, so clear the downloaded flag
                                        radio.cacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (archivedNetwork) {
                                        if (radio.cacheService != null) {
                                            String key = cacheItem.fileName;
                                            if (key != null &&
                                                (key.length() > 0)) {
                                                String pathname =
                                                    radio.cacheService.getLocalPath(cacheKey);
                                                File f = new File(pathname);
                                                exists = f.exists();
                                            }
                                        }
                                    }
                                    if (exists) {
                                        radio.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        radio.cacheService.updateStatus(cacheKey,
                                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the record fetched before the updates above, so state
                                // changes made in this pass are not seen here.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-live items start downloading only while
                                // mobileNetwork is true; a playing or streaming record that is not
                                // the player's current item is set to STOPPED.
                                if (mobileNetwork &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() &&
                                        !playlistItem.type.isLiveStream()) {
                                        radio.cacheService.startDownload(cacheKey);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                    if (!audioPlaying ||
                                        !currentItem) {
                                        radio.cacheService.updateStatus(cacheKey,
                                                                        CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while the
                            // service plays, or PAUSED while paused; a stopped player leaves its
                            // record as is.
                            if (audioPlaying &&
                                currentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        // The current track is streaming
                                        radio.cacheService.updateStatus(cacheKey,
                                                                        CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        // The current track is playing
                                        radio.cacheService.updateStatus(cacheKey,
                                                                        CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    // The current track is paused
                                    radio.cacheService.updateStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the pass only verifies downloaded flags and file presence,
                    // with the same rules as the branch above.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        boolean exists = false;
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (radio.cacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem =
                                    radio.cacheService.getCacheItem(cacheKey);
                                if (cacheItem.downloaded) {
                                    if (archivedNetwork) {
                                        if (radio.cacheService != null) {
                                            String key = cacheItem.fileName;
                                            if (key != null &&
                                                (key.length() > 0)) {
                                                String pathname =
                                                    radio.cacheService.getLocalPath(cacheKey);
                                                File f = new File(pathname);
                                                exists = f.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        // The cached file is gone, so clear the downloaded flag
                                        radio.cacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (archivedNetwork) {
                                        if (radio.cacheService != null) {
                                            String key = cacheItem.fileName;
                                            if (key != null &&
                                                (key.length() > 0)) {
                                                String pathname =
                                                    radio.cacheService.getLocalPath(cacheKey);
                                                File f = new File(pathname);
                                                exists = f.exists();
                                            }
                                        }
                                    }
                                    if (exists) {
                                        radio.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        radio.cacheService.updateStatus(cacheKey,
                                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            // Boxed because the untyped AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() &&
                changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On returning to a stopped activity with an expandable playlist, the manager's status decides
     * the next step: EXPANDED re-runs the expansion, SAVED reloads the file with the one-day age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            // readStatus is read after AdHelper.reset, using this activity as context.
            PlaylistStatus status = Radio7365_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change before the base
     * class supplies the object to keep.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves scroll position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Releases what onStart and the playlist flow set up: saves an expandable list unless the
     * manager is busy, cancels the cache pass, unbinds the service, unregisters receivers, and
     * drops cached views so later lookups find the views again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding.
        if (playlistExpandable &&
            !Radio7365_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (activeCacheTask != null) {
            activeCacheTask.cancel(true);
            activeCacheTask = null;
        }
        // Both bind flags reset together so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached title view also lets syncPlaybackUi write the title again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels a running lookup so its callback cannot touch dialogs of a destroyed activity, and
     * drops the service reference before the base class finishes.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop need a connected service; previous and
     * next go through the service only when it plays this playlist and otherwise move the local
     * playlist cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the list to the service and starts at the playlist's current index,
                // or 0 when no playlist exists.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        final Intent intent =
                            new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());
                        // Start playback at the chosen position
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                    break;
                // With the service on another playlist, previous only moves this list's cursor and
                // redraws the rows without starting playback; without a playlist a toast is shown.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(svc);
                    } else if (playlist != null) {
                        // playlist.previous() changes only the local cursor; no intent is sent.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(svc);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on currentShuffleMode, and the
                // toast tells the user which mode is now on.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                       getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                       getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or null mode as OFF; for example two taps from OFF end on ALL_TRACKS.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode =
                        ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : repeatModeOff();
                    switch (repeatMode) {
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
                    break;
            }
        }
    }
}
