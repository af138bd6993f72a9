/*
 * Shows a radio playlist screen that binds to an audio playback service, keeps its own Playlist in
 * step with the one that service holds, and reflects playback in play and pause buttons, a title
 * view, an optional seek bar and an elapsed-time label. The list is built straight from resource
 * arrays. When it is expandable, it comes instead from a playlist manager service, which answers
 * with local broadcasts handled by PlaylistManagerReceiver. Service binding and the three
 * broadcast receivers are set up in onStart and removed in onStop, so broadcast-driven UI updates
 * only happen between those two calls. A per-row context menu drives track info dialogs, setting a
 * track as ringtone, notification or alarm sound behind write-settings and storage permission
 * prompts, sharing, and audio cache downloads. A background task can reconcile cache records with
 * files on disk and with the playback state.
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
 * Serves as the click listener for the control buttons and shuffle and repeat indicators, and
 * receives row taps and context-menu creation from PlaylistAdapter through its two callback
 * interfaces.
 */
public class Radio52289 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * -1 means not yet resolved. onCreate fills it from AppResources.getThemeId, and the share
     * fallback passes it to AppResources.getAppName.
     */
    int defaultArtResId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list this screen shows. When the playback service already holds the same playlist, this
     * field is replaced by the service's instance, so current index, modes and player state are
     * shared by both.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Cancelled and cleared in onStop. Its result only triggers a row redraw.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with R.string.no_track to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    /**
     * True when the list is loaded and expanded through the playlist manager service rather than
     * built in place. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both the playlist and the service exist (service connect or
     * refreshPlaylistView) plays track 0 and clears the flag. onCreate starts it false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Set only while the options menu exists and keeps the refresh entry. When it is null,
     * showRefreshAction records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request for the refresh spinner made before the menu item existed.
     * onCreateOptionsMenu replays it, and the value survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh entry. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Holds the sound-type code (RINGTONE_TYPE_RINGTONE, NOTIFICATION_SOUND_RINGTONE_TYPE or
     * ALARM_SOUND_RINGTONE_TYPE) while a permission prompt or the system settings screen is open.
     * -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index that goes with pendingRequestCode, despite its name. Both fields are
     * reset to -1 together once a request finishes, is refused or is cancelled.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamSource = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so successive shuffle and repeat messages go through
     * a single Toast object instead of a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and text. It holds this default until applyToolbarColors derives
     * it from the toolbar theme or a palette swatch.
     */
    private int themeColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarColor;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. Together with
     * serviceBinding, it keeps onStart and playTrack from issuing a second bindService while one
     * is already in progress or bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handlers. Ringtone, notification
     * and alarm start disabled. Sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item. Otherwise it is pinned to the
     * toolbar with an icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blinker tick to alternate the elapsed-time label between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * Bound to the thread that creates the activity. Track info results are posted through it so
     * dialog changes run on that thread's message queue.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation.
     * -1 means none. It is reset to -1 once consumed, so autoplay happens at most once.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Inflated by onCreateDialog for the track info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the description scroll view, saved in instance state and applied again
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible. OK or cancel clears it, and
     * onCreate reads it back to know a dialog was open before recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * treats a fetch in progress like an open dialog when choosing the playlist load age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, if any. It is cancelled on activity destroy and when the progress
     * dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Message from the last stream info fetch that failed with code -3 or -1. A live stream whose
     * uri equals this value skips the network fetch and shows empty info. It is volatile because a
     * fetch callback writes it.
     */
    volatile String lastBadHtml;

    // the track info helpers' steps ($16, $17), as showTrackInfo does them
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Starts the info view scrolled to the top.
     */
    void openTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the dialog's views from the trackInfo fields
    void updateTrackInfoViews() {
    }
    /**
     * Set from the cache service binder. When it is null, the context-menu handlers fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask serviceStateHolder;

    /**
     * Static, so one helper serves every instance of this screen for isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * On connect, takes the service object out of the binder's serviceReference, selects the
     * shared cache file and then merges this screen's own cache file into it, in that order.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio52289_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceStateHolder = null;
        }
    };
    /**
     * Once the playback service connects, refreshes the controls, restarts the pause blink if
     * needed, reconciles the two playlists and then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls reflect whatever the
            // service was already playing.
            updatePlaybackUi();
            // A service already paused on this playlist restarts the blinking time display,
            // because the Paused broadcast may have arrived while this screen was not registered.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                // A service without a list, or with an empty one, receives this screen's list with
                // player type 3 and autoplay off. A service holding a different non-empty list
                // keeps it.
                if (playlist1 == null || playlist1.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(playlist1)) {
                    playlist = playlist1;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter1 = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (playlistAdapter1 != null) {
                        playlistAdapter1.setPlaylist(playlist1);
                    }
                }

                // An explicit track from the launch intent wins over the generic autoplay flag.
                // Either way both are cleared, so a reconnect does not replay.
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
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A remote item then gets a space and its uri appended. With no
     * title the uri alone is used, or an empty string. The result is wrapped in the
     * R.string.listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str;
        String trackTitle = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            trackTitle = audioItem.title;
            String artistText = audioItem.artist;
            String albumText = audioItem.album;
            String yearText = audioItem.year;
            boolean hasArtist = artistText != null && artistText.length() > 0;
            boolean hasAlbum = albumText != null && albumText.length() > 0;
            boolean hasYear = yearText != null && yearText.length() > 0;

            // The parenthesised part lists only the non-empty fields, comma-separated, in artist,
            // album, year order. If the artist is missing, the album leads, and so on.
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle += " (";
                if (hasArtist) {
                    trackTitle += artistText;
                    if (hasAlbum) {
                        trackTitle += ", " + albumText;
                    }
                    if (hasYear) {
                        trackTitle += ", " + yearText;
                    }
                } else if (hasAlbum) {
                    trackTitle += albumText;
                    if (hasYear) {
                        trackTitle += ", " + yearText;
                    }
                } else if (hasYear) {
                    trackTitle += yearText;
                }
                trackTitle += ")";
            }
            if (audioItem.isRemote()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += audioItem.uri;
            }
            str = trackTitle;
        } else {
            // No title: fall back to the uri, or to an empty string when the item or its uri is
            // null or empty.
            if (audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0) {
                str = trackTitle;
            } else {
                str = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, str);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_RINGTONE_TYPE: {
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_RINGTONE_TYPE: {
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Codes that are not ours go to the base activity, but the pending fields below
                // are still reset.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared on every result, granted or refused, so a later result cannot act on a stale
        // track index.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog some other way goes to cancelListener.
     */
    private void showPermissionDialog(String description, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records type and track first, because the dialog and the permission callback read them
     * later. Without storage permission, it either explains and asks or asks directly. With
     * permission, it assigns the sound at once.
     */
    private void setAsSoundWithPermission(int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequestText = getString(R.string.file_save_permission_request);

                showPermissionDialog(permissionRequestText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio52289.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        // Refusing or dismissing the explanation drops the pending
                                        // request entirely.
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type other than the three sound codes matches no case and does nothing, but the
            // pending fields are still cleared.
            switch (type) {
                case RINGTONE_TYPE_RINGTONE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND_RINGTONE_TYPE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND_RINGTONE_TYPE: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list. maxAge is in milliseconds:
     * onCreate passes 0 when a dialog was being restored and 1000*60*60*24 = 86,400,000 (one day)
     * otherwise. The outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.action.LOAD", null, this, Radio52289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52289_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to both this screen's list and the service's list, which may be
     * separate objects. It then stores the enum name under PLAYLIST_MODE with a synchronous
     * commit, and shows the message only when it is non-empty.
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service side goes through its setRepeatMode method.
     * The enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast is created with empty text and then has
     * its text replaced on each call.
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

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlist1 = audioService.getPlaylist();
            if (playlist1 != null) {
                Playlist.prepare();
                // When the service's list is neither the one this screen currently shows nor the
                // same playlist as the new one, the service is playing something else. The method
                // then returns without handing anything over.
                if (!playlist1.matches(playlist)) {
                    if (!playlist1.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service list's index when it still points at the item the service
                    // is playing. Otherwise it finds that item in the new list, first by item and
                    // then by uri. For example, a reordered list with the playing uri at row 4
                    // gives trackIndex 4.
                    int trackIndex = playlist1.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playlist1.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // A search that found nothing (-1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's live state into the new list so row indicators and saved
                // state match the player.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list, matched the current one, or held the same
            // playlist. In each case the service takes the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the local one and
     * may be pushed to the service, a missing saved list triggers expansion, and errors or
     * completion of expansion hide the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no list or is
                // using the one about to be replaced, so it should follow the new one.
                boolean hasCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list takes the current repeat and shuffle modes, whatever it was saved
                // with.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read from the old list before it is replaced, because getPlaylistMode falls back
                // to the local playlist's mode.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist currentPlaylist = Radio52289_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Order: reconcile with the service, show the rows, persist, then hand over to
                    // a service that was following the old list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (hasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the list is rebuilt from resources through the
                // manager, which shows the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist currentPlaylist = Radio52289_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (hasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not the manager returned a list.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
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
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * list's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                    // valueOf needs a valid state name. A missing STATE extra is null, and valueOf
                    // then throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is starting: refresh the title, show the pause button, stop
                        // blinking with the time visible, and rewind the bar and time to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Stopped: {
                            // The seek bar reference is dropped in onStop, so it is looked up
                            // again here before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Blanks the title after a stop unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Paused keeps the last position and starts blinking the time, which other
                        // states stop with the label forced visible.
                        case Paused: {
                            updatePlayButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                    }

                    // Any state change redraws every row so per-row play state reflects the new
                    // player state. recyclerView is assumed to be set by onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                    // Errors replace the title. A broadcast without a message is ignored.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives a fetch result, from a task callback or directly, and posts the dialog work through
     * the handler. The progress dialog is removed before the info dialog shows. The task and
     * pending item are cleared first, so a later save or cancel does not treat the fetch as in
     * progress.
     */
    void showTrackInfo(final AudioItem requestedItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String streamInfoText;
                    // Only a result that is non-null and not the same object as StreamInfo.empty()
                    // is formatted. A failed or skipped fetch shows just the item's title.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {

                        String newLine = System.getProperty("line.separator");
                        // Any non-zero status counts as online.
                        String statusFormat = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersFormat = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        String peakListenersFormat = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        String maxFormat = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        String bitrateFormat = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        // A known current song is added after a blank line. For example, "Station"
                        // and "Song" give "Station", a blank line, then "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? requestedItem.title + newLine + newLine + streamInfo.getSongTitle() : requestedItem.title;
                        streamInfoText = statusFormat + newLine + listenersFormat + newLine + peakListenersFormat
                                + newLine + maxFormat + newLine + bitrateFormat;
                    } else {
                        trackInfoTitle = requestedItem.title;
                        streamInfoText = "";
                    }
                    trackInfoShoutcast = streamInfoText;
                    // Radio items have no artist, album or year here. Blank values make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = requestedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(requestedItem.uri);
                }
            });
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and stop
     * handling still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Accepts only RingtoneManager types: ringtone, notification and alarm. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Runs its checks in this order: external storage mounted, a playlist, a valid index, not a
     * live stream, and telephony present when the target is the ringtone. Each failure shows a
     * long toast. Success hands item, folder and type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams are rejected for every sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Records the pending sound first, then offers to open the system screen that grants this
     * package the right to write settings. The answer comes back through onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettingsAndSet(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        String permissionRequestText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequestText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning with the right granted resumes the pending request through the
        // storage-permission step, which may prompt again. Without it, the request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        // The base activity still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API level 23 there is no runtime grant for writing settings, so it is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh icon for a progress view when the menu item exists. Otherwise it only sets
     * progressPending, so the spinner appears once the menu is built.
     */
    private void showRefreshAction() {
        boolean wantProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            wantProgress = false;
        }
        progressPending = wantProgress;
    }

    /**
     * Restores the plain refresh icon and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. The title is rewritten
     * only when titleView is null, which happens after onStop or playTrack. A position of -1 shows
     * "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                boolean isPlaying = audioService.isPlaying();
                // While playing, schedules progressUpdater one second later, which then keeps
                // rescheduling itself.
                if (isPlaying && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }

    }

    private void updatePlayButtons(boolean playing) {
        // Buttons show the paused layout whenever the service is on another playlist, even if it
        // is playing.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Looks the label up lazily. A layout without it makes this a no-op.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control clicks by view id. Play, pause and stop need the bound service. Prev and
     * next only move the local selection when the service is not playing this list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and asks it to start at the list's
                    // current index, or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingPlaylist guarantees audioService is non-null before its actions are
                // used.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moves the local selection as a manual advance and redraws rows without
                    // starting playback.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist, the current mode
                // counts as OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the index before reading the row from the adapter. A missing adapter, item or
     * service ends quietly. Otherwise the service gets this list and a play intent for the index,
     * and the service connection is established if it is not already bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the following updatePlaybackUi, or the connection callback, rewrites
                // the title for the new track.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // Binds with the same play intent. The connection callback then refreshes the
                    // UI and reconciles playlists.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }

    }

    /**
     * Each entry uses the row position as its item id and an AUDIO_LIST_GROUP_* constant as its
     * group id. onContextItemSelected reads both back to know the row and the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_LIST_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a ringtone is useless without a
            // phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_LIST_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_LIST_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_LIST_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_LIST_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item without a row position did not come from the row menu and goes to the base
        // activity.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case AUDIO_LIST_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        // Only records the item. Showing the progress dialog makes onPrepareDialog
                        // start the actual fetch.
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;
            }
            case AUDIO_LIST_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // Writing system settings is checked first. The storage permission step
                    // follows inside setAsSoundWithPermission, whichever path is taken.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(RINGTONE_TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_TYPE_RINGTONE, position);
                    }
                }
                return true;
            }
            case AUDIO_LIST_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(NOTIFICATION_SOUND_RINGTONE_TYPE, position);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_SOUND_RINGTONE_TYPE, position);
                    }
                }
                return true;
            }
            case AUDIO_LIST_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(ALARM_SOUND_RINGTONE_TYPE, position);
                    } else {
                        requestWriteSettingsAndSet(ALARM_SOUND_RINGTONE_TYPE, position);
                    }
                }
                return true;
            }
            case AUDIO_LIST_GROUP_SHARE: {
                if (shareEnabled) {
                    String trackText;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackText = buildNowPlayingText(audioItem);
                            // An empty share text falls back to the app's name inside the
                            // listening_to format.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppResources.getAppName(this, defaultArtResId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download and then play from the stored position. The play intent is wrapped in a
            // PendingIntent that the cache service fires when the download finishes. It carries
            // the row, player type 3, playlist id, manager action prefix, title, and a second
            // PendingIntent that reloads the saved list.
            case AUDIO_LIST_GROUP_PLAY_FROM_CURRENT_LOCATION: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own RequestCodes.next() code, so the play
                        // and load intents do not collide with each other or with earlier
                        // requests.
                        int requestCode = RequestCodes.next();
                        Playlist cPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);

                        if (cPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", cPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio52289_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio52289_PlaylistManager.createLoadIntent(this, "Radio52289_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay enabled.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when no PendingIntent could be created for the play
                        // request.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case AUDIO_LIST_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued. Autoplay is
                    // off for plain downloads.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            case AUDIO_LIST_GROUP_CANCEL: {
                // Cancelling needs a bound cache service. Otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case AUDIO_LIST_GROUP_PLAY:
            case AUDIO_LIST_GROUP_RESUME: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case AUDIO_LIST_GROUP_PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case AUDIO_LIST_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // For the service's current row, resets the player and zeroes its cached progress. For
            // any other row, only the cached progress is zeroed, and only when the cache service
            // is bound. Rows redraw only when something was reset.
            case AUDIO_LIST_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case AUDIO_LIST_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Builds the controls, list and restored dialog state. It then either waits for a load or
     * expansion already in progress, asks the manager to load, or builds the list directly. Volume
     * keys, ads, display rotation and toolbar tint are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52289_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the later findViewById calls rely on.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list view must exist in the layout, since later code uses recyclerView without null
        // checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultArtResId == -1) {
            defaultArtResId = AppResources.getThemeId(this);
        }

        boolean showedDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Any restored info dialog, showing or still fetching, marks showedDialog. That makes
            // the playlist load below use a maximum age of 0.
            showedDialog = showingTrackInfo;
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showedDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // Read only on first creation, so a recreated activity does not start the same
                // track again.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it. A fixed list is built
        // here from the files, titles, descriptions and types resource arrays, with repeat off and
        // the class name as id.
        if (!Radio52289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52289_track_types, R.array.Radio52289_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000*60*60*24 = 86,400,000 ms, so a saved list up to one day old is accepted. A
                // restored dialog asks for 0 instead.
                loadPlaylist(showedDialog ? 0 : 1000 * 60 * 60 * 24);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52289/radio_playlist_146358_130378_52289";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio52289_track_files, R.array.Radio52289_track_titles,
                        R.array.Radio52289_track_descriptions, R.array.Radio52289_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy: decide expandability only on first creation, since
            // recreation restored it, and show the spinner if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio52289_track_types, R.array.Radio52289_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio52289_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = w.getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        return getPlaylistMode(null);
    }

    /**
     * A non-null default is returned unchanged. The playlist/service fallback applies only to a
     * null argument, as the no-argument overload passes.
     */
    private Playlist.ShuffleMode getPlaylistMode(Playlist.ShuffleMode defaultMode) {
        // With a null argument the order is: the local playlist's mode, then the service's mode,
        // then SEQUENTIAL.
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultMode = audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    private SharedPreferences getAudioPreferences() {
        // The same preference file the shuffle and repeat setters write to.
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Publishes the current list to the manager before starting the SAVE request, so the service
     * saves this list. Its result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.action.SAVE", null, this, Radio52289_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52289_playlist.json");
        Radio52289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the expander settings (path, AUTOMATIC source,
     * current shuffle, repeat off, class-name id). It then passes the resource array ids so the
     * service fills it, and asks it to save afterwards. The spinner runs until EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio52289_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52289/radio_playlist_146358_130378_52289";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio52289_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52289_track_files);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52289_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52289_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52289_track_types);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52289_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It scrolls to the row saved
     * under "listIndex", then runs any pending autoplay if a service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52289);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollTo = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean changed = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused while on this same
                // playlist. The local named changed is true when the lists are the same. A service
                // busy with playback keeps playing, but the request is still consumed.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !changed)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean changed = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !changed) {
                    playTrack(0);
                }
            } else return;

            autoPlayPending = false;
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds the same playlist as this screen. Most UI
        // updates and broadcasts are filtered through it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52289_activity_title);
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

    @Override // MivorioActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its callback no longer has a task to report to.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon, or removed when hidden.
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable lists, and replays a spinner requested before
        // the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 1 means handled here. Items left at 0 are offered to the base activity, whose answer
        // becomes the result. The shuffle items apply their mode and are then still offered to the
        // base activity.
        int handled = 1;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Stores the list's scroll position and player state before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String trackText = "";
                // Prefers the service's now-playing text, skipping the no-track text, plus the uri
                // of a remote item. Without a current service track it uses the playlist's current
                // item. If both are empty it uses the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppResources.getAppName(this, defaultArtResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = 0;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = 0;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = 0;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode3 = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode3, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode4 = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode4, null);
                handled = 0;
                break;
            default:
                handled = 0;
                break;
        }

        if (handled == 0) {
            if (!super.onOptionsItemSelected(item)) {
                handled = 0;
            } else {
                handled = 1;
            }
        }
        return handled == 1;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        super.onPause();
        // Persists the list position and player state every time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, as "listIndex" for
     * refreshPlaylistView. With a playlist it also saves the player state name and current track
     * index, using a synchronous commit.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * With -1, derives the text color from the toolbar theme, if one is set. Otherwise it uses the
     * given color. The accent color is looked up against that text color. Play, pause and stop
     * icons are tinted with SRC_IN, and the title and time texts are colored.
     */
    private void applyToolbarColors(int textColorNumeric) {
        if (textColorNumeric == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColorNumeric = ThemeUtils.getTextColor(toolbarContext);
                themeColor = textColorNumeric;
            }
        } else {
            themeColor = textColorNumeric;
        }
        toolbarTextColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            toolbarTextColor = ThemeUtils.getAccentColor(toolbarContext, themeColor);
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

    /**
     * Track info: fills the title, with a fallback text when it is empty. Artist, album, year,
     * stream details and description each show heading, divider and text only when non-empty, and
     * are hidden otherwise. Get-track-info: starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String trackInfoText;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoText = trackInfoTitle;
                    } else {
                        trackInfoText = getString(R.string.track_has_no_title);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoText);
                    }
                    View subtitle = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    subtitle = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    subtitle = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    subtitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    subtitle = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the new
                                // description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (subtitle != null) {
                            subtitle.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask on the uri, unless the uri matches the last
                    // failure message, in which case the dialog opens at once with empty info.
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.FetchListener callback = new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public void onError(String message, int code) {
                                    // Errors with code -3 or -1 record their message. Every error
                                    // still opens the dialog with empty info.
                                    if ((code == -3) || (code == -1)) {
                                        lastBadHtml = message;
                                    }
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                        break;
                    }
                    // Other items go to an asset or remote info task sharing one callback, and the
                    // task is kept so it can be cancelled.
                    pendingTrackItem = audioItem;
                    TrackInfoListener callback = new Radio52289$16(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are joined to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
                            // gives "a.mp3".
                            String path = (folder == null || "".equals(folder)) ? uri : (folder + "/" + uri);
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Radio52289.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else if (handler != null) {
                    // No item to fetch, for example after a restore that lost it: close the
                    // progress dialog and report an error.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Radio52289.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    private boolean differsFromLastHtml(String curHtml) {
        // A null uri counts as no difference, so it never triggers a fetch.
        return curHtml != null && !curHtml.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                // Cancelling the progress dialog cancels the running task and forgets the pending
                // item, so no info dialog follows.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's views through it.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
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
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before delegating. onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the fetch in progress, the dialog flags, its scroll offset read from the live
        // view, the text fields and the refresh and status state, matching the keys onCreate reads
        // back.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable lists reload on restart according to the manager's stored status: EXPANDED
        // expands again, SAVED loads anything up to one day old. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio52289_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
    protected void onStart() {
        // Binds to the playback service and registers the three local receivers, each only if not
        // already done, then refreshes the controls. UI refreshes before the binding completes are
        // no-ops.
        super.onStart();
        streamSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 3. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio52289.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio52289_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when bound, and resets both flags together so the next onStart binds again.
        if (serviceBound) {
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

        // Dropped view references are looked up again on next use.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * The sound-type constants double as permission request codes. The AUDIO_LIST_GROUP_* values
     * are context-menu group ids that onContextItemSelected switches on.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int NOTIFICATION_SOUND_RINGTONE_TYPE = 2;
    private static final int ALARM_SOUND_RINGTONE_TYPE = 3;
    private static final int AUDIO_LIST_GROUP_RINGTONE = 1;
    private static final int AUDIO_LIST_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_LIST_GROUP_ALARM = 3;
    private static final int AUDIO_LIST_GROUP_SHARE = 4;
    private static final int AUDIO_LIST_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_LIST_GROUP_PLAY_FROM_CURRENT_LOCATION = 11;
    private static final int AUDIO_LIST_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_LIST_GROUP_CANCEL = 13;
    private static final int AUDIO_LIST_GROUP_PLAY = 14;
    private static final int AUDIO_LIST_GROUP_RESUME = 15;
    private static final int AUDIO_LIST_GROUP_PAUSE = 16;
    private static final int AUDIO_LIST_GROUP_STOP = 17;
    private static final int AUDIO_LIST_GROUP_RESET = 18;
    private static final int AUDIO_LIST_GROUP_DELETE = 19;

    /**
     * Updates the seek bar and elapsed time, repeating every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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
     * Each tick flips the time label between visible and invisible. It is started on Paused and
     * stopped, with the label forced visible, on the other states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        // A swatch of -1 keeps the controls' background. The text and icon colors are applied
        // either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(color);
    }

    /**
     * Reconciles each playlist row's cache record with the file on disk and with the player state
     * on a background thread. It returns whether any record changed, so onPostExecute redraws the
     * rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio52289 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network availability is part of the availability test below, so with no network,
                // downloaded entries are marked not downloaded.
                boolean ok = NetworkState.isAvailable();
                boolean autoDown = NetworkState.isWifiConnected();

                if (activity.audioService != null) {
                    boolean hasTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, the empty item stands in for the
                    // current one, so no row matches it.
                    AudioItem currentItem = hasTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;
                    for (int n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean available;
                                // A record flagged downloaded whose file name is empty or whose
                                // file is gone loses the flag.
                                if (cacheItem.downloaded) {
                                    available = ok && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getLocalPath(uri))).exists();
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    available = ok && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getLocalPath(uri))).exists();
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService
                                                .updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // On Wi-Fi, queued downloadable non-stream items start
                                // downloading.
                                if (autoDown && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!hasTrack || !itemIsCurrent)) {
                                    activity.audioCacheService
                                            .updateStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's record takes STREAMING or PLAYING while playing,
                            // or PAUSED while paused.
                            if (hasTrack && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run. Player-state marks are
                    // left untouched.
                    int i = 0;
                    for (int n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean available;
                                if (cacheItem.downloaded) {
                                    available = ok && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getLocalPath(uri))).exists();
                                    if (!available) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    available = ok && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getLocalPath(uri))).exists();
                                    if (available) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService
                                                .updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService1 = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the redraw when cancelled or when nothing changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
