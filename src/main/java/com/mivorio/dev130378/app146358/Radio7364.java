/*
 * Shows a list of audio tracks and live streams and drives playback through a bound AudioService.
 * onCreate either asks Radio7364_PlaylistManager to load the saved JSON playlist or builds one at
 * once from resource arrays, and PlaylistManagerReceiver installs each list the manager returns,
 * syncs it into the service and refreshes the RecyclerView. onStart binds the service and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them.
 * Service broadcasts drive the play/pause buttons, title, time text and blinking, while long-press
 * commands lead to sounds set after permission checks, sharing, cache downloads, or a track info
 * dialog. The playlist, audioService and the pending permission request are state shared by all
 * these paths.
 */
package com.mivorio.dev130378.app146358;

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
 * A simple audio player for listening to streams and multiple audio files
 * in a playlist, with indeterminate length.
 */
public class Radio7364 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
    private static boolean sActive = true;

    // Helper for Mivorio activities.
    private static MivorioActivity.ActivityHelper sMivorioHelper = new MivorioActivity.ActivityHelper();

    // The background color of the music controls, from the toolbar swatch.
    private int toolbarColor;

    // The text shown as the track title.
    private String statusText;

    // The bound audio service, or null.
    private AudioService audioService;

    // Receives playback state broadcasts from the audio service.
    private AudioServiceReceiver audioReceiver;

    // True if we are bound to the cache service.
    private boolean cacheBound;

    // The bound audio cache service, or null.
    private AudioCacheService cacheService;

    // Receiver for ringtone set command.
    private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receiver for playlist manager.
    private PlaylistManagerReceiver playlistReceiver;

    // Used to register for broadcasts from our own services.
    private LocalBroadcastManager broadcastManager;

    // The in-progress task that updates the cached state of all files.
    private CacheSyncTask cacheSyncTask;

    // Information for track info dialog.
    private View trackInfoView;
    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it from
     * the view, onCreate restores it, each fresh info result resets it to 0, and onPrepareDialog
     * applies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These six strings are exactly what onPrepareDialog writes into dialog 2. fillTrackInfo sets
     * all of them, the file metadata listener may then override title, artist, album and year, and
     * all six go through the instance-state bundle so the dialog can be rebuilt after recreation.
     * A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status block built by fillTrackInfo from a stream info result, or empty
     * when no stream info was fetched, which hides the metadata section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose track info is being fetched.
    AudioItem pendingTrackItem;

    // The task that gathers the track info.
    TrackInfoTask pendingTask;

    // The last stream address we asked for info.
    volatile String lastBadHtml;

    // Whether the saved playlist may be reloaded/expanded.
    private boolean playlistExpandable;

    // Whether we should start playing the first track once possible.
    private boolean autoPlayPending;

    // True while the instance is being retained across a configuration change.
    private boolean retainingInstance;

    // The RecyclerView attached to the track list.
    protected RecyclerView recyclerView;

    // The LayoutManager for recyclerView (to save scroll position)
    protected LinearLayoutManager layoutManager;

    // The refresh action from the menu.
    private MenuItem refreshMenuItem;

    // Whether the refresh action should spin once it appears.
    private boolean refreshVisible;

    // Whether to show the refresh action.
    private boolean refreshEnabled;

    // Whether the track info dialog is showing.
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView and handed to the audio service. It is replaced whole
     * when the manager broadcasts a loaded or expanded list, or by the service's own instance on
     * connect when isSamePlaylist matches. It stays null until one of those happens or onCreate
     * builds it, so every caller tests it.
     */
    private Playlist playlist;

    // The playlist loader in use, if any.
    private PlaylistLoadTask playlistLoader;

    /**
     * Filled only by resetProgress and cleared in onStop. While it is null, progressRunnable and
     * POSITION_CHANGED broadcasts update just the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up by the first setTimeText call. The blinker, stopBlinking and the fallback branch
     * of progressRunnable use this field directly, so they rely on setTimeText having run at least
     * once.
     */
    private TextView currentTimeView;
    /**
     * Cached by setTrackTitle and cleared by playTrackAt and onStop. updatePlaybackUi rewrites the
     * title from the service only while this is null, so clearing it forces the next update to
     * show the new track's text.
     */
    private TextView titleView;
    /**
     * onCreate finds all three buttons by id and routes their clicks to onClick. updatePlayButtons
     * swaps the visibility of play and pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not read yet. onCreate fills it from AppResources.getThemeId, and it is passed to
     * AppResources.getAppName when the fallback share text is built.
     */
    int defaultThemeColor = -1;

    // Request code and track index of a pending permission request.
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 while no request is outstanding. They carry a sound request across the
     * rationale dialog, the system permission prompt and the write-settings screen, and each
     * decline or completion path puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlaybackMode = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so successive messages update one Toast
     * object instead of creating a new one each time.
     */
    private Toast toast = null;

    // The color of all items on the music controls.
    private int textColor = 0xdfffffff;

    // The secondary color of the music controls.
    private int secondaryColor = 0xdfffffff;

    // True if we are bound to the player service.
    private boolean serviceBound = false;

    // True if we have requested a bind but it hasn't completed yet.
    private boolean serviceBindRequested = false;

    /**
     * These flags gate both the long-press menu entries and the matching commands in
     * onContextItemSelected. The three sound flags start false and canShare starts true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    // Whether we can share or not.
    private boolean showShareAction = true;

    // Whether the current time is visible while blinking.
    private boolean timeVisible = false;

    // The UI handler.
    private final Handler handler = new Handler();

    // The current display rotation.
    private int displayRotation = -1;

    // The track to play when the audio service connects, or -1.
    private int autoPlayTrack = -1;

    // The audio service binder connection.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the bind completes. The binder is unwrapped through its
        // serviceReference and the UI is synced to the service. The playlists are then reconciled:
        // if the service already holds the same non-empty playlist, this activity adopts the
        // service's instance, so both share one object; if the service has none, it gets ours.
        // Last, any pending auto-play runs, and an explicit autoPlayTrack takes priority over
        // autoPlayPending.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI to match the service state.
            updatePlaybackUi();

            // After recreation the service may already be paused on this list, so the blinking
            // time display is restarted here to match that state.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    // If the service holds a different non-empty playlist, neither list is
                    // replaced. The service keeps that list and isPlaylistPlaying stays false, so
                    // the broadcast receiver ignores its state changes.
                    if (playlist.isSamePlaylist(currentList)) {
                        // Take over the service's copy of our playlist.
                        playlist = currentList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    // The service has no playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It is
                // consumed once and both auto-play flags are cleared, so a later reconnect does
                // not restart the track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // With no explicit track, a pending auto-play starts at index 0.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // The audio cache service binder connection.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the cache service's shared data file, then merges this activity's own cache file
        // into it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Radio7364_cache.dat");
        }

        // Clears the bound flag together with any playlist loader reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Blinks the current track time while we are paused.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
        // Each tick flips timeVisible and shows or hides the time view to match, so the time
        // alternates between visible and invisible at the BlinkTimer's interval. stopBlinking
        // forces the view visible again afterwards.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the current time and the seekbar position once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        // Re-posts itself one second later only while the service reports playing, so the loop
        // ends by itself after a pause or stop. It posts through the seek bar when one is cached,
        // otherwise through the time view. A position of -1 means none and shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekerPos = audioService.getPosition();
                    if (seekerPos != -1) {
                        seekBar.setProgress(seekerPos);
                        setTimeText(TimeFormatter.format(seekerPos));
                    } else {
                        // -1 goes to the seek bar as well; ProgressBar clamps progress below its
                        // minimum, so the bar shows empty.
                        seekBar.setProgress(seekerPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is kept current. This branch posts through
                // currentTimeView, which setTimeText has just filled in.
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item. The title comes first, followed by whichever of artist,
     * album and year are non-empty, comma-separated in parentheses. Remote items then get a space
     * and their address. Example: title "Song", artist "A", album empty, year "C" gives "Song (A,
     * C)". With no title the address alone is used, and with neither the text stays empty. Each
     * result, even an empty one, is wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackText = "";

        if (audioItem != null) {
            String md = audioItem.title;
            if (md != null && md.length() > 0) {
                StringBuilder sb = new StringBuilder(md);

                String altA = audioItem.artist;
                String altB = audioItem.album;
                String altC = audioItem.year;

                boolean hasAltA = (altA != null && altA.length() > 0);
                boolean hasAltB = (altB != null && altB.length() > 0);
                boolean hasAltC = (altC != null && altC.length() > 0);

                // The extra fields go in parentheses, separated by commas.
                if (hasAltA || hasAltB || hasAltC) {
                    sb.append(" (");

                    if (hasAltA) {
                        sb.append(altA);

                        if (hasAltB) {
                            sb.append(", ").append(altB);

                            if (hasAltC) {
                                sb.append(", ").append(altC);
                            }
                        } else if (hasAltC) {
                            sb.append(", ").append(altC);
                        }
                    } else if (hasAltB) {
                        sb.append(altB);

                        if (hasAltC) {
                            sb.append(", ").append(altC);
                        }
                    } else if (hasAltC) {
                        sb.append(altC);
                    }

                    sb.append(")");
                }

                md = sb.toString();

                // Append the address if the item wants it shown.
                if (audioItem.isRemote()) {
                    if (md.length() > 0) {
                        StringBuilder urlBuilder = new StringBuilder(md);
                        md = urlBuilder.append(" ")
                                       .append(audioItem.uri)
                                       .toString();
                    } else {
                        md = audioItem.uri;
                    }
                }

                trackText = md;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        // Even an empty trackText goes through listening_to, so the format string always applies.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Records the request, then takes one of three routes. It shows a rationale dialog whose OK
     * button asks the system using pendingRequestCode, or asks the system directly, or, when
     * storage write access is already held, does the work at once. Codes 1, 2 and 3 select
     * ringtone, notification and alarm, matching the long-press menu groups and
     * onRequestPermissionsResult. On the asynchronous routes pendingTrackIndex survives until
     * onRequestPermissionsResult uses it and clears it.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true only after the user has denied this
            // permission before, so a first request goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals the requestCode stored on entry,
                                    // so the system answer arrives in onRequestPermissionsResult
                                    // under the same code.
                                    ActivityCompat.requestPermissions(Radio7364.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    return;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // We already have the permission.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist and passes maxAgeMillis through as
     * the accepted age. onCreate passes 86,400,000 ms (one day) or 0, and onRestart passes one
     * day. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadEvent = new Intent(
            "com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.action.LOAD",
            null, this, Radio7364_PlaylistManager.class);
        loadEvent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                           "Radio7364_playlist.json");
        loadEvent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadEvent);
    }

    /**
     * Finishes a track info fetch. It clears the pending fetch at once, then posts the dialog work
     * to the UI handler, so callers on any thread are handled alike.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo shoutcastInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // removeDialog drops the progress dialog completely, so a later
                        // showDialog(3) goes through onCreateDialog again and builds a fresh one.
                        removeDialog(3);
                        // The fields must be filled before showDialog(2), because onPrepareDialog
                        // copies them into the views when the dialog is shown.
                        fillTrackInfo(item, shoutcastInfo);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewBadHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Used by the track info helpers: drops the finished fetch, as showTrackInfo does.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Used by the track info helpers: a new info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Used by the track info helpers. onPrepareDialog fills the dialog's views from the
     * trackInfo fields when dialog 2 is shown, so nothing is left to do here.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, which may be a
     * different object. It stores the mode name under PLAYLIST_MODE in the shared AudioActivity
     * preferences and shows a toast only when a message is given. The options menu passes null for
     * silent changes, and the shuffle indicator passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through its setRepeatMode method and to the local
     * playlist's field, and is stored under REPEAT_MODE. The repeat indicator in onClick cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Fills the track info dialog fields from the item and any stream info.
    private void fillTrackInfo(AudioItem item, StreamInfo shoutcastInfo) {
        String shoutcast;
        // Only a result other than the object StreamInfo.empty() returns counts as real stream
        // info. Real info adds the song title below the item title, after a blank line, plus a
        // five-line status block: online/offline, current and unique listeners, peak, maximum and
        // bitrate.
        if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio X" and song title "Tune" give "Radio X", two line
            // separators, then "Tune". An empty song title leaves just "Radio X".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                ? item.title + separator + separator + shoutcastInfo.getSongTitle()
                : item.title;
            shoutcast = new StringBuilder()
                .append(getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcastInfo.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcastInfo.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(shoutcastInfo.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked here. Only the file metadata listener in
        // onPrepareDialog fills them in afterwards, so live streams never show those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Helper for a confirm dialog.
    private void showPermissionRationale(
        String message,
        DialogInterface.OnClickListener altClickListener,
        DialogInterface.OnCancelListener altCancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside touch calls the
        // cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
           .setMessage(message)
           .setPositiveButton(android.R.string.ok, altClickListener)
           .setNegativeButton(android.R.string.cancel, altClickListener)
           .setOnCancelListener(altCancelListener)
           .create()
           .show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this activity's
     * playlist; otherwise play is shown and pause hidden. A button missing from the layout is
     * skipped, and each lookup is cached in its field.
     */
    private void updatePlayButtons(boolean playing) {
        // Stopped or playing another list is also a flavor of not playing.
        playing = playing && isPlaylistPlaying();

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

    // Whether the cache service's local copy of the file exists.
    private boolean isCachedFileAvailable(String fileName) {
        // False with no cache service or an empty name; otherwise it checks the file system for
        // the local path the cache service maps the name to. CacheSyncTask calls it from its
        // background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getLocalPath(fileName)).exists();
    }

    // True if the address differs from the last one we asked about.
    private boolean isNewBadHtml(String html) {
        // True for any non-null address other than lastBadHtml. onPrepareDialog uses it to skip a
        // new stream info fetch for the address that last failed with certain error codes, and
        // shows the dialog without stream info instead.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. It records the request and explains why; OK opens the
     * system's manage-write-settings screen for this package under request code 50.
     * onActivityResult then checks again and, if access was granted, continues into
     * requestRingtonePermission with the stored code and index. Cancel or dismiss clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist loadedList) {
        // Hands a freshly loaded list to the service and tries to keep the track the service is
        // on. Callers have just stored the same list in the playlist field. If the service's list
        // doesn't match that playlist and isn't the same playlist as the loaded one, the method
        // returns and leaves the service alone. Otherwise the service's playback state is copied
        // into the loaded list, which then becomes the service's playlist.
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedList)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only while its item there is still
                    // the one the service is playing. Otherwise the playing item is looked up in
                    // the new list, first as an object and then by URI. Example: service index 4
                    // but a different item playing, found at 6 in the new list, makes 6 current.
                    // An index that fails isValidIndex leaves the new list's own index alone.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = loadedList.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = loadedList.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedList.isValidIndex(trackIndex)) {
                        loadedList.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the new list report the same playing or paused state the
                // old one had.
                loadedList.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * A null or empty message shows nothing.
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
     * Applies a set of colors to the music controls.
     * @param color     The color of all text, or -1 to take it from the theme.
     */
    private void applyToolbarColors(int color) {
        // With -1 the text color comes from the toolbar theme; if that theme attribute is missing,
        // textColor keeps its previous value. Any other value is used as given. The secondary
        // color is the theme's accent color, and it falls back to the text color when no theme is
        // found.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        this.secondaryColor = this.textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor =
                ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color. The title and time text take the same text color.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.textColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.textColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, a non-null
     * item, not a live stream, and for TYPE_RINGTONE a phone radio. The first failed check shows a
     * long toast, most of which name the sound type. When all checks pass, the item, the
     * playlist's folder and the type go to SetRingtoneService through startService.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        } else {
            audioItem = null;
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream can't be used as a ringtone.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds are allowed on devices
        // without it.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service copies the file and sets it.
        Intent ringtoneEvent = new Intent(this, SetRingtoneService.class);
        ringtoneEvent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneEvent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneEvent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneEvent);
    }

    /**
     * The first call also fills currentTimeView, which the blinker and progressRunnable use
     * without looking it up.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks index as current in the local playlist. If the adapter has an item there and a service
     * reference exists, the service gets this playlist and a play command carrying the index
     * through startService, so it runs as a started service independent of the binding. If not
     * bound, it binds with the same intent and onServiceConnected updates the UI; otherwise the UI
     * updates at once. Without a service only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playEvent = new Intent(
                audioService.getPlayAction(),
                null, this, audioService.getClass());
            playEvent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
            startService(playEvent);
            // Clearing the cached title view makes updatePlaybackUi write the new track's title.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playEvent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even when the view is missing, because onSaveInstanceState saves it and
     * the state receiver compares against it.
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

    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any value other than TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException, so callers pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getAnalyticsEventName() {
        // Lowercases the type name and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Has the manager service rebuild the playlist from the bundled resource arrays. A playlist
     * built with this activity's asset path, its class name as id, the current shuffle mode and
     * repeat off goes into the manager's static slot. The intent names the files, titles,
     * descriptions and types arrays and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandEvent = new Intent(
            "com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio7364_PlaylistManager.class);

        Playlist.PlaylistExpander loadingList = new Playlist.PlaylistExpander(this);
        loadingList.path = "Radio7364/radio_playlist_146358_130378_7364";
        loadingList.source = Playlist.PlaylistSource.AUTOMATIC;
        loadingList.shuffleMode = getShuffleMode();
        loadingList.repeatMode = Playlist.RepeatMode.OFF;
        loadingList.id = getClass().getName();
        Radio7364_PlaylistManager.setCurrentPlaylist(loadingList.build());

        expandEvent.putExtra(
            "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio7364_track_files);
        expandEvent.putExtra(
            "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio7364_track_titles);
        expandEvent.putExtra(
            "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio7364_track_descriptions);
        expandEvent.putExtra(
            "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio7364_track_types);
        expandEvent.putExtra(
            "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
            "Radio7364_playlist.json");
        expandEvent.putExtra(
            "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(expandEvent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call, or passes the current playlist to the existing one,
     * then scrolls to the saved first visible row. A pending auto-play starts only if the service
     * is stopped, or paused on a different playlist, so a paused track of this list or a playing
     * track of any list is never interrupted. Either way the request is used up. With no playlist
     * or service yet, the flags stay set for onServiceConnected.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7364));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState in onPause and before a refresh; it is 0
            // when never saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play if requested and the service isn't busy with another list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // || binds looser than &&, so this reads stopped || (paused && other list).
                // Example: paused on this same list gives false || (true && false) = false, so
                // nothing starts; paused on another list starts the track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared under the AudioActivity name, unlike the per-activity
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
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
     * Writes to this activity's private preferences: the first fully visible row, and, when a
     * playlist exists, its player state name and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
     * becomes 0. Nothing is saved while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     * The receivers and UI updates use it to ignore other playlists, and a true result also
     * implies audioService is non-null.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Stops blinking and shows the current time.
    private void stopBlinking() {
        // The time view is made visible afterwards, because the blinker may have stopped while the
        // view was hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23; below that WRITE_SETTINGS is granted at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // If there's no telephony service to talk to, we can't set a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony, so only a device that reports
        // PHONE_TYPE_NONE is refused.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh spin, or remembers to start it once the menu exists.
    private void startRefreshSpin() {
        // With the menu present, the refresh item's action view becomes the progress layout.
        // Without it, refreshVisible is set so onCreateOptionsMenu starts the spin later.
        // refreshVisible is therefore true only while a spin is still owed, and it is saved across
        // recreation.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshVisible = pending;
    }

    // Resets the seekbar and the current time.
    private void resetProgress() {
        // The only place the seekBar field is looked up by id; the other seek bar users read the
        // cached field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Stops the refresh spin.
    private void stopRefreshSpin() {
        // Removing the action view brings back the plain refresh icon. The flag is cleared so a
        // later menu creation doesn't restart the spin.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshVisible = false;
    }

    // Updates the title, time and buttons from the audio service.
    private void updatePlaybackUi() {
        // Acts only while the service holds this playlist. It sets the title from the service only
        // while titleView is unset, and shows the position, or 0:00 when it is -1 or there is no
        // current track. While playing it starts the once-a-second progress loop, and it always
        // syncs the play and pause buttons.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and asks the manager to write
     * the JSON file.
     */
    private void savePlaylist() {
        Intent saveEvent = new Intent(
            "com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.action.SAVE", null,
            this, Radio7364_PlaylistManager.class);
        saveEvent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                           "Radio7364_playlist.json");
        Radio7364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveEvent);
    }

    // Starts blinking the current time while paused.
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Row taps from the adapter. Negative positions are ignored, and any other index goes to
     * playTrackAt.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row index as its item id and
     * the command as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * onContextItemSelected reads both. The ringtone entry also needs telephony. An invalid index
     * gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio7364_activity_title);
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
        return sMivorioHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is ignored and canWriteSettings is checked again. If access was granted and a request
     * is pending, the flow continues into the storage permission step; otherwise the pending pair
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Result of the system write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control clicks. Play first gives the service this playlist, then sends
     * its current index, or 0 without a playlist. Pause and stop go to the service when present.
     * Previous and next go to the service only while it holds this playlist; otherwise they move
     * the local current index and redraw the list. Shuffle toggles and repeat cycles, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int buttonId = v.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playEvent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playEvent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                                   playlist != null ? playlist.getCurrentIndex() : 0);
                playEvent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(playEvent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (buttonId == R.id.prev) {
            if (isPlaylistPlaying()) {
                // isPlaylistPlaying being true guarantees audioService is non-null here.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffled, so the click toggles between the
            // two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The item ID holds the position in the list, the group ID the command.
        int position = aItem.getItemId();
        // Rows use their index, which is never -1, as the item id, so -1 marks an entry that
        // didn't come from this menu and goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }

        int groupId = aItem.getGroupId();
        // Live streams and files take the same path: showDialog(3) shows the progress dialog, and
        // onPrepareDialog for dialog 3 starts the fetch for pendingTrackItem.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        pendingTrackItem = item;
                        showDialog(3);
                    } else {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
            }
            return true;
        }

        // Groups 1 to 3 go through the write-settings screen first when needed, then the storage
        // permission, then setRingtoneFromItem. A disabled group breaks to the final return true.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:
                if (canShare) {
                    // Shares buildNowPlayingText for the row as plain text through ACTION_SEND,
                    // with the app-name text if the result is empty. A missing item or playlist
                    // shows a toast and still returns true.
                    Intent shareEvent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String nowPlaying = buildNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                    R.string.listening_to,
                                    AppResources.getAppName(this, defaultThemeColor));
                            }

                            shareEvent = new Intent(Intent.ACTION_SEND);
                            shareEvent.setType("text/plain");
                            shareEvent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareEvent != null) {
                        startActivity(shareEvent);
                        return true;
                    }
                }
                break;

            // Download, then play. A PendingIntent is built that starts AudioService playing this
            // row with the playlist id, the manager's action prefix, the title and a nested
            // PendingIntent to reload the saved playlist. The cache service fires it when the
            // download ends. Every PendingIntent takes a fresh code from RequestCodes.next(), so
            // earlier ones aren't matched and overwritten.
            case 11:
                // Download the item, then play it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int userIntentRequestCode = RequestCodes.next();
                        Playlist offlinePlaylist = playlist;
                        String offlineTitle = item.title;

                        Intent autoPlayEvent = new Intent(
                            "com.mivorio.dev130378.app146358.audio.action.PLAY",
                            null, this, AudioService.class);
                        autoPlayEvent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                        autoPlayEvent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        if (offlinePlaylist != null) {
                            autoPlayEvent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID",
                                                   offlinePlaylist.id);
                        }
                        autoPlayEvent.putExtra(
                            "com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio7364_PlaylistManager.getActionPrefix());
                        if (offlineTitle != null && !offlineTitle.isEmpty()) {
                            autoPlayEvent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", offlineTitle);
                        }

                        // Lets the service reload and save the playlist.
                        Intent loadEvent = Radio7364_PlaylistManager.newLoadIntent(this, "Radio7364_playlist.json");
                        autoPlayEvent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadEvent, 0));

                        PendingIntent autoPlayPI = PendingIntent.getService(this, userIntentRequestCode, autoPlayEvent, 0);
                        if (autoPlayPI == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service takes the download directly. Without it, a
                        // DOWNLOAD intent carries the address and the same autoplay PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true, autoPlayPI);
                        } else {
                            Intent downloadEvent = new Intent(
                                "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadEvent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                            downloadEvent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                            downloadEvent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", autoPlayPI);
                            startService(downloadEvent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Same routing as group 11 but with no autoplay: startDownload on the bound service,
            // or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download the item.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri);
                            return true;
                        }
                        Intent downloadEvent = new Intent(
                            "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadEvent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                        downloadEvent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                        startService(downloadEvent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the case breaks and still
            // returns true.
            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row that is current in the playlist the service
            // holds; for any other row the case breaks and does nothing.
            case 16:
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // For the current track the player is reset and the stored progress zeroed. For any
            // other row only the cache progress is zeroed, which needs the cache service. The list
            // is redrawn so the row's progress display updates.
            case 18:
                // Clear the saved position of the track.
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        cleared = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(position), 0);
                        cleared = true;
                    }

                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly on the bound cache service or through a DELETE
            // intent.
            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteEvent = new Intent(
                            "com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteEvent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                        startService(deleteEvent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(aItem);
        }

        return true;
    }

    /**
     * Builds the UI and picks where the playlist comes from. The controls ViewStub is inflated
     * into the radio layout, the buttons are wired, the RecyclerView is set up, saved track info
     * and refresh state are restored, and AutoPlayTrack is read only on a fresh start. If the
     * manager is idle, an expandable playlist is loaded from the saved file in the background,
     * while any other playlist is built at once from resource arrays. If the manager is busy, its
     * broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio7364_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in the radio_controls
            // layout instead of being renamed.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the click listeners for our buttons.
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
        // Lets RecyclerView skip measuring itself again when adapter contents change, since item
        // changes don't alter its size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultThemeColor == -1) {
            defaultThemeColor = AppResources.getThemeId(this);
        }

        // Restore the instance state, if any.
        boolean trackInfoPending;
        // A track info item saved mid-fetch also counts as pending, even if the dialog itself
        // wasn't showing yet.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These bundle keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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

            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            if (savedInstanceState == null) {
                // Only a fresh start reads AutoPlayTrack, so recreating the activity doesn't
                // restart the track.
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            }
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Checking the manager first avoids sending a second load while a load or expansion from
        // an earlier instance is still running.
        if (!Radio7364_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                     R.array.Radio7364_track_types,
                                     R.array.Radio7364_track_files);

            if (playlistExpandable) {
                refreshEnabled = true;

                // Only accept a fresh load if the track info isn't pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The playlist isn't expandable; build it from the bundled files.
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                loader.path = "Radio7364/radio_playlist_146358_130378_7364";
                Playlist.PlaylistExpander resources = loader.fromResources(
                    this, R.array.Radio7364_track_files,
                    R.array.Radio7364_track_titles,
                    R.array.Radio7364_track_descriptions,
                    R.array.Radio7364_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                // Built synchronously, so setupTrackList can show the list right away. onStop
                // saves only expandable playlists, so this list is never written to the JSON file.
                playlist = resources.build();

                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: both flags take the expandability result, but only on a
                // fresh start, because a recreated instance restored them from the bundle.
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this,
                                                          R.array.Radio7364_track_types,
                                                          R.array.Radio7364_track_files);
            }

            // An expansion still running keeps its spinner across recreation.
            if (Radio7364_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys change the media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display currentDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies its own.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. Dialog 2 is the track info dialog, created once per instance and filled by
     * onPrepareDialog on each showDialog. Dialog 3 is the indeterminate progress dialog shown
     * during a fetch; cancelling it also cancels the fetch task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // The track info dialog; filled in by onPrepareDialog().
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                      .setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok,
                         new DialogInterface.OnClickListener() {
                             @Override
                             public final void onClick(DialogInterface dialog, int which) {
                                 // OK and cancel both clear showingTrackInfo, so a later save
                                 // records the dialog as closed.
                                 showingTrackInfo = false;
                             }
                         })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public final void onCancel(DialogInterface dialog) {
                                 showingTrackInfo = false;
                             }
                         })
                      .create();

            case 3:
                // Progress dialog while getting track info; cancelable.
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // cancel(true) also interrupts the task's thread if it is running.
                            // Removing the dialog makes the next request build a fresh one.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Inflates the menu, pins the share action with its icon when sharing is allowed, and keeps
     * the refresh item only for expandable playlists. A spin requested before the menu existed is
     * started now. The three-argument super call is the base activity's own overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                startRefreshSpin();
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
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; the unbinding itself happens in
     * onStop.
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
     * consumed false passes the item on to the superclass, whose answer becomes the result. The
     * shuffle items apply their mode and still leave consumed false, so the superclass sees them
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True if we handled the command.
        boolean consumed;

        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so setupTrackList can restore it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and adds the stream address for a remote item. Otherwise it builds the
            // text from the playlist's current item, and the last fallback is listening_to with
            // the app name. Example: service text "Tune" for a remote item at address U gives
            // listening_to("Tune"), a space, then U.
            case R.id.share:
            {
                // Prefer what the service is playing; else the playlist's current track.
                StringBuilder nowPlayingBuilder = new StringBuilder();

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String md = audioService.getNowPlayingText();
                    if (md != null && md.length() > 0 &&
                        !md.equals(getString(R.string.no_track))) {
                        nowPlayingBuilder.append(
                            getString(R.string.listening_to, md));
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingBuilder.length() > 0) {
                            nowPlayingBuilder.append(" ");
                        }
                        nowPlayingBuilder.append(audioItem.uri);
                    }
                } else if (playlist != null &&
                           playlist.getCurrentIndex() != -1) {
                    nowPlayingBuilder.append(buildNowPlayingText(playlist.getCurrentItem()));
                }

                String nowPlaying = nowPlayingBuilder.toString();
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                                           AppResources.getAppName(this, defaultThemeColor));
                }

                Intent shareEvent = new Intent(Intent.ACTION_SEND);
                shareEvent.setType("text/plain");
                shareEvent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareEvent);
            }
            consumed = true;
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves list position and state on every pause. retainingInstance is reset because
     * onRetainCustomNonConfigurationInstance sets it only during a configuration change, which
     * runs later, between onStop and onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the trackInfo fields into the view, showing
     * each optional section (heading, divider line, text) only when its string is non-empty. For
     * dialog 3 it picks and starts the fetch for pendingTrackItem: stream info for live streams,
     * file metadata for assets, or remote metadata otherwise. Each fetch path ends in
     * showDialog(2) through the handler, and with no pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    // An empty or missing title shows the track_has_no_title string rather than a
                    // blank line.
                    trackTitle.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                // Artist
                View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setText(trackInfoArtist);
                        trackArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackArtistHeading != null) {
                        trackArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackArtistLine != null) {
                        trackArtistLine.setVisibility(View.GONE);
                    }
                    if (trackArtist != null) {
                        trackArtist.setVisibility(View.GONE);
                    }
                }

                // Album
                View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setText(trackInfoAlbum);
                        trackAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackAlbumHeading != null) {
                        trackAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackAlbumLine != null) {
                        trackAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackAlbum != null) {
                        trackAlbum.setVisibility(View.GONE);
                    }
                }

                // Year
                View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackYear != null) {
                        trackYear.setText(trackInfoYear);
                        trackYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackYearHeading != null) {
                        trackYearHeading.setVisibility(View.GONE);
                    }
                    if (trackYearLine != null) {
                        trackYearLine.setVisibility(View.GONE);
                    }
                    if (trackYear != null) {
                        trackYear.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata
                View trackMetadataHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackMetadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackMetadata = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackMetadataHeading != null) {
                        trackMetadataHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackMetadataLine != null) {
                        trackMetadataLine.setVisibility(View.VISIBLE);
                    }
                    if (trackMetadata != null) {
                        trackMetadata.setText(trackInfoShoutcast);
                        trackMetadata.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackMetadataHeading != null) {
                        trackMetadataHeading.setVisibility(View.GONE);
                    }
                    if (trackMetadataLine != null) {
                        trackMetadataLine.setVisibility(View.GONE);
                    }
                    if (trackMetadata != null) {
                        trackMetadata.setVisibility(View.GONE);
                    }
                }

                // Description
                View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackDescription != null) {
                        trackDescription.setText(trackInfoDescription);
                        trackDescription.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (trackDescriptionHeading != null) {
                        trackDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackDescriptionLine != null) {
                        trackDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackDescription != null) {
                        trackDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Copied to a final local so the callbacks keep the item even after pendingTrackItem
            // is cleared.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose address last failed isn't fetched again; the dialog
                    // opens with StreamInfo.empty(), which fillTrackInfo treats as no info.
                    if (isNewBadHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(
                            new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // As Radio7364StreamInfoListener: -1 and -3 keep the address.
                                    if (errorCode == -1 || errorCode == -3) {
                                        lastBadHtml = html;
                                    }
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                }
                            });
                        // Stored so cancelling the progress dialog, or onDestroy, can stop this
                        // fetch.
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = trackItem;
                // fillTrackInfo(item, null) first resets every field from the item. A non-empty
                // metadata title then replaces the item's title, and the artist, album and year
                // come from the metadata. Null info keeps the item's own title and description.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(trackItem, null);
                                    if (info != null) {
                                        if (info.title != null && info.title.length() > 0) {
                                            trackInfoTitle = info.title;
                                        }
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Asset paths are resolved under the playlist's folder when it is non-empty.
                // Example: folder "f" and uri "a.mp3" open "f/a.mp3". When openFd throws, the
                // catch shows the dialog with the item's own details instead.
                if (trackItem.isAsset()) {
                    // Bundled asset; read it from the playlist's asset folder.
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String fromUri = trackItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        String path = playlistFolder != null && !"".equals(playlistFolder)
                            ? playlistFolder + "/" + fromUri : fromUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // Null stream info sends fillTrackInfo to its item-only
                                    // branch.
                                    showTrackInfo(trackItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset has its metadata fetched
                // from its address.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending item the progress dialog is only removed, posted like the other
            // dialog changes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes requests started by requestRingtonePermission. Codes 1 to 3 map to ringtone,
     * notification and alarm and go ahead only if the first result is granted. An empty results
     * array, which the system returns for an interrupted request, does nothing. Other codes go to
     * the superclass. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // In all cases, reset the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the background with an expandable playlist, the manager's status decides what
     * happens. EXPANDED starts a fresh expansion, SAVED reloads with a one-day limit, and any
     * other status leaves the current list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio7364_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the in-flight track info item, the last failed stream
     * address, whether dialog 2 is showing and its live scroll offset, its six text fields, the
     * refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows. Otherwise it isn't
        // written, and onCreate's default is 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with an explicit START action and the player type extra, unless it is
     * already bound or a bind is in flight. It then registers the three local receivers, each
     * guarded so repeated onStart calls don't register twice. updatePlaybackUi here uses whatever
     * service reference remains; the full refresh follows in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferredPlaybackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the player if we need to.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent(
                "com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for state changes.
        if (audioReceiver == null) {
            // These receivers go through LocalBroadcastManager, so they get only broadcasts sent
            // inside this process with the same actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listen for ringtone messages.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for messages from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, and cancels the cache sync. It unbinds and resets both bind flags so the next
     * onStart binds again, unregisters and nulls every receiver so onStart recreates them, drops
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist so it can be reloaded.
        if (playlistExpandable && !Radio7364_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service if we need to.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cleared so the next updatePlaybackUi writes the title again and the next resetProgress
        // finds the seek bar again.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * swatchColor -1 means no swatch, so the layout's own background stays. titleColor is passed
     * on unchanged, so -1 there falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // Apply the color from the swatch.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout primaryToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (primaryToolbar != null) {
                primaryToolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // onCreate looks up the recycler, the music_controls stub and the ad container in this
        // layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * A receiver that receives messages from a {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A receiver that receives messages from the {@link Radio7364_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED install the manager's current
         * playlist, keep the repeat and shuffle modes in effect before the swap, sync the list
         * into the service and refresh the rows. LOADED also saves the list back and restores the
         * playback UI, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding the
         * bundled list. Among errors only ERROR_EXPANDING changes anything: it stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean bInPlaylistMode = false;

            // Decided before the playlist is replaced. The service counts as ours if it has no
            // list or the same one as the old playlist, and only then does it get the new list
            // again.
            if ("com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing our playlist, or none?
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    bInPlaylistMode = true;
                }

                // The modes are read before the assignment below; reading them afterwards would
                // take them from the newly loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static slot, not through the intent.
                Playlist loadedList = Radio7364_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    // Saving right after a load writes the file back with the carried-over modes.
                    savePlaylist();

                    if (bInPlaylistMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand the bundled one.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    bInPlaylistMode = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Radio7364_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();

                    if (bInPlaylistMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpin();
                return;
            }

            if (!"com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app146358.Radio7364.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum doesn't
                    // have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * A receiver that receives messages from an {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A receiver that receives messages from an {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service state into the UI and ignores everything while the service holds another
         * playlist. STATE_CHANGED sets buttons, blinking and title for each state, then redraws
         * the rows. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets
         * the title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages about other playlists.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopped clears the title, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }

            if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Example: with the service stopped and the title showing a track name, a new
                    // non-empty text becomes "", so a stopped player shows no stale title. An
                    // empty or null text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED passes this test as false and changes nothing; only ERROR with a
            // message sets the title.
            if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    // Synchronizes the cache states of the playlist items with the cache and the player.
    final class CacheSyncTask extends AsyncTask {
        // The enclosing activity.
        Radio7364 activity;

        /**
         * Runs on a background thread and stops early once cancelled. For each tracked playlist
         * item it checks the cache record against the file system. A downloaded record stays
         * marked only while the network is up and the file exists. A DOWNLOADED state becomes the
         * downloaded flag, or NONE when those checks fail. With Wi-Fi, QUEUED downloadable
         * non-stream items start downloading. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean dataChanged = false;
            if (currentList != null && activity.cacheService != null) {
                boolean hasNetwork = NetworkState.isAvailable();
                boolean hasWiFi = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentlyPlaying =
                        isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentlyPlaying);
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // Make sure a downloaded file still exists.
                            if (cacheItem.downloaded) {
                                if (!(hasNetwork && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasNetwork && activity.isCachedFileAvailable(url)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (hasWiFi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrentItem)) {
                                // Only the current track can be playing.
                                activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // The current item then gets STREAMING, PLAYING or PAUSED from the
                        // service, so it overrides the reconciliation above.
                        if (isPlayingPlaylist && isCurrentItem) {
                            CacheItem.CacheState playbackState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playbackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // cache state; continue skips the update.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playbackState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.updateStatus(url, playbackState);
                            dataChanged = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled. The continue
                    // statements skip items that are already consistent, so dataChanged is set
                    // only when a record actually changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (hasNetwork && activity.isCachedFileAvailable(url)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasNetwork && activity.isCachedFileAvailable(url)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread and redraws the rows only when a record changed and the task
            // wasn't cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
