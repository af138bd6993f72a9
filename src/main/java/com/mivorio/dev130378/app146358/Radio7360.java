/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending it play, pause, stop, previous and next intents and mirroring its state from local
 * broadcasts. The list is built directly from resource arrays, or, when it is expandable, comes
 * from a JSON file that Radio7360_PlaylistManager loads, expands and saves. The manager reports
 * back through broadcasts, and each new list is swapped in and synced with the service's list.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the two must stay paired. Context-menu entries can set a track as a system sound
 * after write-settings and storage permission steps, share it, manage cached downloads, or open a
 * track-info dialog whose lookup runs in the background.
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
 * Radio screen that lists a playlist and plays it through the bound AudioService. It drives the
 * playlist manager service to load, expand and save the list, and follows playback and playlist
 * changes through local broadcasts. Track-info lookups and sound-setting permission requests are
 * kept across rotation through the saved instance state.
 */
public class Radio7360 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // GLOBALS
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it, with this activity and
     * the "material" key, whether the parent screen can be reached.
     */
    private static ActivityHelper helper = new ActivityHelper();
    // MEMBERS
    int themeColor = -1;
    /**
     * The list that is shown and played. It is built from resources in onCreate, replaced by the
     * manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and may be swapped for the service's
     * own instance in onServiceConnected, so a reference kept across those events can go stale. It
     * is null until one of these runs, and most paths check for that.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks for
     * null, because clicks, broadcasts and menu picks can arrive before the connection is made.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. While it is null, download and delete requests go out as
     * started-service intents to AudioCacheService, and stored-position resets for rows other than
     * the current track are skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is set before bindService and serviceBound on connection. Checking both keeps
     * onStart from binding a second time while a bind is in flight. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound;
    /**
     * The swatch color from onToolbarSwatchReady. It is also painted behind the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Looked up lazily by setCurrentTime and setTrackTitle. onStop and playTrack set
     * trackTitleView back to null, which makes the next updatePlaybackUi write the now-playing
     * title again.
     */
    private TextView currentTimeView, trackTitleView;
    /**
     * The text last passed to setTrackTitle. It is saved as "StatusText" and shown again on
     * recreate, and the receivers compare it with the no_track string to tell a real title from
     * the placeholder.
     */
    private String statusText;
    /**
     * Found lazily when a Stopped state arrives and cleared in onStop. While it is null, position
     * updates still write the time text.
     */
    private SeekBar seekBar;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only sharing starts enabled. The ringtone, notification and alarm entries appear only once
     * their flags are true.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * Wired to onClick in onCreate after the control stub is inflated. updatePlayPauseButtons
     * toggles play and pause so only one of them shows.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Set true when a non-configuration instance is retained, and set false again on every pause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask playlistDialogTask;
    /**
     * Cancelled and dropped in onStop. The cancel also ends its per-item loop early through
     * isCancelled.
     */
    private CacheSyncTask refreshTask;
    /**
     * refreshNeeded keeps the refresh item in the options menu and is true only for expandable
     * playlists. progressPending records that refresh progress was asked for before the menu item
     * existed, so onCreateOptionsMenu can show it later. Both are saved with the instance state.
     */
    private boolean refreshNeeded, progressPending;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null when the menu removed it or has
     * not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Read from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Both start as the same semi-transparent white. applyToolbarTheme replaces them, and the
     * alternate value comes from the theme's accent color helper.
     */
    private int toolbarTextColor = 0xdfffffff, toolbarTextColorAlt = 0xdfffffff;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick. The tick shows the time view when this is true and hides it
     * when false, so the view alternates.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the activity, the main
     * thread. Lookup callbacks post through it so dialogs and fields are changed there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Consumed once by refreshList or onServiceConnected, then reset to -1 so the track starts
     * only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to play once both the list and the service are ready. onCreate resets it to
     * false, and refreshList or onServiceConnected clear it once it has been used.
     */
    private boolean autoPlayPending;
    /**
     * The pending permission request uses 1, 2 or 3 for ringtone, notification or alarm, and -1
     * when nothing is pending. It is kept across the settings screen and permission prompt round
     * trips.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the track to use, or -1.
     */
    private int permissionRequestType = -1;
    /**
     * Inflated once by onCreateDialog(2) and reused on every showing. onPrepareDialog and
     * onSaveInstanceState read its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved while the dialog shows, applied again in
     * onPrepareDialog, and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * This and the following strings are the info dialog's content. They are filled by
     * callShowTrackInfo or the tag-info callback right before showDialog(2), and saved and
     * restored with the instance state so the dialog reopens with the same text after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup is running. showDialog(3)
     * reads it when preparing the wait dialog, and it is saved so a recreated activity starts the
     * lookup again.
     */
    AudioItem gettingTrackItem;
    /**
     * Whichever stream, remote or asset lookup is running, kept so that cancelling the wait dialog
     * or destroying the activity can stop it. Every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the address that isNewBadHtml compares against. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be showing. It is set just before showDialog(2) and
     * cleared by the dialog's OK or cancel, and onPrepareDialog fills the views only while it is
     * true.
     */
    boolean showingTrackInfo;
    /**
     * Computed from the track types and files arrays in onCreate and saved with the instance
     * state. When true, the list comes from the manager's JSON file, is saved in onStop, and is
     * reloaded or expanded again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Taken from audio_main in onCreate and used without null checks by playTrack,
     * onServiceConnected and the state receiver.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // CODE
    private String buildListeningText(AudioItem nowPlaying) {
        // Builds share text for one item, wrapped in the listening_to string. With title "Song",
        // artist "A", no album and year "1999", it gives "Song (A, 1999)", and a remote item then
        // gets a space and its URI appended. Without a title, the URI alone is used. For a null
        // item, an empty string is formatted in.
        String stream = "";
        if (nowPlaying != null) {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                stream = title;
                String a = nowPlaying.artist;
                String l = nowPlaying.album;
                String g = nowPlaying.year;
                // A part counts only when it is non-null and non-empty, so an empty album adds
                // neither text nor a comma.
                boolean hasA = (a != null && a.length() > 0);
                boolean hasL = (l != null && l.length() > 0);
                boolean hasG = (g != null && g.length() > 0);
                // The parentheses list only the non-empty parts, in the order genre, album, year,
                // separated by commas.
                if (hasA || hasL || hasG) {
                    // The first part is the artist when present. Without an artist, album "L" and
                    // year "Y" give " (L, Y)", and a year alone gives " (Y)".
                    stream += " (";
                    if (hasA) {
                        stream += a;
                        if (hasL) {
                            stream += ", " + l;
                        }
                        if (hasG) {
                            stream += ", " + g;
                        }
                    } else if (hasL) {
                        stream += l;
                        if (hasG) {
                            stream += ", " + g;
                        }
                    } else if (hasG) {
                        stream += g;
                    }
                    stream += ")";
                }
                // The URI is appended only for remote items, after the closing parenthesis.
                if (nowPlaying.isRemote()) {
                    if (stream.length() > 0) stream += " ";
                    stream += nowPlaying.uri;
                }
            } else {
                // Without a title, a non-empty URI is the only content. An item with neither
                // leaves the argument empty.
                String address = nowPlaying.uri;
                if (address != null && address.length() > 0) stream = nowPlaying.uri;
            }
        }
        return getString(R.string.listening_to, stream);
    }

    /**
     * Asks for external-storage write access, then sets the track as ringtone (code 1),
     * notification sound (2) or alarm (3). The code and track index are stored first because the
     * rationale dialog and onRequestPermissionsResult run later and get only the request code
     * back. If access is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void checkPermissionAndSetRingtone(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;
        // ContextCompat compares the current grant state. Below the runtime-permission versions, a
        // permission declared in the manifest reports as granted, so the sound is set straight
        // away.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored code is passed, so the result returns to
                                    // onRequestPermissionsResult under case 1, 2 or 3, matching
                                    // the chosen sound type.
                                    ActivityCompat.requestPermissions(Radio7360.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing clears the pending request, so a
                                    // later onActivityResult or permission result does nothing
                                    // with it.
                                    permissionRequestCode = -1;
                                    permissionRequestType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }
                    });

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // Permission has already been granted
                switch (requestCode) {
                    // Codes map to RingtoneManager types: 1 is ringtone, 2 notification and 3
                    // alarm. Any other code sets nothing, and the pending values are still cleared
                    // below.
                    case 1:
                        setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                // Clearing here keeps a later return from the settings screen from setting the
                // same sound a second time.
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. A day is 86,400,000 ms, and onCreate passes 0 when it wants a refresh. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The LOAD action carries the file name and maximum age as extras. The manager answers
        // through the PLAYLIST_* broadcasts that the receiver registered in onStart listens for. A
        // result sent while the activity is stopped reaches no receiver, because onStop
        // unregisters it.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.action.LOAD", null,
                this, Radio7360_PlaylistManager.class);
        // expandPlaylist and savePlaylist use the same file name, so all three operations work on
        // one saved list.
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7360_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        // A null view does nothing.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play needs a bound service. A click before the connection is made is dropped
                    // without feedback.
                    if (audioService != null) {
                        // This list is handed to the service first, so the index in the intent
                        // refers to this list and not to whatever the service held.
                        audioService.setPlaylist(playlist);
                        // controlMode and the PLAYER_TYPE extra use the same value 3 throughout
                        // this class.
                        audioService.playerType = 3;
                        // Playback starts at the playlist's current index, or at 0 when there is
                        // no playlist.
                        Intent play = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        play.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        play.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        startService(play);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // Pause and stop go to the service whatever list it holds, unlike prev and
                    // next.
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, prev and next go to the service.
                    // Otherwise only the local cursor moves, and the list is redrawn so the
                    // highlight follows.
                    if (isPlaylistPlaying()) {
                        Intent back = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(back);
                    } else if (playlist != null) {
                        // Without the service playing this list, moving back changes only which
                        // row is current. Nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent forward = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(forward);
                    } else if (playlist != null) {
                        // Advances only the local cursor, with AdvanceMode.MANUAL, and the adapter
                        // redraw moves the highlight.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and SEQUENTIAL
                    // switches to SHUFFLE. The toast text says which way it went.
                    if (getPlaylistMode().equals(Playlist.ShuffleMode.SEQUENTIAL))
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // A missing playlist counts as OFF, so the first press asks for ONE_TRACK.
                    // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
                    // back to OFF.
                    Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int v) {
        // An invalid index or missing playlist adds no header and no entries, so the menu stays
        // empty.
        if (playlist != null && playlist.isValidIndex(v)) {
            AudioItem item = playlist.getItem(v);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id picks the action (6 info, 1 ringtone, 2 notification, 4 share, 3
                // alarm). The item id carries the playlist index, which onContextItemSelected
                // reads back through getItemId.
                menu.add(6, v, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires telephony. setRingtoneFromTrack checks this again
            // before acting.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, v, 0, R.string.audio_context_menu_ringtone);
            // The notification, alarm and share entries depend only on their flags. With the
            // initial flags, only share appears.
            if (notificationAllowed)
                menu.add(2, v, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, v, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, v, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7360_activity_title);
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
        // Delegates to the shared helper with this activity and the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when the system write-settings screen is opened. On
            // return, the storage-permission step resumes with the stored code and index if write
            // access was granted. Otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1)
                        checkPermissionAndSetRingtone(permissionRequestCode, permissionRequestType);
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
            default:
                break;
        }
        // The superclass sees every result, including code 50, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set when the menu was built. -1 means no index, and
        // the item goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // gettingTrackItem is the item that onPrepareDialog(3) looks up.
                            // showDialog(3) shows the wait dialog and starts that lookup.
                            gettingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Groups 1 to 4 check again the same feature flags that decided whether their
                // entries were added to the menu.
                case 1:
                    if (ringtoneAllowed) {
                        // On Android M and later, writing system settings must be allowed before a
                        // sound can be set. canWriteSettings is always true below M.
                        if (canWriteSettings())
                            checkPermissionAndSetRingtone(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            checkPermissionAndSetRingtone(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            checkPermissionAndSetRingtone(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // messageId is used only when no share intent could be built:
                        // error_could_not_get_selected_item for a missing item, and
                        // error_no_playlist when there is no list.
                        int messageId = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // The text is built the same way as the options-menu share uses
                                // for the playlist's current item.
                                String stream = buildListeningText(selectedItem);
                                if (stream.length() == 0)
                                    stream = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, stream);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                        else
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    break;
                // Group 11 downloads the item and plays it when the download is done. Only
                // downloadable, non-live items qualify, and any other item is consumed silently.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code is taken for each PendingIntent.
                            // PendingIntent.getService with flags 0 hands back an existing
                            // matching PendingIntent together with its old extras, so reusing a
                            // code could start playback of an earlier track index. The play intent
                            // and the load intent each get their own code.
                            int pendingIntentRequestCode = RequestCodes.next();
                            // The list and title are captured before the intents are built. The
                            // title extra is added only when it is non-empty.
                            Playlist currentList = playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent(
                                    "com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                            // The playlist id and the manager prefix from
                            // Radio7360_PlaylistManager travel with the play intent, next to the
                            // track index and player type 3.
                            if (currentList != null)
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", currentList.id);
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio7360_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                            // A load request for the playlist file is wrapped in a PendingIntent
                            // and carried inside the play intent as an extra.
                            Intent loadPlaylistIntent = Radio7360_PlaylistManager.createLoadIntent(this, "Radio7360_playlist.json");
                            PendingIntent loadPlaylistPendingIntent =
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this, pendingIntentRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the download directly. Otherwise the
                                // cache service is started with a DOWNLOAD intent that carries the
                                // same play PendingIntent as the autoplay action.
                                if (audioCacheService != null)
                                    audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                else {
                                    Intent autoplayDownloadIntent = new Intent(
                                            "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    autoplayDownloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                                            selectedItem.uri);
                                    autoplayDownloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                    autoplayDownloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(autoplayDownloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when getService returned null. The item is still
                            // reported as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Group 12 downloads without playing, with the same downloadable, non-live check
                // as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // A bound cache service queues the download directly. Otherwise the
                            // same request goes out as a started-service DOWNLOAD intent without
                            // autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                // Group 13 cancels a download only through a bound cache service. Without one,
                // there is no intent fallback and nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the chosen row, the same as tapping it.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Group 16 pauses and group 17 stops. Both turn off the service's auto-play before
                // the intent is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this list and the
                        // row is its current track. Otherwise the menu item is consumed and
                        // nothing happens.
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackValid = isSameList && playlist.isCurrentIndex(index);
                        if (trackValid) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent playPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playPause);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackValid = isSameList && playlist.isCurrentIndex(index);
                        if (trackValid) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                            return true;
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean trackUpdated = false;
                        // For the service's current track, the player is reset and the stored
                        // position set back to 0. For any other row, only the stored position is
                        // reset, and that needs the cache service. The adapter is refreshed so the
                        // row shows the new position.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            // The stored position is reset for the URI that the playlist gives for
                            // this index.
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            trackUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            trackUpdated = true;
                        }
                        if (trackUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Group 19 deletes the cached file through the bound service if there is one.
                // Otherwise it sends a DELETE intent carrying the URI.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    // Unknown groups that carry a real index go to the superclass.
                    return super.onContextItemSelected(item);
            }
            // Groups 1 to 4 end up here when their feature flag is off. The item is still reported
            // as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart, which always follows, needs it to register the three
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio7360_activity_title);
        // The control bar is a ViewStub filled with radio_controls. If inflation returns nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 lets the inflated layout keep the root id from its own layout file.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // The buttons exist only after the stub is inflated, which is why these lookups come after
        // it.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        // recyclerView must exist in audio_main, because later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical linear layout. refreshList later scrolls it to the saved row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is fetched only when it has not been set yet.
        if (themeColor == -1)
            themeColor = AppResources.getThemeId(this);
        boolean showingInfo = false;
        // A saved gettingTrackItem means a lookup was in progress. It counts as showing info, so
        // the playlist load below uses a max age of 0.
        if (savedInstanceState != null) {
            // These keys match those written in onSaveInstanceState. A missing key gives false,
            // null or 0.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is written at once, so the last status shows before the service
            // connects.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending never survives recreation.
        autoPlayPending = false;
        // When the manager is not already working, an expandable playlist is loaded from its JSON
        // file; a failed load leads to expansion. A fixed playlist is built directly from the
        // resource arrays. When the manager is working, its broadcast will deliver the playlist.
        // Only the expandable flag is recomputed, and the progress indicator is shown if an
        // expansion is running.
        if (!Radio7360_PlaylistManager.isLoading(this)) {
            // The track types and files arrays decide whether the list is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio7360_track_types, R.array.Radio7360_track_files);
            if (playlistExpandable) {
                // An expandable list always gets a refresh item in the options menu.
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. While track info is being
                // restored, 0 is passed instead.
                long maxAgeMillis = (showingTrackInfo == false && showingInfo == false)
                        ? 24 * 60 * 60 * 1000 : 0; // a day or "always refresh"
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built synchronously from four arrays, passed in the order files,
                // titles, descriptions, types.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This name is the same one expandPlaylist uses.
                builder.path = "Radio7360/radio_playlist_146358_130378_7360";
                builder = builder.fromResources(this, R.array.Radio7360_track_files, R.array.Radio7360_track_titles,
                R.array.Radio7360_track_descriptions, R.array.Radio7360_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // playlist and audioService are both still null at this point, so getPlaylistMode
                // returns SEQUENTIAL.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the id, the same one expandPlaylist sets, so lists from either
                // path carry equal ids.
                builder.id = getClass().getName();
                playlist = builder.build();
                // audioService is still null this early, so refreshList only fills the adapter.
                // Any auto-play request waits for onServiceConnected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags. After recreation, the restored values
                // are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio7360_track_types,
                        R.array.Radio7360_track_files);
            }
            // An expansion that is already running shows the refresh progress, deferred until the
            // menu exists if needed.
            if (Radio7360_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored only when the display is available.
        if (display != null) lastRotation = display.getRotation();
        // -1 tells applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info and dialog 3 is the wait dialog. Each is created once per
            // id; onPrepareDialog fills in its content every time it is shown. OK or cancel clears
            // showingTrackInfo so the dialog is not restored after rotation.
            case 2:
                // Inflated with no parent. The reference is kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Indeterminate, because the lookup reports no progress, only completion.
                ProgressDialog infoWaitDialog = new ProgressDialog(this);
                infoWaitDialog.setMessage(getString(R.string.getting_track_info));
                infoWaitDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // builds and prepares it again. Nothing happens if no task is running.
                infoWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = infoWaitDialog;
                break;
            default:
                // Any other id is created by the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing visible, the share item is pinned to the action bar with its icon.
        // Otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists. If an expansion started before
        // the menu existed, its progress is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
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
    protected void onDestroy() {
        // The lookup is cancelled so its callback does not post dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Only the references are dropped here. The service binding is released in onStop.
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items count as handled unless a case says otherwise. Unhandled items are then offered to
        // the superclass, and its answer decides the return value.
        boolean itemHandled = true;
        // Always null, so the menu's repeat and shuffle choices change modes without a toast.
        String playlistMsg = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back
                // after the list is replaced.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String stream = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends a shareable URL. Without a service track it falls back
                // to the playlist's current item, and finally to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        stream = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    // Only remote items add their URI, after a space when text is already present.
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (stream.length() > 0) stream += " ";
                        stream += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    stream = buildListeningText(playlist.getCurrentItem());
                }
                if (stream.length() == 0)
                    stream = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, stream);
                startActivity(sendIntent);
                break;
            // Stops the service, whatever list it is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist. Without one, the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, playlistMsg);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, playlistMsg);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, playlistMsg);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                // The mode is set, and the item is then still passed to the superclass.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, playlistMsg);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, playlistMsg);
                itemHandled = false;
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                itemHandled = false;
                break;
        }
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) itemHandled = true;
        }
        return itemHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so the next refreshList can restore it.
        savePlaybackState();
        // Cleared on every pause, after the list position has been saved.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The fields are filled by callShowTrackInfo or the track-info callback before
                // showDialog(2). Each section, with its heading and divider, is hidden when its
                // value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Artist, album, year, stream status and description all follow one pattern:
                    // heading, divider line and text are shown together or hidden together.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout. Before layout the view
                            // has no content height to scroll into. Only a shown description
                            // restores the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                        }

                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }

                }
                break;
            }
            case 3: {
                // Preparing dialog 3 is what starts the lookup for gettingTrackItem. Live streams
                // ask for stream info, unless the URI equals lastBadHtml; in that case empty info
                // is shown at once. Other items read tag metadata, from the network or from the
                // app's assets.
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // isNewBadHtml is false for a null URI or for the URI that last failed.
                        // That skips the network and shows empty info at once.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackItem = item;
                            StreamInfoTask.FetchListener callback = new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    callShowTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only error codes -1 and -3 record the URL. After other
                                    // failures, the next request tries the network again.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = url;
                                    callShowTrackInfo(item, StreamInfo.empty());
                                }
                            };
                            // The task is stored in trackInfoTask before it starts, so cancelling
                            // dialog 3 can stop it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            // The stream URI is the only argument.
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            callShowTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                // The callback may run off the main thread, so all dialog and
                                // field updates are posted to mainHandler. The task fields are
                                // cleared before posting, so a rotation in between does not start
                                // the lookup again.
                                if (mainHandler != null) mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty metadata title falls back to the item's title.
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                        // A null info result leaves artist, album and year empty.
                                        // Non-null fields are copied as given, and onPrepareDialog
                                        // hides any that are null or empty.
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        // Tag lookups have no stream status, so that section is
                                        // always hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio7360.this.showDialog(2);
                                    }
                                });
                            }
                        };
                        // Non-asset items are read by RemoteInfoTask from the URI. Asset items
                        // open a file descriptor from the app's assets.
                        if (!item.isAsset()) {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        } else {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                // Asset items are addressed relative to the playlist folder. For
                                // example, folder "audio" and uri "a.mp3" give the path
                                // "audio/a.mp3". An empty or null folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    path = folder + '/' + path;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and the
                                // dialog shows the item's own title and description, because a
                                // null result takes the plain branch of callShowTrackInfo.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (mainHandler != null) mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callShowTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                } else if (mainHandler != null) mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // permissionRequestType carries the track index stored before the request. Empty
            // grantResults (a cancelled prompt) leave the sound unchanged.
            case 1: {
                // Only the first result is checked, because a single permission was requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        // The pending request is cleared for every code, including codes passed to the superclass.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the app comes back, an already expanded playlist is expanded again, and a saved one
        // is reloaded if it is no more than a day old (86,400,000 ms).
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio7360_PlaylistManager.readStatus(this);
            // EXPANDED starts a fresh expansion from resources. SAVED reloads the file with a
            // one-day limit. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // a day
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
        // The flag is set before the superclass decides what to retain.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is running; onCreate then treats the info as showing.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        // The last failing stream URL is saved so a recreated activity still skips it.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read only while the info dialog shows. Otherwise no value
                // is stored, and 0 is used on restore.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info strings are saved whether or not the dialog is showing.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh and expandable flags let onCreate restore the menu state without recomputing
        // it.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 3 ride on the bind intent. Binding hands this
            // intent to the service's onBind, not to onStartCommand.
            Intent startIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts from this
        // process arrive. A null field means not registered. onStop unregisters and nulls each
        // one, keeping start and stop balanced.
        if (audioReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, serviceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // If audioService is still set from an earlier start, the UI is refreshed now. Otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only while the manager is idle, so the save does not overlap a
        // running load or expansion.
        if (playlistExpandable && !Radio7360_PlaylistManager.isSaving(this))
            savePlaylist();
        // A running cache sync is cancelled, so it does not redraw a stopped screen.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinds only when connected. onServiceDisconnected clears serviceBound without
        // unbinding.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Hiding the progress here also resets progressPending.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means there is no swatch. The control bar background is then left as it is, but the
        // text color is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler and the music_controls stub that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the text color comes from the toolbar theme. If the theme attribute is missing, the
     * previous color stays, initially 0xdfffffff. The alternate color is derived from the theme's
     * primary color and the chosen text color.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int normalToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (normalToolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, normalToolbarTheme));
                toolbarTextColor = textColor;
            }
        } else
            toolbarTextColor = textColor;
        toolbarTextColorAlt = toolbarTextColor;
        // The theme is looked up again for the accent color. Without a toolbar theme, the
        // alternate color equals the main text color.
        int normalToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (normalToolbarTheme != 0)
            toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, normalToolbarTheme),
                    toolbarTextColor);

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color. The title and time text take the same color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(toolbarTextColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarTextColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatModeForLoad() {
        // Read before a loaded list replaces the field, so the new list keeps the repeat mode in
        // use. OFF is used when there was no list.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Hands the manager a new playlist shell through its static setter, then starts expansion from
     * the resource arrays. SAVE_AFTER_EXPANDING makes the manager also write the JSON file. The
     * result arrives as PLAYLIST_EXPANDED, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        // The service intent is built with the application context.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio7360_PlaylistManager.class);
        // The shell gets the same path, source, modes and id as the fixed list in onCreate, and
        // the manager fills in the tracks.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio7360/radio_playlist_146358_130378_7360";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The shell must be set before startService, because the manager takes it from this static
        // slot and not from the intent.
        Radio7360_PlaylistManager.setCurrentPlaylist(builder.build());
        // The resource ids of the four arrays are passed rather than their contents, and the
        // manager reads the arrays itself.
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio7360_track_files);
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio7360_track_titles);
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio7360_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio7360_track_types);
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7360_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // Progress shows at once and is hidden again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING
        // status.
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The scroll position comes
     * from "listIndex", written by savePlaybackState.
     */
    private void refreshList() {
        // Before onCreate has found the recycler, there is nothing to fill.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as the context and as the item-click and
            // context-menu listener.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio7360);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // getPreferences(0) is the activity's private file, where savePlaybackState writes
        // "listIndex". A missing key scrolls to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }
        // Auto-play runs only when the service is stopped, or paused on another list, so it never
        // interrupts this list. The request is used up either way.
        if (playlist != null && audioService != null) {
            // For example, AutoPlayTrack 2 plays row 2 when the service is stopped, or paused on
            // another list. While the service is playing anything, the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !isSameList)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !isSameList)))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * "Playing" here means the service holds this same list, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        // Holding the same list is enough. A stopped or paused service still counts.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()))
            isPlaying = true;
        return isPlaying;
    }

    /**
     * A null address is never new, so no stream lookup starts for it.
     */
    private boolean isNewBadHtml(String address) {
        return address != null && !address.equals(lastBadHtml);
    }

    private boolean fileExistsForItem(String fileName) {
        // True only with a bound cache service and a non-empty file name that exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    // Brings the playlist state of the audio service in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds some other list that is neither our current playlist nor
                // the new one, the method returns at the next check without touching the service.
                // This keeps an unrelated list playing.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the item
                    // the service is playing. Otherwise the item is looked up in the new list,
                    // first by item and then by URI. If neither is found, the index stays -1 and
                    // the new list's current index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // For example, if the playing item is found at index 5 of the new
                            // list, the new list's current index becomes 5.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied only when the service already had a list. The new
                // list is handed to the service in both cases.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always gets the new list and player type 3 once both are non-null.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // The refresh item may not exist yet; in that case the progress is shown once the menu is created.
    private void showRefreshAction() {
        boolean pending;
        // refresh_progress replaces the item's icon as its action view.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // A null action view restores the item's normal icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this list; play shows otherwise.
        boolean showPause = playing && isPlaylistPlaying();
        // The buttons are looked up again if they have not been found yet.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Only touches the UI when the service is playing this list. The title is set only when
     * trackTitleView has been cleared, which happens in onStop and playTrack. Progress polling
     * starts while the service is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                // A position of -1 shows "0:00". Otherwise TimeFormatter formats it.
                setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                // Each call posts one more progressUpdater run a second later. That runnable then
                // keeps reposting itself while playing.
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service uses our list is decided before the field is replaced. It is
            // true when the service has no list, or one that isSamePlaylist with the old one.
            boolean serviceUsesPlaylist = false;
            if ("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceUsesPlaylist = true;
                // Both modes are read from the old list before it is replaced, because both
                // getters read the playlist field.
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list comes from the manager's static slot, not from the broadcast.
                Playlist loadedPlaylist = Radio7360_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces ours with the current repeat and shuffle modes. The
                    // service is resynced, the list redrawn and the playlist saved again. If the
                    // service had no list or the same list before the swap, it is switched to the
                    // new instance.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this list should blink the time, just as a Paused
                        // state broadcast would.
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load starts an expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expanded list is handled like a loaded one, except that it is not saved
                // here. SAVE_AFTER_EXPANDING already asked the manager to write it.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    serviceUsesPlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio7360_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when no expanded list was available.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws. Only a failed
                    // expansion needs the progress indicator hidden.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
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
            // Broadcasts are ignored unless the service is playing this activity's list.
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                // stateName must be the name of a PlaybackState constant. valueOf throws on null
                // or any other value.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Stopped:
                        // The seek bar is found lazily on the first Stopped state. From then on,
                        // position updates and the progress poller use it as well.
                        if (seekBar == null)
                            seekBar = (SeekBar) Radio7360.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, a real title is blanked. The no_track placeholder is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused keeps the time blinking until another state stops the timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button at once, and resets
                        // the time and the progress.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the title, time and progress polling through
                        // updatePlaybackUi.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing row updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The time text is updated whether or not the
                // seek bar has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped with a real title
                // showing, the new text is blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. An error without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * While paused, this toggles the time view between visible and invisible on each tick. Every
     * other state stops it and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing blinks until the time view has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the service is playing, and stops when it is not. A
     * position of -1 means unknown and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service, the runnable ends and does not post again.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // The next run is posted on whichever view is present: the seek bar, or else
                    // the time view.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    else
                        setCurrentTime("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The no-argument form uses a named shared file for shuffle and repeat modes.
     * getPreferences(0) is the activity's own file, which holds the list position.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Picks the playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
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
     * Stores the first fully visible row, or 0 when there is none, for refreshList to scroll back
     * to. It also stores the current track and player state. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // For example, with rows 4 to 9 fully visible, 4 is stored. A list with no fully
            // visible row stores 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current index are stored only when there is a playlist.
                        // The state is stored by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over statically before the SAVE intent is started, so it must be set
     * first.
     */
    private void savePlaylist() {
        // Uses the same file name as loadPlaylist and expandPlaylist.
        Intent saveIntent = new Intent("com.mivorio.dev130378.app146358.Radio7360.PlaylistManager.action.SAVE", null,
                this, Radio7360_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7360_playlist.json");
        Radio7360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * If the service has no list, or an empty one, it gets ours. If it holds the same list, we
     * adopt the service's instance so both share one current index and state. A pending auto-play
     * then starts. audioService may be null here, and the code below checks for that.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding stays true here. onStop clears both flags together.
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this list starts the blink right away, since no Paused
            // broadcast will arrive for it.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance, so the highlighted row
                        // follows the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshList, this plays the requested track without checking whether the
                // service is busy.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared, and audioService keeps its old reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is selected before the per-screen cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio7360_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistDialogTask = null;
        }
    };

    /**
     * The local current index is set even without a service. The item comes through the adapter,
     * so nothing plays if the adapter is missing. If the service is not bound yet, it is bound
     * with the play intent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, so an index the adapter cannot resolve plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            // The service gets this list and has auto-play turned off before the PLAY intent
            // carries the index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(),
                    null, Radio7360.this, audioService.getClass());
            play.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
            startService(play);
            // Clearing the title view makes the next updatePlaybackUi write the now-playing title.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind it, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * With no TelephonyManager, a phone is assumed; PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other type throws.
     */
    private String getRingtoneTypeName(int trackType) {
        int typeNameResId = 0;
        switch (trackType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + trackType);
        }
        return getString(typeNameResId);
    }

    /**
     * The mode goes to both our list and the service's list and is stored under "PLAYLIST_MODE". A
     * toast appears only for a non-empty message; the menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Our list and the service's list each get the mode, because they can be different
        // objects.
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored in the named shared file, not in the activity's private one.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service and our list and is stored under "REPEAT_MODE". A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told through its own setter, while our list's field is set directly.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * External storage must be mounted and the index valid. Live streams are refused, and so is a
     * ringtone on a device without telephony. The work itself is done by SetRingtoneService.
     */
    private void setRingtoneFromTrack(int position, int type) {
        // The storage state is checked before the item is looked up.
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
                // An invalid index gives null, which leads to the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService. Its outcome comes back as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText mirrors the shown title, so onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        // The view is looked up once and then cached. If the view is missing, the call does
        // nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Settings.System.canWrite exists only from M, so earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stored before the dialog, so onActivityResult can resume the same request when code 50
        // returns.
        permissionRequestCode = requestCode;
        permissionRequestType = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int type) {
                switch (type) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry on the write-settings screen.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                        // 50 is the request code that onActivityResult handles.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining drops the pending request.
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share clickListener, which tells them apart by the button argument.
        // Dismissing without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * One Toast is reused, so quick repeated messages replace its text instead of queueing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created empty and given its text on each call.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /** Used by the track info helpers: drops the finished lookup, as callShowTrackInfo does. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Used by the track info helpers: a new info dialog opens scrolled to the top. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Used by the track info helpers; onPrepareDialog fills dialog 2 from the fields when it is shown. */
    void refreshTrackLabel() {
    }

    void callShowTrackInfo(final AudioItem item, final StreamInfo result) {
        // The lookup is over once a result arrives. These fields are cleared at once, so a saved
        // instance state no longer treats the lookup as in progress.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (mainHandler != null) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // Stays empty for a null or empty result, which hides the stream section.
                String shoutcastStatus = "";
                // StreamInfo.empty() is compared by identity. Only a real result adds the stream
                // title and listener figures; the empty result shows the item title alone.
                if (result != null && result != StreamInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    // Both branches start the title from the item's own title.
                    trackInfoTitle = item.title;
                    // The stream title goes below the item title after a blank line, e.g.
                    // "Station" + sep + sep + "Song".
                    if (result.getSongTitle().length() > 0)
                        trackInfoTitle += lineSeparator + lineSeparator
                                + result.getSongTitle();
                    // A status of 0 is reported as offline and any other value as online. Each
                    // following figure starts on its own line.
                    shoutcastStatus
                            = getString((result.status == 0)
                            ? R.string.metadata_status_offline
                            : R.string.metadata_status_online);
                    shoutcastStatus += lineSeparator;
                    // The listener line takes the current and unique counts as two format
                    // arguments. The peak, maximum and bitrate lines take one each.
                    shoutcastStatus += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
                    shoutcastStatus += lineSeparator;
                    shoutcastStatus += getString(R.string.metadata_peak_listeners,
                            result.peakListeners);
                    shoutcastStatus += lineSeparator;
                    shoutcastStatus += getString(R.string.metadata_max_listeners,
                            result.maxListeners);
                    shoutcastStatus += lineSeparator;
                    shoutcastStatus += getString(R.string.metadata_bitrate,
                            result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastStatus;
                // Stream lookups have no tag data, so artist, album and year are blanked and their
                // sections hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Showing dialog 2 runs onPrepareDialog, which copies these fields into the views.
                Radio7360.this.showDialog(2);
            }
        });

    }

    /**
     * Brings cache entries into line with the files on disk and the service's playback state, in
     * the background. The activity field must be set before execute. The result is a Boolean
     * telling whether anything changed, and it leads to a list redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute. doInBackground reads the activity's list and services
         * through it.
         */
        Radio7360 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The network flags are read once per run. A file counts as present only when
                // NetworkState.isAvailable() is also true, and queued items restart only when
                // isWifiConnected() is true.
                boolean canUseMobileData = NetworkState.isAvailable();
                boolean canUseWifi = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list, AudioItem.empty() stands in for the playing item, so no
                    // row counts as current.
                    AudioItem nowPlaying = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on every item, so a cancel in onStop ends the loop
                    // early.
                    for (int pos = 0; pos < playlistSize && !isCancelled(); pos++) {
                        AudioItem playlistItem = activity.playlist.getItem(pos);
                        if (playlistItem != null) {
                            String key = playlistItem.uri;
                            boolean isCurrent = playlistItem.matches(nowPlaying);
                            // Untracked items are skipped for cache reconciliation, but can still
                            // be marked as current below.
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // The downloaded flag and the DOWNLOADED state are brought into
                                // line. A flagged entry whose file is gone loses the flag. An
                                // entry in DOWNLOADED state without the flag gains it if the file
                                // exists, and is otherwise reset to NONE. A deleted file, for
                                // example, turns downloaded from true to false and counts as a
                                // change.
                                if (cacheItem.downloaded) {
                                    boolean mediaOnDisk = canUseMobileData && activity.fileExistsForItem(cacheItem.fileName);
                                    if (!mediaOnDisk) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mediaOnDisk = canUseMobileData && activity.fileExistsForItem(cacheItem.fileName);
                                    if (mediaOnDisk) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else
                                        activity.audioCacheService.updateStatus(key, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again only when wifi may be used.
                                // Entries marked playing or streaming that are not the current
                                // track become STOPPED.
                                if (canUseWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        activity.audioCacheService.startDownload(playlistItem.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isCurrent)) {
                                    activity.audioCacheService.updateStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isSameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the disk checks run, and no playback states change.
                    int itemCount = activity.playlist.size();
                    for (int pos = 0; pos < itemCount && !isCancelled(); pos++) {
                        AudioItem playlistItem = activity.playlist.getItem(pos);
                        if (playlistItem != null) {
                            String key = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean mediaOnDisk
                                            = (canUseMobileData && activity.fileExistsForItem(cacheItem.fileName));
                                    if (!mediaOnDisk) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean mediaOnDisk
                                            = (canUseMobileData && activity.fileExistsForItem(cacheItem.fileName));
                                    if (mediaOnDisk) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            // The Boolean result is handed to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            boolean cancelled = isCancelled();
            // Nothing is redrawn after a cancel or when nothing changed.
            if (!cancelled && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
