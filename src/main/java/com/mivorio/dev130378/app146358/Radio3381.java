/*
 * Runs one radio playlist screen: a RecyclerView of tracks, play/pause/stop controls, a seek bar
 * with a time readout, and a per-track context menu. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Radio3381_PlaylistManager service, which hands the
 * built object back through its static current-playlist slot and signals through local broadcasts.
 * Playback runs in a bound AudioService that the activity drives with start intents, and the
 * service's local broadcasts drive the title, buttons, seek bar and pause blinker. Broadcast
 * receivers and the service binding are set up in onStart and torn down in onStop. Track-info
 * dialog state and menu-animation flags go through the saved-instance bundle so they survive
 * recreation.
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
 * Activity for a single radio playlist. It receives control-button clicks through onClick, and row
 * taps and context-menu creation through the PlaylistAdapter callbacks. Most work is sent to
 * AudioService, AudioCacheService or Radio3381_PlaylistManager as intents, and their answers come
 * back as local broadcasts handled by the inner receivers.
 */
public class Radio3381 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean showDefaults = true;

    // theme support
    private int themeColor = -1 & ~0x20000000;
    /**
     * Set from themeColor in applyThemeColors, then replaced by the toolbar theme's accent color
     * when that theme resolves. No shown code reads it afterwards.
     */
    private int accentColor = -1 & ~0x20000000;
    /**
     * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * whenever the bar color is not -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved under
     * BUNDLE_STATUS_TEXT. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True between cacheConnection's connected and disconnected callbacks.
     */
    private boolean cacheBound;
    /**
     * Obtained in onCreate. It must exist before onStart registers the three receivers with it and
     * before onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be reached
     * with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // widgets
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * View of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position. It stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;

    // data
    private Playlist playlist;

    /**
     * Stays -1 until onCreate fills it from AppResources.getThemeId. It is later passed to
     * AppResources.getAppName when share text needs the app name.
     */
    int defaultTheme = -1;

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // save instance state variables
    private static final String BUNDLE_LIST_INDEX = "listIndex";
    private static final String BUNDLE_CURRENT_TRACK = "currentTrack";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Key under which saveListState stores the playlist's player-state enum name in the activity's
     * own preferences.
     */
    private static final String PLAYER_STATE = "playerState";

    // intent extras
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    // context menu
    private static final int MENU_RINGTONE = 1;
    /**
     * These values are used as context-menu group ids; each menu entry's item id carries the track
     * position. MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM equal PERMISSION_REQUEST_RINGTONE,
     * _NOTIFICATION and _ALARM (1, 2 and 3). That is why onContextItemSelected can pass a menu
     * group straight to saveWithStoragePermission as a permission request code.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_PLAY_ONLINE = 12;
    private static final int MENU_DELETE = 13;
    private static final int MENU_PLAY_NOW = 14;
    private static final int MENU_PLAY_OFFLINE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_CLEAR_CACHE = 18;
    private static final int MENU_DELETE_FILE = 19;
    private static final int MENU_TRACK_INFO = 6;

    // permission codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The first three codes are runtime-permission request codes and arrive in
     * onRequestPermissionsResult. PERMISSION_REQUEST_WRITE_SETTINGS is an activity request code
     * used when the system write-settings screen is opened, and it comes back through
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // dialogs
    private static final int DIALOG_TRACKINFO = 2;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Holds the save type (1 to 3) of a ringtone, notification or alarm request that is waiting
     * for permission, or -1 when none is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Despite its name, this holds the playlist position of the track waiting to be set as a
     * sound; -1 means none. It is set by requestWriteSettingsPermission and
     * saveWithStoragePermission, consumed in onActivityResult and onRequestPermissionsResult, and
     * reset to -1 by every cancel path.
     */
    private int pendingSoundType = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask pendingTask;

    /**
     * A single reused Toast, created lazily by showToast, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only between onServiceConnected and onStop's unbind. playTrack checks it to decide
     * whether it still needs to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but has not yet connected. It keeps onStart from binding
     * a second time, and onStop resets it.
     */
    private boolean serviceStarting = false;
    /**
     * These three flags gate the ringtone, notification-sound and alarm entries:
     * onCreateItemContextMenu only adds an entry, and onContextItemSelected only acts on it, when
     * its flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the per-track share entry in the context menu.
     */
    private boolean canShare = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = true;

    // auto play
    private int autoPlayTrack = -1;

    // blinker
    private boolean blinkVisible = false;
    /**
     * Created while the activity object is built, so it posts to the main looper. The track-info
     * listeners use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    // toggles the current time view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips blinkVisible and shows or hides the time text to match, so successive
            // runs make the time flash. BlinkTimer decides how often it runs. The
            // AudioServiceReceiver starts it on Paused and stops it on the other states, restoring
            // visibility.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing once audioService is gone, so no further reposts happen after the
            // service reference is dropped in onDestroy.
            if (audioService != null) {
                if (seekBar != null) {
                    // When the service reports -1 (no position), the bar is set to -1 and the text
                    // to "0:00". Otherwise, for example, 83000 ms becomes the TimeFormatter text
                    // for that position.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(Radio3381.toTimeText(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing means the loop ends on its own after pause or
                    // stop. refreshPlayerUi restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Branch for layouts without a seek bar: only the time text is updated, and the
                // repost goes through the time view instead.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTime(Radio3381.toTimeText(seekPos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // audio player service
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private int initialRotation = -1;

    // utility functions
    private static String toTimeText(int milliSecs) {
        return TimeFormatter.format(milliSecs);
    }

    /**
     * Looks the time view up lazily, so it still works after onStop or before the controls stub is
     * inflated. It does nothing when the layout has no R.id.time_current.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // track info state
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. showTrackInfo or the onTrackInfo listener fills it,
     * onPrepareDialog reads it, and it round-trips through the saved bundle so a recreated dialog
     * shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel listeners
     * clear it, and onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose information is being fetched. The context menu sets it before showing the
     * progress dialog, and onPrepareDialog for that dialog starts the fetch from it. It is saved
     * as a Parcelable under BUNDLE_GETTING_TRACK_INFO, so a recreated activity still knows which
     * item was requested.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info fetch, kept so that onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * URL of the last stream whose info fetch failed with code -1 or -3. isNewBadHtml compares
     * against it so that stream is not fetched again. It is saved under BUNDLE_LAST_BAD_7_HTML.
     * The volatile keyword makes a write from one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    // the track info listeners' steps ($16, $17), as the inline listener and showTrackInfo do them
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the track-info dialog text for a live stream. The task and pending item are cleared
     * on the calling thread right away. The dialog work is posted to the main-thread handler
     * because this is called from fetch-listener callbacks.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than dismissing it, makes the next
                    // showDialog recreate it and run onPrepareDialog again, which starts a new
                    // fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Only this exact empty instance is treated as "no data". In that case, or
                    // with null, the dialog shows just the item title with an empty stream
                    // section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String EOL = System.getProperty("line.separator");

                        // With a song title the two parts are split by a blank line. For example,
                        // title "City FM" and song "Night Drive" give "City FM", an empty line,
                        // then "Night Drive".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online wording. Each statistic takes one
                        // line, and bitrate is last with no trailing separator.
                        String text = getString((streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + EOL;
                        text += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + EOL;
                        text += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + EOL;
                        text += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + EOL;
                        text += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top, not at the scroll offset kept from an
                    // earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The playlist object travels through the manager's static current-playlist slot, not the
     * intent, so that slot must be set before startService. Only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.action.SAVE", null, this, Radio3381_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3381" + "_playlist" + ".json");
        Radio3381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_LOADED when a saved copy younger than maxAgeMillis exists,
     * or PLAYLIST_NOT_LOADED, which makes the receiver expand from resources. A max age of 0 is
     * passed when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.action.LOAD", null, this, Radio3381_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3381_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * If the refresh menu item already exists, its action view becomes the progress layout at
     * once. Otherwise progressWhenReady is set so onCreateOptionsMenu starts the animation once
     * the menu is built.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Set only by onCreateOptionsMenu when the refresh action is kept; null before the menu exists
     * or when refresh was removed.
     */
    private MenuItem refreshItem;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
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

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap, because isSamePlaylist is checked against the old
                // playlist. A service with no playlist at all also counts as playing this one, so
                // it gets the new object too.
                final boolean wasPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // The repeat and shuffle modes are read before the swap so the loaded playlist
                // gets them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves the loaded object in its static slot before broadcasting; a
                // null there leaves the current list untouched.
                Playlist newPlaylist = Radio3381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: mergeServicePlaylist copies the service's current index and
                    // player state into the new object before setupList shows it. savePlaylist
                    // then persists the merged copy.
                    mergeServicePlaylist(playlist);

                    setupList();
                    savePlaylist();
                    if (wasPlayingThisPlaylist) {
                        // Points the service at the replacement instance so that the service and
                        // the list share one object from here on.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    // The merged playlist may show a paused track; restarting the blinker keeps
                    // the time flashing as the Paused broadcast would.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays. The
                // EXPANDED or ERROR reply comes back through this same receiver.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for LOADED. No save is sent here because expandPlaylist asked the
                // manager to save after expanding, and refreshPlayerUi is not called.
                final boolean wasPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // make new playlist current
                Playlist newPlaylist = Radio3381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    setupList();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // stops progress animation on action bar
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name read with PlaylistStatus.valueOf, which throws
                // for a name the enum does not have. Only an expand failure needs handling here:
                // the refresh animation must stop.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    // takes over the current track and player state from the service playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Attaches newPlaylist to the service after copying the service's position into it. When
        // the service has no playlist, newPlaylist is attached as is. When the service's playlist
        // neither matches the current field nor is the same playlist as newPlaylist, the method
        // returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by URI. Example: service index -1 while playing an item
                    // found at row 2 of newPlaylist gives index 2. If both lookups give -1,
                    // isValidIndex fails and newPlaylist keeps its own current index.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the playlists matched, so rows show the
                // service's playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first call and only swaps its playlist afterwards. It then scrolls to
     * the row saved by saveListState. When the service is bound it may start autoplay. It returns
     * early if there is no RecyclerView.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio3381));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads the activity's own preferences (getPreferences), not the shared file from
        // getPrefs; saveListState writes this key there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(BUNDLE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // play track specified by autoPlayTrack or the first track
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist, so a running session on this playlist is not interrupted. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            } else {
                // Nothing to autoplay; returning here also skips the autoPlayFirst reset.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the playlist cursor first, so the index stays updated even when no service is bound.
     * The item comes from the adapter; a missing adapter or item stops here. The play request
     * carries the position as TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
            startService(intent);

            // refreshPlayerUi only sets the title when titleView is null, so nulling it here makes
            // the new track's now-playing text appear.
            titleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected does the
            // UI refresh. Otherwise the refresh happens at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    /**
     * Reconciles the activity with the service on connect. It refreshes the UI, restarts the
     * blinker if this playlist is paused, then either gives an empty service the local playlist or
     * adopts the service's instance of the same playlist. Any autoplay request left from onCreate
     * runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; get() may yield null, which
            // the later audioService checks tolerate.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // service has no playlist or an empty one, attach the local playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // same playlist, use the service's instance to get its exact state
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // setupList in onCreate usually runs before this connection exists, so pending
                // autoplay is honoured here. Unlike setupList, this path plays without checking
                // the service state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies the mode in three places: the service, the local playlist, and REPEAT_MODE in the
     * getPrefs file. Callers pass a null message when no toast should appear.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String formatString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (formatString != null && formatString.length() > 0) {
            showToast(formatString);
        }
    }

    /**
     * Sets the shuffle mode on both the local playlist and the service's playlist, which may be
     * the same object. It is stored as PLAYLIST_MODE in the getPrefs file.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String formatString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (formatString != null && formatString.length() > 0) {
            showToast(formatString);
        }
    }

    /**
     * Builds the "listening to" share text. With a title, any album, artist and year are added in
     * that order inside parentheses, separated by commas. Example: title "Song", album "Live",
     * year "1999", no artist gives "Song (Live, 1999)". Remote items add a space and their URI.
     * Without a title the URI alone is used. For a null item, empty text is formatted.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = item.title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is dropped unless the
     * service's playlist is this activity's playlist, so another screen's playback does not change
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts for other playlists
                return;
            }

            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: the title shows the service's now-playing text, the
                    // pause button appears, and the time is reset to "0:00" and kept visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi also restarts progressUpdater, which moves the seek bar
                        // once a second while playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Only the pause state leaves the blinker running; every other state stops it
                    // and forces the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked after a stop unless it already shows the no_track
                        // message.
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track playing state, so the whole list is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; with no seek bar only the time
                // text moves.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(Radio3381.toTimeText(seekPos));
                } else {
                    // no seek bar, only show the time
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setCurrentTime(Radio3381.toTimeText(seekPos));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. While stopped, other text is blanked
                // unless the title already shows no_track. Example: stopped, status "Song A", new
                // text "Song B" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // A service error replaces the title text; a broadcast without a message changes
                // nothing.
                String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
     * the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * False when the service is unbound, when there is no local playlist, or when the service
     * plays a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean autoPlayFirst;

    /**
     * The pause button is shown only when playing and the service is on this playlist; in all
     * other cases the play button is shown. The views are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the controls from the service, but only when it is playing this playlist. The title
     * is refreshed only while titleView is null, meaning after playTrack or onStop cleared it. The
     * time comes from getPosition, with -1 shown as "0:00".
     */
    private void refreshPlayerUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                setCurrentTime(Radio3381.toTimeText(seekPos));
            } else {
                setCurrentTime("0:00");
            }
            // Starts the once-a-second progress loop; it stops itself when playback stops.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback, and returns a Boolean saying whether the list must be redrawn. Work stops at the
     * first iteration after cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            if (playlist != null && audioCacheService != null) {
                // The file check below runs only when this is true and the cache item has a file
                // name; otherwise playable stays false and the file counts as missing.
                final boolean writeAllowed = NetworkState.isAvailable();
                final boolean readWriteAllowed = NetworkState.isWifiConnected();

                // Without a bound service only the file reconciliation runs; the branch below also
                // restarts queued downloads and updates playing states.
                if (audioService == null) {
                    final int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (audioCacheService.isTracked(uri)) {
                            boolean playable = false;
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // Two cases are reconciled. If the record is flagged downloaded but
                            // the file is gone, the flag is cleared. If the state is DOWNLOADED
                            // but the flag is not set, the flag is set when the file exists,
                            // otherwise the state falls back to NONE. The second case always needs
                            // a redraw.
                            if (cacheItem.downloaded) {
                                if (writeAllowed && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(audioCacheService.getLocalPath(uri));
                                    playable = file.exists();
                                }
                                if (!playable) {
                                    // no file in cache
                                    audioCacheService.setDownloaded(uri, false);
                                    updateNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (writeAllowed && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(audioCacheService.getLocalPath(uri));
                                    playable = file.exists();
                                }
                                if (playable) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    // no file in cache, reset state to NONE
                                    audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, the current track is
                    // AudioItem.empty(), so currentTrackMatch comes from matching that value.
                    final AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = playlist.size();
                    for (int index = 0; index < playlistSize; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean currentTrackMatch = item.matches(currentTrack);

                        if (audioCacheService.isTracked(uri)) {
                            boolean playable = false;
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (writeAllowed && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(audioCacheService.getLocalPath(uri));
                                    playable = file.exists();
                                }
                                if (!playable) {
                                    // no file in cache
                                    audioCacheService.setDownloaded(uri, false);
                                    updateNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (writeAllowed && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(audioCacheService.getLocalPath(uri));
                                    playable = file.exists();
                                }
                                if (playable) {
                                    audioCacheService.setDownloaded(uri, true);
                                } else {
                                    // no file in cache, reset state to NONE
                                    audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateNeeded = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads restart only on Wi-Fi, and only for downloadable
                            // items that are not live streams.
                            if (readWriteAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // restart queued download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !currentTrackMatch)) {
                                // track is not current, so it is no longer playing
                                audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                updateNeeded = true;
                            }
                        }

                        // update the state of the current track
                        if (isCurrentPlaylist && currentTrackMatch) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updateNeeded = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(updateNeeded);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn on the main thread only if the pass was not cancelled and
            // changed something.
            boolean updateNeeded = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateNeeded) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * On connect it selects "audio_cache.dat" and then merges "Radio3381_cache.dat" into it. The
     * select call comes first, so the merge has a target file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio3381_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Shared file named after AudioActivity; it holds REPEAT_MODE and PLAYLIST_MODE, separate from
     * the activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's repeat mode, OFF while there is no playlist. Read by the repeat indicator and
     * kept by replaced playlists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The playlist's shuffle mode, else the service's, else SEQUENTIAL. Used for new and replaced
     * playlists and read by the shuffle indicator.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode defaultValue = null;
        if (defaultValue == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultValue;
    }

    /**
     * True for a non-null URL that differs from the last failed one. onPrepareDialog uses it to
     * skip fetching a stream that just failed.
     */
    private boolean isNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument. Back or
     * outside-touch dismissal goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Remembers the pending request, then asks the user to open the system write-settings screen
     * for this package. The answer returns in onActivityResult under
     * PERMISSION_REQUEST_WRITE_SETTINGS. Declining or cancelling resets both pending values to -1.
     */
    private void requestWriteSettingsPermission(int type, int sound) {
        pendingPermissionCode = type;
        pendingSoundType = sound;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingSoundType = -1;
            }
        };
        showPermissionDialog(message, okListener, onCancelListener);
    }

    // event handlers
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            // Play attaches the local playlist before sending the request. The track index is the
            // playlist's current index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. getShuffleMode may report the
            // service's mode when there is no local playlist.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String formatString = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, formatString);
            } else {
                String formatString = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, formatString);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    String formatString = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, formatString);
                    break;
                case ONE_TRACK:
                    formatString = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, formatString);
                    break;
                case ALL_TRACKS:
                    formatString = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, formatString);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds an empty-source playlist description (fixed path, automatic source, current shuffle
     * mode, repeat off, id = class name) and parks it in the manager's static slot. It then asks
     * the manager to expand it from the four resource arrays and save it. The reply is
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        // start service to expand the playlist and save it
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio3381_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio3381/radio_playlist_146358_130378_3381";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        String playlistName = getClass().getName();
        expander.id = playlistName;
        Playlist.PlaylistExpander preset = expander;
        Radio3381_PlaylistManager.setCurrentPlaylist(preset.build());
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio3381_track_files);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio3381_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio3381_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio3381_track_types);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3381" + "_playlist" + ".json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // start the progress animation on the action bar
        startRefreshAnimation();
    }

    /**
     * The item id is the track position and the group id selects the action. An id of -1, or an
     * unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual fetch.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download-then-play. A PLAY intent for this track and playlist is wrapped in a
            // PendingIntent. It also carries a PendingIntent that reloads the saved playlist, so
            // the service can play once the file is cached. Each PendingIntent gets a fresh
            // request code from RequestCodes.next(), so one with equal intent and code is not
            // reused with stale extras. The bound cache service is used directly if present;
            // otherwise the cache service is started with AUTOPLAY.
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // download and play when done
                        final int playIntentCode = RequestCodes.next();
                        final Playlist intentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        if (intentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio3381_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio3381_PlaylistManager.createLoadIntent(this, "Radio3381" + "_playlist" + ".json");
                        final int loadCode = RequestCodes.next();
                        PendingIntent loadBroadcastIntent = PendingIntent.getService(this, loadCode, loadIntent, 0);
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", loadBroadcastIntent);
                        PendingIntent broadcastIntent = PendingIntent.getService(this, playIntentCode, intent, 0);
                        if (broadcastIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, broadcastIntent);
                            } else {
                                // start service with auto play after download completes
                                final Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", broadcastIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancels the download of this track; needs a bound cache service.
            case MENU_DELETE: {
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the cached file, either through the bound cache service or by starting it
            // with a DELETE intent.
            case MENU_DELETE_FILE: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Despite the group name, this starts a cache download for the track without autoplay,
            // and only for downloadable items that are not live streams.
            case MENU_PLAY_ONLINE: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_PLAY_NOW:
            case MENU_PLAY_OFFLINE:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the current track of the service's
            // playlist; other rows are ignored.
            case MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean pauseCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (pauseCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean stopCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (stopCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets cached progress to 0 for this row. If the row is the service's current track,
            // the player is reset first. The list is redrawn only when something changed.
            case MENU_CLEAR_CACHE: {
                boolean refreshList = false;
                if (audioService != null && playlist != null) {
                    boolean removeCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (removeCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Each sound type checks the system write-settings permission first. When granted it
            // goes on to the storage-permission step; otherwise it asks for write settings, and
            // onActivityResult resumes the flow.
            case MENU_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(MENU_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case MENU_NOTIFICATION:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(MENU_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case MENU_ALARM:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(MENU_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ALARM, position);
                    }
                    return true;
                }
                break;
            // Shares a "listening to" text for the row through an ACTION_SEND chooser-free intent;
            // a missing playlist or item shows an error toast instead.
            case MENU_SHARE:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppResources.getAppName(this, defaultTheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views and listeners, restores track-info and menu state from the bundle, reads the
     * autoplay request, and starts or resumes obtaining the playlist. Binding and receiver
     * registration happen later in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio3381_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) leaves the inflated controls layout with its own root id instead of
            // one forced by the stub.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = AppResources.getThemeId(this);
        }

        // True when the restored activity was showing the track-info dialog or still fetching for
        // an item. It makes the playlist load below ignore saved-copy age.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString(BUNDLE_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean(BUNDLE_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (bundle == null) {
                // Read only on a fresh start, so a rotation does not replay the requested track.
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always false here, so setupList and onServiceConnected autoplay only through
        // autoPlayTrack.
        autoPlayFirst = false;

        // While the manager is already loading, it is not asked again; its broadcast will deliver
        // the playlist.
        if (!Radio3381_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio3381_track_types, R.array.Radio3381_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh menu action. The saved copy is accepted if
                // younger than 86400000 ms, which is 24 hours.
                needRefreshAction = true;
                // reload right away when track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // setupList can show it immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio3381/radio_playlist_146358_130378_3381";
                Playlist.PlaylistExpander preset = expander.fromResources(this, R.array.Radio3381_track_files,
                        R.array.Radio3381_track_titles,
                        R.array.Radio3381_track_descriptions,
                        R.array.Radio3381_track_types);
                preset.source = Playlist.PlaylistSource.AUTOMATIC;
                preset.shuffleMode = getShuffleMode();
                preset.repeatMode = Playlist.RepeatMode.OFF;
                preset.id = getClass().getName();
                playlist = preset.build();
                setupList();
            }
        } else {
            if (bundle == null) {
                // Flags not restored from a bundle are recomputed; the refresh animation resumes
                // if the manager is still expanding.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio3381_track_types, R.array.Radio3381_track_files);
            }
            if (Radio3381_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time is stored in initialRotation.
            initialRotation = display.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return the activity title for analytics
     *
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3381_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Negative positions are ignored; any other tapped row starts playing through playTrack.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu, with the position as every item's id. Invalid positions get no entries.
     * The track-info entry needs an item, and the ringtone entry also needs isCellular().
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && isCellular()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Saved in the bundle. It records that the refresh animation should start once the menu
     * exists.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager's expand step. It decides saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Below Android M no special permission is needed, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats the device as a phone when TelephonyManager is unavailable or reports any phone type
     * other than NONE.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes the track position and a RingtoneManager type. External storage must be mounted, the
     * item must exist and not be a live stream, and ringtones are refused on devices without a
     * phone radio. Then SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        int stringResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its listener does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                // After the system settings screen, a granted permission continues into the
                // storage step with the remembered request. A refusal clears the pending values.
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingSoundType != -1) {
                        saveWithStoragePermission(pendingPermissionCode, pendingSoundType);
                    }
                } else {
                    // permission not granted
                    pendingPermissionCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step. It records the request, then either calls setAsSound at once or asks
     * for storage permission, showing a rationale first when the system says so. Example: ringtone
     * for row 4 calls saveWithStoragePermission(1, 4), which ends in setAsSound(4, TYPE_RINGTONE)
     * once permission is held.
     */
    private void saveWithStoragePermission(int saveType, int soundType) {
        pendingPermissionCode = saveType;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the pending save type, so
                                // onRequestPermissionsResult can map it back to a ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Radio3381.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showPermissionDialog(message, okListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, saveType);
            }
        } else {
            // permission already granted
            switch (saveType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been carried out, so nothing is left pending.
            pendingPermissionCode = -1;
            pendingSoundType = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share item becomes an always-shown action or is removed. The refresh item is kept only
     * when needRefreshAction is set. If an expansion began before the menu existed, the animation
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, optionsMenu);
        if (showShareAction) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                setShareShowAsAction(shareItem);
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
    }

    private void setShareShowAsAction(MenuItem shareItem) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
    }

    /**
     * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog. Its OK and cancel clear showingTrackInfo so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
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
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog; if no
                // fetch is running, it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs every time a managed dialog is shown, including after recreation. For track info it
     * fills the view; for the progress dialog it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO:
                // Each section (artist, album, year, stream, description) is shown with its
                // heading and line only when its text is non-empty; otherwise all three views are
                // hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height; this restores the offset
                                // saved in onSaveInstanceState.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem audioItem = pendingTrackInfoItem;
                    // Live streams fetch stream statistics unless this URL was the last one to
                    // fail, in which case the dialog opens straight away with empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.FetchListener onStreamInfoReady = new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(final StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // Codes -1 and -3 mark the URL as failed, so the next request
                                    // for it skips the fetch. Any error still opens the dialog
                                    // with empty info.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(onStreamInfoReady);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoListener onTrackInfoReady = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // Clears the task and pending item on the callback thread, then
                                // posts the dialog swap to the main thread.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // A null result falls back to the item's own title and
                                            // description with the tag fields blank.
                                            if (trackInfo == null) {
                                                trackInfoTitle = audioItem.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                            } else {
                                                trackInfoTitle = trackInfo.title;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoYear = trackInfo.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = trackInfo.description;
                                            }

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are read through an asset file descriptor; anything else
                        // is fetched remotely by URI.
                        if (audioItem.isAsset()) {
                            AssetInfoTask getMetaDataTask = new AssetInfoTask(onTrackInfoReady);
                            trackInfoTask = getMetaDataTask;
                            try {
                                String musicFile = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed: folder "music" and URI
                                // "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    musicFile = folder + "/" + musicFile;
                                }
                                getMetaDataTask.execute(getAssets().openFd(musicFile));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the dialog still appears with the
                                // item's title and description.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = audioItem.title;

                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACKINFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask getRemoteMetaDataTask = new RemoteInfoTask(onTrackInfoReady);
                            trackInfoTask = getRemoteMetaDataTask;
                            getRemoteMetaDataTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // no item to get info for, hide the dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio3381.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Handles options items. Refresh saves the list position and re-expands. Repeat items only
     * count as handled when a playlist exists. Shuffle items change the mode but leave handled
     * false, so the superclass still gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // message, and adds the URI for remote items. Without a service track it uses the
                // playlist's current item. If that leaves it empty, it names the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildListeningText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppResources.getAppName(this, defaultTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            handled = true;
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Always only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Unhandled items return whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are saved on every pause, so setupList can scroll
        // back after the activity returns.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
     * state name and current index, in the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(BUNDLE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(BUNDLE_CURRENT_TRACK, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The request codes here are the save types passed as request codes. pendingSoundType holds
     * the track position. Pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's last status decides the next step on return:
        // EXPANDED re-expands, and SAVED reloads the saved copy if it is younger than 24 hours.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus expandingStatus = Radio3381_PlaylistManager.getStatus(this);
            if (expandingStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandingStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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

    /**
     * Saves the track-info dialog contents, the pending fetch item, the last failed stream URL,
     * the menu animation flags and the status text, which onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with a START intent unless already bound or binding, and registers the
     * three local receivers. Each is created only if null, so a repeated onStart does not register
     * twice. It ends with a UI refresh for an already-connected service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev130378.app146358.Radio3381.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, because a save started then could conflict with that work's result.
        super.onStop();

        if (playlistExpandable && !Radio3381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Cached views are dropped so they are looked up again after restart. A null titleView
        // also makes the next refreshPlayerUi set the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A bar color of -1 leaves the controls background alone; the text color is passed on, where
     * -1 again means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int toolbarTextColor) {
        if (barColor != -1) {
            controlsColor = barColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Chooses the tint: the given color, or for -1 the toolbar theme's text color. It also
     * computes an accent color from the theme, then tints the play, pause and stop buttons and
     * colors the title and time texts. Views missing from the layout are skipped.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // use the color of the toolbar theme
            int systemThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (systemThemeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, systemThemeResId));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;

        int systemThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (systemThemeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, systemThemeResId), themeColor);
        }

        // set image button tints
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // controls view colors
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
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the ad into the content ad layout again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
